/*
 * Decides game-specific article states: the state an article starts in, its state in the wallet,
 * the state after an operation finishes or is canceled, and corrections to stored states based on
 * which packages are installed. A single eagerly created instance is shared through getInstance.
 * Each change goes through updateArticleState from the base StateManager.
 */
package com.quaravex.gamesshop.managers;

import android.content.Context;

import com.quaravex.gamesshop.GameArticleState;
import com.quaravex.gamesshop.GameType;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.installermanager.InstallerUtils;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.StateManager;
import com.quaravex.nitro.tools.LoggerManager;

import java.util.HashMap;

public class GameStateManager extends StateManager {


    private static GameStateManager ourInstance = new GameStateManager();

    public static GameStateManager getInstance() {
        return ourInstance;
    }

    @Override
    public int getInitialArticleState(HashMap<String, Object> article) {
        // Full-length video and movie types count as purchased whatever else they hold; otherwise
        // an unavailable article gets 0 and an available one is purchasable.
        if (article.containsKey("contentType") &&
                (article.get("contentType").equals("FULL_LENGTH_VIDEO") ||
                        article.get("contentType").equals("FULL_LENGTH_MOVIE"))) {
            return ArticleState.PURCHASED;
        } else if (!GameArticleState.isAvailable(article)) {
            return 0;
        }
        return ArticleState.PURCHASABLE;
    }

    @Override
    public int getWalletArticleState(HashMap<String, Object> article) {
        if (!GameArticleState.isAvailable(article)) {
            return 0;
        }
        // An article already known to DataManager keeps its stored articleState, read through its
        // string form. Otherwise online and cloud games are playable at once, and a GAME is
        // playable only if its appIdentifier package is installed. Example: an uninstalled GAME
        // with no stored copy reaches the break and returns PURCHASED.
        HashMap<String, Object> clone = DataManager.getInstance().getArticleById(String.valueOf(article.get("id")));
        if (clone == null) {
            switch (GameType.ofArticle(article)) {
                case ONLINE_GAME:
                case CLOUD_GAME:
                    return GameArticleState.PLAYABLE;
                case GAME:
                    if (InstallerUtils.isPackageInstalled(NitroApplication.getInstance(), (String) article.get("appIdentifier"))) {
                        return GameArticleState.PLAYABLE;
                    }
                    break;
            }
            return ArticleState.PURCHASED;
        } else {
            return Integer.valueOf(String.valueOf(clone.get("articleState")));
        }
    }

    @Override
    public void cancelOperation(HashMap<String, Object> article, int operation) {
        // Canceling an uninstall puts the article back to PLAYABLE; other cancellations use the
        // base handling.
        if (operation == GameArticleState.UNINSTALLING) {
            updateArticleState(article, GameArticleState.PLAYABLE);
        } else {
            super.cancelOperation(article, operation);
        }
    }

    @Override
    public void finishOperation(HashMap<String, Object> article, int operation) {
        // Purchases are resolved by purchasingFinished, other operations by finishOperation, and
        // the log shows the old state before it is overwritten.
        int newState=operation==GameArticleState.PURCHASING ? GameArticleState.purchasingFinished(article) : GameArticleState.finishOperation(article, operation);
        LoggerManager.debug("finish operation %s for article id %s old state was %s", operation, article.get("id"), article.get("articleState"));
        updateArticleState(article, newState);
    }

    @Override
    public void actualizeArticleState(Context context) {
        // Checks run in order and only the first match applies; the stored articleState must be a
        // Long for the cast. Example: a playable local GAME whose package was removed becomes
        // PURCHASED, an installed one not marked playable becomes PLAYABLE, a pending one becomes
        // PURCHASABLE, and an uninstalled local game still marked installing becomes DOWNLOADED.
        for (HashMap<String, Object> article : DataManager.getInstance().getArticles()) {
            final String packageName = (String) article.get("appIdentifier");
            long state = (long) article.get("articleState");
            if (!InstallerUtils.isPackageInstalled(context, packageName) &&
                    !GameType.isCloudOrOnlineGame(article) && GameArticleState.isPlayable((int) state)) {
                updateArticleState(article, ArticleState.PURCHASED);
            } else if (InstallerUtils.isPackageInstalled(context, packageName) && !GameArticleState.isPlayable((int) state)) {
                updateArticleState(article, GameArticleState.PLAYABLE);
            } else if (ArticleState.checkCurrentState((int) state, ArticleState.PENDING)) {
                updateArticleState(article, GameArticleState.PURCHASABLE);
            } else if (!InstallerUtils.isPackageInstalled(context, packageName) &&
                    !GameType.isCloudOrOnlineGame(article) &&
                    ArticleState.checkCurrentState((int) state, GameArticleState.INSTALLING)) {
                updateArticleState(article, ArticleState.DOWNLOADED);
            }
        }
    }

}

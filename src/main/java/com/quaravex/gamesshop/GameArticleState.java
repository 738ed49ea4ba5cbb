/*
 * Maps game article states for the shop: four extra state flags on top of the inherited
 * ArticleState set, plus rules that route finished operations to their next state. Static helpers
 * take an int state, and also the article map where the game type decides the outcome; cloud and
 * online games skip the download path.
 */
package com.quaravex.gamesshop;

import androidx.annotation.NonNull;

import com.quaravex.nitro.ArticleState;

import java.util.HashMap;

public class GameArticleState extends ArticleState {

  /**
   * Each line doubles the inherited LAST_VALUE and keeps the result, so every constant is twice
   * the one before it, and the order of these four lines fixes their values.
   */
  public static final int INSTALLING = LAST_VALUE *= 2;
  public static final int PLAYABLE = LAST_VALUE *= 2;
  public static final int UPDATABLE = LAST_VALUE *= 2;
  public static final int UNINSTALLING = LAST_VALUE *= 2;

  public static boolean isDownloaded(int state) {
    return checkCurrentState(state, DOWNLOADED) ||
        checkCurrentState(state, INSTALLABLE) ||
        (checkCurrentState(state, INSTALLING) && checkCurrentState(state, FAILED));
  }

  public static int finishOperation(@NonNull HashMap<String, Object> article, int state) {
    // These checks use ==, so they match the exact state value only.
    if (state == UPDATABLE) {
      // An update restarts as a download.
      return DOWNLOADING;
    }
    if (state == PLAYABLE) {
      return PLAYABLE;
    }
    if (state == UNINSTALLING) {
      // Uninstalling returns the article to purchased.
      return PURCHASED;
    }
    return ArticleState.finishOperation(article, state);
  }

  public static int purchasingFinished(@NonNull HashMap<String, Object> article) {
    // Cloud and online games have nothing to install, so purchase goes straight to playable.
    if(GameType.isCloudOrOnlineGame(article)) {
      return PLAYABLE;
    }
    return finishOperation(article, PURCHASING);
  }

  public static boolean isPlayable(int state) {
    return isSuccess(state) && (checkCurrentState(state, INSTALLABLE) || checkCurrentState(state, PLAYABLE));
  }

}

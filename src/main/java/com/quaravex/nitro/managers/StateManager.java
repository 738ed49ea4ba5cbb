package com.quaravex.nitro.managers;

import android.content.Context;

import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.event.ArticleStateUpdateEvent;
import com.quaravex.nitro.tools.LoggerManager;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Article State manager
 */
public class StateManager {

    /**
     * One bus shared by all instances, so every subscriber on the default EventBus receives state
     * updates.
     */
    private static EventBus mBus = EventBus.getDefault();

    /**
     * Returns the stored state of the article, or its initial state if it has not been stored yet
     */
    public int getArticleState(HashMap<String, Object> article) {

        // A missing id is looked up as the text "null".
        HashMap<String, Object> storedArticle =
            DataManager.getInstance().getArticleById(String.valueOf(article.get("id")));
        if (storedArticle == null) {
            return getInitialArticleState(article);
        }
        // Parsed through its string form, so the stored value may be an Integer or a String;
        // non-numeric text throws NumberFormatException.
        return Integer.valueOf(String.valueOf(storedArticle.get("articleState")));
    }

    /**
     * The initial state of an article
     * 
     * @return - {@link ArticleState#PURCHASABLE} by default
     */
    public int getInitialArticleState(HashMap<String, Object> article) {
        // The article is not inspected here; subclasses may derive the state from it.
        int initialState = ArticleState.PURCHASABLE;     
        return initialState;
    }

    /**
     * Update article state with given value, store the article and post an update event
     */
    protected void updateArticleState(HashMap<String, Object> article, int state) {
        // The caller's map is changed in place before storing, so both the stored article and the
        // posted event carry the new state.
        article.put("articleState", state);
        LoggerManager.debug("article id %s has State %s ", article.get("id"),
            article.get("articleState"));
        DataManager.getInstance().storeArticle(article);

        // Posted only after storeArticle has been called.
        mBus.post(new ArticleStateUpdateEvent(article));
    }

    /**
     * Start operation for an article
     */
    public void startOperation(HashMap<String, Object> article, int operation) {
        // A null or empty article is ignored: no state change, no store and no event.
        if (article == null || article.isEmpty()) {
            return;
        }

        int newState = ArticleState.startOperation(article, operation);
        // Logged before the update, so articleState here is still the previous value.
        LoggerManager.debug("start operation %s for article id %s old state was %s", operation,
            article.get("id"), article.get("articleState"));

        updateArticleState(article, newState);

    }

    /**
     * Finish operation for an article
     */
    public void finishOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }
        int newState = ArticleState.finishOperation(article, operation);
        LoggerManager.debug("finish operation %s for article id %s old state was %s", operation,
            article.get("id"), article.get("articleState"));

        updateArticleState(article, newState);
    }

    /**
     * Failed operation for an article
     * 
     * @param operation the operation which failed
     */
    public void failOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        int newState = ArticleState.failedOperation(article, operation);
        LoggerManager.debug("failed operation %s for article id %s old state was %s", operation,
            article.get("id"), article.get("articleState"));

        updateArticleState(article, newState);
    }

    /**
     * Pause operation for an article
     */
    public void pauseOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        // Pause, cancel, pending and remove-pending compute the state from the operation alone.
        // Start, finish and fail also get the article.
        int newState = ArticleState.pauseOperation(operation);
        LoggerManager.debug("pause operation %s for article id %s old state was %s", operation,
            article.get("id"), article.get("articleState"));

        updateArticleState(article, newState);
    }

    /**
     * Cancel operation for an article
     */
    public void cancelOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        int newState = ArticleState.cancelOperation(operation);
        LoggerManager.debug("cancel operation %s for article id %s old state was %s", operation,
            article.get("id"), article.get("articleState"));

        updateArticleState(article, newState);

    }

    /**
     * Add to pendingOperations for an article
     */
    public void pendingOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        int newState = ArticleState.pendingOperation(operation);
        LoggerManager.debug("pending operation %s for article id %s old state was %s", operation,
            article.get("id"), article.get("articleState"));

        updateArticleState(article, newState);
    }

    /**
     * Remove from pendingOperations for an article
     */
    public void removePendingOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        int newState = ArticleState.removePendingOperation(operation);
        // Unlike the other methods, this logs the new state, not the old one.
        LoggerManager.debug("remove pending operation %s for article id %s new state is %s", operation,
            article.get("id"), newState);

        updateArticleState(article, newState);
    }

    /**
     * Actualize state of articles; does nothing by default
     */
    public void actualizeArticleState(Context context) {

    }

    /**
     * State of an article in the user's wallet
     * 
     * @return {@link ArticleState#PURCHASED} by default
     */
    public int getWalletArticleState(HashMap<String, Object> article) {

        // Always the same value, whatever the article.
        return ArticleState.PURCHASED;
    }
}

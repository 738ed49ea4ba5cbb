/*
 * Holds the playback queue and tracks the current, previous and next articles, choosing the next
 * entry by the current article's content type. setCurrentArticle moves the old current into
 * previous and parses contentType into the enum. setPlaylist recomputes next. setCurrentArticle
 * must therefore run first, because the next-article logic switches on mContentType. playNext
 * forwards to the registered Callback, which must be set beforehand.
 */
package com.quaravex.nitro.managers;

import android.content.Context;

import com.quaravex.nitro.NitroApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerManager {

    private Callback mCallback;

    private static PlayerManager sInstance;

    private ArrayList<HashMap<String, Object>> mPlaylist;
    private HashMap<String,Object> mCurrentArticle;
    private HashMap<String,Object> mNextArticle;
    private HashMap<String,Object> mPreviousArticle;
    private ContentType mContentType;

    //region content type
    public enum ContentType {
        FULL_LENGTH_VIDEO,
        FULL_LENGTH_MOVIE,
        VIDEOCOLLECTION,
        VIDEO
    }
    //endregion

    public static PlayerManager getInstance() {
        if (sInstance == null) {
            synchronized (PlayerManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayerManager();
                }
            }
        }
        return sInstance;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public HashMap<String, Object> getCurrentArticle() {
        return mCurrentArticle;
    }

    public void setCurrentArticle(HashMap<String, Object> currentArticle) {
        mPreviousArticle = mCurrentArticle;
        mCurrentArticle = currentArticle;

        // contentType must spell an enum constant exactly, such as "VIDEO"; any other text makes
        // valueOf throw IllegalArgumentException.
        mContentType = ContentType.valueOf(String.valueOf(currentArticle.get("contentType")));
    }

    public HashMap<String, Object> getNextArticle() {
        return mNextArticle;
    }

    public void setNextArticle(HashMap<String, Object> nextArticle) {
        mNextArticle = nextArticle;
    }

    /**
     * Derives mNextArticle from mPlaylist and mCurrentArticle; both must be set.
     */
    public void setNextArticle() {
        switch (mContentType) {
            case VIDEOCOLLECTION:
            case FULL_LENGTH_VIDEO:
                // the entry after the current one, wrapping to the first
                HashMap<String, Object> nextArticle = null;
                // Stops one short of the end so i + 1 stays in range. Example: ids [a,b,c] with
                // current b gives c; current c, or an id not in the list, finds nothing and wraps
                // to a.
                for (int i = 0; i < mPlaylist.size() - 1; i++) {
                    HashMap<String, Object> article = mPlaylist.get(i);

                    if (article.containsKey("id") && mCurrentArticle.containsKey("id") && article.get("id").equals(mCurrentArticle.get("id"))) {
                        nextArticle = mPlaylist.get(i + 1);
                    }
                }
                // With an empty playlist, next stays null.
                if (nextArticle == null && mPlaylist.size() > 0) mNextArticle = mPlaylist.get(0);
                else mNextArticle = nextArticle;
                break;
            // If the current article is the first of several, the second comes next; otherwise the
            // first. Example: [m,t] with current m gives t, and current t gives m.
            case FULL_LENGTH_MOVIE:
                if (mPlaylist.get(0).containsKey("id") && mCurrentArticle.containsKey("id") && mPlaylist.get(0).get("id").equals(mCurrentArticle.get("id")) && mPlaylist.size() > 1) {
                    mNextArticle = mPlaylist.get(1);
                } else mNextArticle = mPlaylist.get(0);
                break;
            // VIDEO always takes the first playlist entry.
            default:
                mNextArticle = mPlaylist.get(0);
                break;
        }
    }

    public HashMap<String, Object> getPreviousArticle() {
        return mPreviousArticle;
    }

    public void setPreviousArticle(HashMap<String, Object> previousArticle) {
        mPreviousArticle = previousArticle;
    }

    public ArrayList<HashMap<String, Object>> getPlaylist() {
        return mPlaylist;
    }

    public void setPlaylist(ArrayList<HashMap<String, Object>> playlist) {
        // Stores the caller's list itself and recomputes the next article at once.
        mPlaylist = playlist;

        setNextArticle();
    }

    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    public void playNext() {
        mCallback.playNext();
    }

    public void playPrevious() {

    }

    /**
     * Receives the requests forwarded by playNext.
     */
    public interface Callback {

        void playNext();
    }
}

/*
 * Keeps an in-memory set of favourited article ids in step with the backend library. Each change
 * is announced on the default EventBus as a "favourite" NitroEvent carrying id and isLiked. Adding
 * or removing calls the gateway and changes the set only after an OK response with data. On a
 * failed status the event reports the state from before the call. fetchFavourites fills the set
 * from the favourites structure when the user is signed in. clearAll announces false for every id
 * and then empties the set.
 */
package com.quaravex.nitro.managers;

import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class FavouriteManager {

    private static FavouriteManager ourInstance = new FavouriteManager();

    /**
     * Static and shared, and holds ids as strings, so isFavourite matches only when given the
     * string form (the Integer 5 does not match "5").
     */
    private static HashSet<String> mFavouriteIds = new HashSet<>();
    private static EventBus mBus = EventBus.getDefault();

    public static FavouriteManager getInstance() {
        return ourInstance;
    }

    public void addArticle(HashMap<String, Object> article) {
        if (!article.containsKey("id")) {
            return;
        }
        // The request body carries articleId and contentType; removeArticle instead passes the
        // bare id.
        HashMap<String, Object> map = new HashMap<>();
        map.put("articleId", (article.get("id")));
        map.put("contentType", (article.get("contentType")));
        // The callback runs later. A status that is neither OK nor failed changes nothing and
        // sends no event.
        APIManager.getInstance().performCall("gatewayGames", "addToMyLibrary", (call, responseMap, data, error, status) -> {
            if (APIManager.ApiManagerCallback.isOK(status) && data != null) {
                mFavouriteIds.add(String.valueOf(article.get("id")));
                sendEvent(article.get("id"), true);
            } else if (APIManager.ApiManagerCallback.isFailed(status)) {
                LoggerManager.error("Failed to put in favourite library");
                sendEvent(article.get("id"), false);
            }
        }, map);
    }

    public void removeArticle(HashMap<String, Object> article) {
        if (!article.containsKey("id")) {
            return;
        }
        APIManager.getInstance().performCall("gatewayGames", "removeFromMyLibrary", (call, responseMap, data, error, status) -> {
            if (APIManager.ApiManagerCallback.isOK(status) && data != null) {
                mFavouriteIds.remove(String.valueOf(article.get("id")));
                sendEvent(article.get("id"), false);
            } else if (APIManager.ApiManagerCallback.isFailed(status)) {
                LoggerManager.error("Failed to remove article from favourites");
                // Re-announces isLiked true because the remove did not take effect.
                sendEvent(article.get("id"), true);
            }
        }, article.get("id"));

    }

    public boolean isFavourite(Object articleId) {
        if (articleId != null) {
            return mFavouriteIds.contains(articleId);
        }
        return false;
    }

    public void fetchFavourites() {
        // A null signedIn value counts as signed out, and no request is made.
        if (NitroApplication.getInstance().getSettingsManager().signedIn.value() != null && NitroApplication.getInstance().getSettingsManager().signedIn.value()) {
            APIManager.getInstance().performCall("structure", "structure", (call, headers, data, error, status) -> {
                if (APIManager.ApiManagerCallback.isOK(status) && data != null) {
                    HashMap<String, Object> responseMap = Utils.toMap((JsonObject) data);
                    ArrayList<HashMap> results = (ArrayList<HashMap>) Utils.getValueByKey((HashMap) responseMap.get("data"), "entries", ArrayList.class);
                    // Each entry is added and announced as liked. Ids already in the set stay, and
                    // none are removed here, so a refetch never drops stale ids.
                    for (HashMap item : results) {
                        mFavouriteIds.add(String.valueOf(item.get("id")));
                        sendEvent(item.get("id"), true);

                    }
                }
            }, Utils.getUniqueStructureUrl("templates", "fragment", "favourites"), false, APIManager.getDefaultParamsForService("structure"));
        }
    }

    public void clearAll() {
        // Events are sent before clear() so that every id held so far is announced as unliked.
        for (String id : mFavouriteIds) {
            sendEvent(id, false);
        }
        mFavouriteIds.clear();
    }

    private void sendEvent(Object id, boolean b) {
        // The id is sent as a string, matching the form kept in mFavouriteIds.
        mBus.post(new NitroEvent("favourite", new HashMap<String, Object>() {{
            put("id", String.valueOf(id));
            put("isLiked", b);
        }}));
    }
}

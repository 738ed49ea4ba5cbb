/*
 * Maps push notification content types and deep link prefixes to screen structure references
 * formatted with STRUCTURE_REF_EXP. getScreenURL sends an empty or unknown type to the home
 * structure. A type of "game", in any letter case, goes to the game details structure with the
 * item id added to extraData. initDeepLinkMap adds game, developer and, when its resource exists,
 * genre links on top of the inherited map.
 */
package com.quaravex.gamesshop.managers;

import android.content.Context;
import android.text.TextUtils;

import com.quaravex.gamesshop.R;
import com.quaravex.nitro.pushnotification.PushNotificationManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class GamePushNotificationManager extends PushNotificationManager {
    private static final String CONTENT_TYPE_GAME = "game";
    private static GamePushNotificationManager sInstance;

    /**
     * Created lazily on the first call; synchronized keeps two threads from building separate
     * instances.
     */
    public static synchronized GamePushNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new GamePushNotificationManager();
        }
        return sInstance;
    }

    private GamePushNotificationManager() {
    }

    @Override
    protected String getScreenURL(String fullContentType, String itemId, HashMap<String, Object> extraData) {
        if (TextUtils.isEmpty(fullContentType)) {
            return String.format(STRUCTURE_REF_EXP, getApplication().getApplicationContext().getString(R.string.structure_home_id));
        } else if (CONTENT_TYPE_GAME.equals(fullContentType.toLowerCase())) {
            // extraData is changed in place, and an itemId that is not a number makes
            // Long.parseLong throw NumberFormatException.
            extraData.put("id", Long.parseLong(itemId));
            return String.format(STRUCTURE_REF_EXP, getApplication().getApplicationContext().getString(R.string.structure_game_details_id));
        }
        return String.format(STRUCTURE_REF_EXP, getApplication().getApplicationContext().getString(R.string.structure_home_id));
    }

    @Override
    protected void initDeepLinkMap() {
        // The base entries are added first, so an entry below with the same key replaces the
        // inherited one.
        super.initDeepLinkMap();
        Context context = mApplication.getApplicationContext();
        mDeepLinkMap.put(String.format(DEEP_LINK_EXP, context.getResources().getString(R.string.deepLink_prefix_game)), String.format(STRUCTURE_REF_EXP, context.getString(R.string.structure_game_details_id)));
        mDeepLinkMap.put(String.format(DEEP_LINK_EXP, context.getResources().getString(R.string.deepLink_prefix_developer)), String.format(STRUCTURE_REF_EXP, context.getString(R.string.structure_developer_details_id)));

        // The genre link is optional: it is only added when a string resource with that name
        // resolves to a non-null id.
        final String genreStructId = Utils.getStringResourceByName("structure_category");
        if (genreStructId != null) {
            mDeepLinkMap.put(String.format(DEEP_LINK_EXP, context.getResources().getString(R.string.deepLink_prefix_genre)), String.format(STRUCTURE_REF_EXP, genreStructId));
        }
    }
}

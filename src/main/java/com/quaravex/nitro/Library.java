/*
 * Static hub that starts the app's shared services and routes user clicks to registered handlers.
 * initWithApplication brings up the image pipeline, Firebase, the managers and receivers. It also
 * installs a URL handler factory so that custom click schemes parse as URLs. A click whose data
 * carries a URL has its scheme read as the click type and is checked against an online
 * requirement. It then runs its prerequisite actions one at a time through the registered
 * ActionListener, and only after all of them succeed is it dispatched to every listener registered
 * for that type. The handler map, the action listener and the in-progress flag are static and
 * shared by all callers. The listener must be registered before any click that names a handled
 * prerequisite, because processActions calls it without a null check.
 */
package com.quaravex.nitro;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.firebase.FirebaseApp;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.FavouriteManager;
import com.quaravex.nitro.managers.StateManager;
import com.quaravex.nitro.tools.Action;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tutorial.TutorialManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class Library {
    /**
     * Key in the click data for an alternate target: once prerequisites pass, handleActions
     * dispatches using this URL instead of the original click URL.
     */
    private static final String REDIRECT_URL = "redirectUrl";
    public static final String CLICK_PERFORM_FUNCTION = "performFunction";
    public static final String CLICK_SHOW_POPUP = "showPopup";
    public static final String CLICK_RENDER_NEW_STRUCTURE = "renderStructure";
    public static final String CLICK_OPEN_LINK = "openLink";
    public static final String CLICK_NAVIGATE = "navigate";
    public static final String CLICK_CHECK_BOX = "clickCheckBox";

    /**
     * Maps a click type to its handlers. The WeakHashMap holds each owner object weakly, so a
     * handler drops out once its owner is garbage-collected, and registering the same owner again
     * for a type replaces its listener.
     */
    private static HashMap<String, WeakHashMap<Object, OnClickListener>> mClickHandlers = new HashMap<String, WeakHashMap<Object, OnClickListener>>();
    private static StateManager mStateManager;
    private static FavouriteManager mFavouriteManager;
    /**
     * Set while processActions is waiting on a prerequisite, and cleared by each prerequisite
     * callback, by an empty action queue and on dispatch.
     */
    private static boolean mHandlePrerequisiteActionInProgress;
    /**
     * Only one listener is held; a later registration replaces the earlier one.
     */
    private static ActionListener mActionListener;

    public interface ActionCallback {
        void onActionFinished(boolean succeeded);
    }

    public interface OnClickListener {
        void onClick(Context context, String type, View view, HashMap<String, Object> data, ClickCallback callback, String actionUrl);
    }

    public interface ClickCallback {
        void isFinished();
    }

    public interface PrerequisitesCallback {
        void onPrerequisitesFinish(Boolean isFinished);
    }

    public interface ActionListener {
        void onAuthenticationRequired(ActionCallback callback);

        void onSubscriptionRequired(ActionCallback callback);

        void onPasscodeRequired(ActionCallback callback);

        void onGeoLocationCheckRequired(ActionCallback callback);

        void onRestrictedAccessCheckRequired(HashMap<String, Object> data, ActionCallback callback);
    }

    public static void initWithApplication(NitroApplication application) {
        // Java memory and transcoder: Fresco's native libraries load on Android devices only
        Fresco.initialize(application, ImagePipelineConfig.newBuilder(application).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
        FirebaseApp.initializeApp(application);
        initManagers(application);
        registerReceivers(application);
        // The fragment bundle cache is cleared on every start.
        FileUtils.clearFragmentsBundleCache();
        // Java lets the stream handler factory be set only once per process, and a second call
        // throws an Error, so this method must run only once.
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {

                // Without a handler, constructing a URL with one of these schemes throws
                // MalformedURLException, so handleClick could not read its protocol. Returning
                // null for every other protocol leaves Java's built-in handlers in place.
                if ("structureref".equals(protocol) || "popup".equals(protocol) || "app".equals(protocol) || "nav".equals(protocol) || "action".equals(protocol)) {
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) {
                            // Opening such a connection only prints a line; no data is fetched.
                            return new URLConnection(url) {
                                @Override
                                public void connect() {
                                    System.out.println("Connected!");
                                }
                            };
                        }
                    };
                }
                return null;
            }
        });

        NitroApplication.getInstance().getSharedPreferencesHelper().migrateAndromedaToOrionPrefs();
    }

    private static void initManagers(NitroApplication application) {
        // The settings manager is initialised first, before the tutorial check below reads
        // isTutorialEnabled from it.
        NitroApplication.getInstance().getSettingsManager().initWithApplication(application);
        NitroApplication.getInstance().getApplicationManager().initWithApplication(application);
        NitroApplication.getInstance().getLocalizationManager().initWithApplication(application);
        DataManager.init(application.getApplicationContext());
        application.getPushNotificationManager().initWithApplication(application);
        registerFavoriteManager(FavouriteManager.getInstance());
        if (NitroApplication.getInstance().getSettingsManager().isTutorialEnabled())
            TutorialManager.init();
        LoggerManager.init(application.getApplicationContext());
    }

    public static void registerClickHandler(String type, Object handler, OnClickListener listener) {
        // Creates the per-type map on the first registration for that type.
        WeakHashMap<Object, OnClickListener> handlersMap = mClickHandlers.get(type);
        if (handlersMap == null) {
            handlersMap = new WeakHashMap<>();
            mClickHandlers.put(type, handlersMap);
        }
        handlersMap.put(handler, listener);
    }

    public static void removeClickHandler(String type, Object handler) {
    }

    public static void registerActionsPrerequisitesListener(ActionListener listener) {
        mActionListener = listener;
    }

    public static void handleClick(Context context, String clickType, View from, HashMap<String, Object> data) {
        // The view is disabled to block repeat taps. It is enabled again only when a handler
        // invokes its ClickCallback, and the data is looked up under the default clickUrl key.
        Utils.setEnabled(from, false);
        processClickHandlers(context, clickType, from, data);
    }

    public static void handleClick(Context context, View from, String clickUrl, HashMap<String, Object> data) {
        String type = null;
        // clickUrl is the key under which data holds the URL, not the URL itself. If the key is
        // absent, the method returns before touching the view.
        if (!data.containsKey(clickUrl)) return;

        Utils.setEnabled(from, false);

        try {
            type = new URL((String) data.get(clickUrl)).getProtocol();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            LoggerManager.debug("ClickUrl %s format error : %s", data.get(clickUrl), e.getMessage());
        }

        if (type == null) {
            // The view is enabled again so an unparseable URL does not leave it stuck disabled.
            Utils.setEnabled(from, true);
            return;
        }

        // The map returned here replaces data for the rest of the click, including the
        // prerequisite chain.
        data = Utils.appendQueryParamsOnData(data, clickUrl);
        handleActions(context, from, clickUrl, data);
    }

    private static void handleActions(Context context, View from, String clickUrl, HashMap<String, Object> data) {
        String clickType = Utils.getClickUrlCustomScheme((String) data.get(clickUrl));
        Deque<Action> actions = Action.valueOfIfKnown((String) data.get("prerequisites"));

        // Isonlinerequired
        boolean isOnlineRequired = Utils.getBooleanValue(data.get("isOnlineRequired"), false);
        // The online requirement is checked before any prerequisite runs; when offline, an error
        // is shown on the view's root and nothing is dispatched.
        if (isOnlineRequired && !Utils.isOnline()) {
            Utils.setEnabled(from, true);
            NitroApplication.getInstance().getApplicationManager().showOnlyOnlineActionError(from.getRootView());
            return;
        }

        // If a prerequisite fails, nothing is dispatched. Otherwise a redirectUrl left in data
        // wins: its scheme becomes the click type and REDIRECT_URL becomes the key handlers read.
        processActions(actions, from, data, success -> {
            if (!success) {
                return;
            }
            String clickUrlValue = (String) data.get(REDIRECT_URL);
            if (clickUrlValue != null) {
                processClickHandlers(context, Utils.getClickUrlCustomScheme(clickUrlValue), from, data, REDIRECT_URL);
            } else {
                processClickHandlers(context, clickType, from, data, clickUrl);
            }
        });
    }

    /**
     * Consumes the deque recursively: each call pops one action, asks the listener, and on success
     * calls itself with what remains. An empty deque finishes with true. For "AUTHENTICATED,
     * SUBSCRIBED", the authentication callback leads to the subscription request, whose success
     * empties the deque and reports true.
     */
    public static void processActions(Deque<Action> actions, View from, HashMap<String, Object> data, PrerequisitesCallback callback) {
        if (actions.isEmpty()) {
            mHandlePrerequisiteActionInProgress = false;
            Utils.setEnabled(from, true);
            callback.onPrerequisitesFinish(true);
            return;
        }
        mHandlePrerequisiteActionInProgress = true;
        Utils.setEnabled(from, false);

        // pop removes the head from the same deque that later calls receive, so the caller's deque
        // ends empty after a full run.
        Action action = actions.pop();
        switch (action) {
            case AUTHENTICATED:
                mActionListener.onAuthenticationRequired(success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        processActions(actions, from, data, callback);
                    } else {
                        Utils.setEnabled(from, true);
                        callback.onPrerequisitesFinish(false);
                    }
                });
                break;
            case SUBSCRIBED:
                mActionListener.onSubscriptionRequired(success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        processActions(actions, from, data, callback);
                    } else {
                        callback.onPrerequisitesFinish(false);
                    }
                });
                // In this case the view is enabled again as soon as the subscription request is
                // issued, not inside its callback, and the failure branch does not touch it.
                Utils.setEnabled(from, true);
                break;
            case PASSCODE:
                mActionListener.onPasscodeRequired(success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        // A correct passcode removes redirectUrl, so handleActions dispatches to
                        // the original click URL.
                        onPasscodeSuccess(actions, from, data, callback);
                    } else {
                        // A refused passcode still continues the chain when a redirectUrl exists,
                        // so the click is routed to the redirect target instead of failing.
                        if (data.containsKey(REDIRECT_URL)) {
                            processActions(actions, from, data, callback);
                            return;
                        }
                        Utils.setEnabled(from, true);
                        callback.onPrerequisitesFinish(false);
                    }
                });
                break;
            case RESTRICTED:
                mActionListener.onRestrictedAccessCheckRequired(data, success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        processActions(actions, from, data, callback);
                    } else {
                        Utils.setEnabled(from, true);
                        callback.onPrerequisitesFinish(false);
                    }
                });
                break;
            case GEOLOCATION:
                mActionListener.onGeoLocationCheckRequired(success -> {
                    mHandlePrerequisiteActionInProgress = false;
                    if (success) {
                        processActions(actions, from, data, callback);
                    } else {
                        Utils.setEnabled(from, true);
                        callback.onPrerequisitesFinish(false);
                    }
                });
                break;
            default:
                // Actions without a case here are skipped and the chain moves on.
                processActions(actions, from, data, callback);
                break;
        }
    }

    private static void onPasscodeSuccess(Deque<Action> actions, View from, HashMap<String, Object> data, PrerequisitesCallback callback) {
        data.remove(REDIRECT_URL);
        processActions(actions, from, data, callback);
    }

    private static boolean isPassCodeDisabled() {
        boolean isPasscodeEnabled;
        try {
            String statement = "isPasscodeEnabled";
            // Reads isPasscodeEnabled reflectively from the settings manager, treating a missing
            // value as false.
            isPasscodeEnabled = Utils.getBooleanValue(Utils.getPropertyFromObject(NitroApplication.getInstance().getSettingsManager(), statement).value(), false);

        } catch (Exception e) {
            LoggerManager.error("Error property isPasscodeEnabled not found");
            LoggerManager.error(Arrays.toString(e.getStackTrace()));
            // Any failure reading the property counts as passcode disabled.
            return true;
        }
        return !isPasscodeEnabled;
    }

    public static void handleCheckBoxClick(Context context, View from, HashMap<String, Object> data, boolean isChecked) {
        // isChecked is written into the shared map so handlers see the new checkbox value.
        data.put("isChecked", isChecked);
        String clickType = CLICK_CHECK_BOX;
        if (data.get("clickUrl") != null) {
            Uri clickUri = Uri.parse((String) data.get("clickUrl"));
            String clickScheme = clickUri.getScheme();
            String customScheme = clickUri.getHost();
            if ("action".equals(clickScheme)) {
                clickType = customScheme;
            }
        }
        processClickHandlers(context, clickType, from, data, "clickUrl");
    }

    private static void processClickHandlers(Context context, String clickType, View from, HashMap<String, Object> data, String clickUrl) {
        // Handlers read their URL from data under this key, so a null key falls back to clickUrl.
        if (clickUrl == null) clickUrl = "clickUrl";
        mHandlePrerequisiteActionInProgress = false;
        WeakHashMap<Object, OnClickListener> handlersMap = mClickHandlers.get(clickType);
        if (handlersMap == null) {
            // With no handlers for the type nothing runs, and the view keeps whatever enabled
            // state the caller left.
            return;
        }
        // Every handler for the type receives the same data map, each with its own callback that
        // clears the flag and enables the view again.
        for (OnClickListener handler : handlersMap.values()) {
            handler.onClick(context, clickType, from, data, () -> {
                mHandlePrerequisiteActionInProgress = false;
                Utils.setEnabled(from, true);
            }, clickUrl);
        }
    }

    private static void processClickHandlers(Context context, String clickType, View from, HashMap<String, Object> data) {
        processClickHandlers(context, clickType, from, data, null);
    }

    public static void handleListOfActions(Context context, List<HashMap<String, Object>> listOfActions) {
        if ((null == listOfActions) || listOfActions.isEmpty()) return;
        for (HashMap<String, Object> action : listOfActions) {
            // Each entry is run as a checkbox click with no view, using the isChecked value stored
            // in the entry itself.
            handleCheckBoxClick(context, null, action, Utils.isTrue(action.get("isChecked")));
        }
    }

    private static void registerReceivers(Application application) {
        NitroApplication.getInstance().registerBroadcastReceivers(application);
    }

    public static void registerStateManager(StateManager stateManager) {
        mStateManager = stateManager;
    }

    public static StateManager getStateManager() {
        // Null until registerStateManager is called.
        return mStateManager;
    }

    public static void registerFavoriteManager(FavouriteManager favouriteManager) {
        mFavouriteManager = favouriteManager;
    }

    public static FavouriteManager getFavouriteManager() {
        // Set during initManagers, so it is non-null after initWithApplication.
        return mFavouriteManager;
    }

}

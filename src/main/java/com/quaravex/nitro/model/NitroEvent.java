/*
 * Carries a string event type plus optional extra data of any type. Receivers compare
 * getEventType() against these constants with equals, as StreamingTrackingManager does for
 * CONNECTIVITY_CHANGE.
 */
package com.quaravex.nitro.model;

public class NitroEvent {
    public static final String HEADER_TAB_NAVIGATION = "header_tab_navigation";
    public static final String ARTICLE_ADDED_TO_DOWNLOADS = "download_added";
    public static final String DOWNLOAD_CANCEL = "download_cancel";
    public static final String DOWNLOAD_FINISH = "download_finish";
    public static final String DELETE_POPUP_CONFIRM = "delete_popup_confirm";
    public static final String ARTICLE_DELETE = "article_delete";
    public static final String CURRENT_PLAYED_ARTICLE_CHANGED = "current_played_article_changed";
    public static final String KEYBOARD_DISMISS = "keyboard_dismiss";
    public static final String FAVOURITE = "favourite";
    public static final String AUTHENTICATION_ACTION = "authentication_action";
    /**
     * StreamingTrackingManager replays its stored tracking records only when this event's extra
     * data reads as true.
     */
    public static final String CONNECTIVITY_CHANGE = "connectivity_change";
    public static final String RESTRICTED_ACCESS = "restricted_access";
    public static final String CAN_EXECUTE = "can_execute_action";
    public static final String COULD_NOT_EXECUTE = "could_not_execute_action";
    public static final String SUBSCRIPTION_CANCELED = "subscription_canceled";
    public static final String SUBSCRIPTION_DEACTIVATION = "subscription_deactivation";
    /**
     * Unlike the other values, this one starts with a capital letter, and equals matches it
     * case-sensitively.
     */
    public static final String BLOCKED = "Blocked";
    public static final String RELOAD_FRAGMENT = "reload_fragment";
    public static final String REFRESH_SUBSCRIPTIONS = "refresh_subscriptions";

    private String eventType;
    /**
     * Null when built with the one-argument constructor, and the only field with a setter, so it
     * can change after the event is created.
     */
    private Object extraData;

    public NitroEvent(String type) {
        this.eventType = type;
    }

    public NitroEvent(String type, Object data) {
        this.eventType = type;
        this.extraData = data;
    }

    public String getEventType() {
        return eventType;
    }

    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }
}

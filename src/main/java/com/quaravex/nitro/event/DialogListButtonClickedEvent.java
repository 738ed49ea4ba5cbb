/*
 * Reports which of four actions a dialog list button triggered, together with a popup key that the
 * constructor allows to be null. Both fields stay mutable through their setters.
 */
package com.quaravex.nitro.event;

import androidx.annotation.Nullable;

public class DialogListButtonClickedEvent {

    private Action action;
    private String popupKey;

    public DialogListButtonClickedEvent(Action action, @Nullable String popupKey) {
        this.action = action;
        this.popupKey = popupKey;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getPopupKey() {
        return popupKey;
    }

    public void setPopupKey(String popupKey) {
        this.popupKey = popupKey;
    }

    public enum Action {
        DISMISS,
        CHECK_FOOTER_AND_DISMISS,
        ACTION_SUCCESS,
        CANCEL
    }
}

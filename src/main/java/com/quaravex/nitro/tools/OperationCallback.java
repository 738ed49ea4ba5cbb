package com.quaravex.nitro.tools;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * An interface representing operation callbacks (returning success, errors, etc.)
 */
public interface OperationCallback {

    /**
     * These helpers accept a null callback and then do nothing, so callers need no null checks.
     */
    static void notifySucceeded(@Nullable OperationCallback callback, HashMap<String, Object> response) {
        if (callback != null) {
            callback.onSucceeded(response);
        }
    }

    static void notifyCanceled(@Nullable OperationCallback callback, HashMap<String, Object> response) {
        if (callback != null) {
            callback.onCanceled(response);
        }
    }

    static void notifyFailed(@Nullable OperationCallback callback, HashMap<String, Object> response) {
        if (callback != null) {
            callback.onFailed(response);
        }
    }

    /**
     * The no-argument helpers reach only the no-argument handlers. An implementation that
     * overrides only the map variants is never called from them. All handlers default to empty
     * bodies.
     */
    static void notifySucceeded(@Nullable OperationCallback callback) {
        if (callback != null) {
            callback.onSucceeded();
        }
    }

    static void notifyCanceled(@Nullable OperationCallback callback) {
        if (callback != null) {
            callback.onCanceled();
        }
    }

    static void notifyFailed(@Nullable OperationCallback callback) {
        if (callback != null) {
            callback.onFailed();
        }
    }

    /**
     * Called when the operation has succeeded.
     */
    default void onSucceeded(HashMap<String, Object> response) {
    };

    /**
     * Called when the operation has been cancelled.
     */
    default void onCanceled(HashMap<String, Object> response) {
    };

    /**
     * Called when the operation has failed.
     */
    default void onFailed(HashMap<String, Object> response) {
    };

    /**
     * Called when the operation has succeeded.
     */
    default void onSucceeded() {
    };

    /**
     * Called when the operation has been cancelled.
     */
    default void onCanceled() {
    };

    /**
     * Called when the operation has failed.
     */
    default void onFailed() {
    };
}

/*
 * Declares the operations any analytics backend supports: setup from a Context, event logging from
 * a Bundle, tracking consent and the visitor id; every push, token and flush method defaults to a
 * no-op, and isUserTokenRegistered defaults to false.
 */
package com.quaravex.nitro.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public interface AnalyticsClient {
    void initClient(Context context);
    void logEvent(String eventName, Bundle bundle);
    void optionTracking(boolean isAccept);
    void updateVisitorId(String visitorId);
    default void clearVisitorId() { }
    default void setTokenList(ArrayList tokenList){ };
    default void fetchPushNotificationOption(){ };
    default void setupPushNotifications(boolean isAccept){ };
    default void pushNotificationOptIn(){ };
    default void pushNotificationOptOut(Context context, Object object){ };
    default boolean isUserTokenRegistered(){ return false; };
    default void flushEvents(){ };
}

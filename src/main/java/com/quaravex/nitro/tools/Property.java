/*
 * Holds a single value that can optionally be persisted through SettingsManager under the
 * property's name, and reports every write to registered observers. value() loads the stored value
 * lazily while nothing is held in memory. setValue writes the value to storage first, then calls
 * _notify, which filters each observer by its flags and finally posts the optional event to the
 * shared bus. Each observer object keeps at most one registration.
 */
package com.quaravex.nitro.tools;

import com.quaravex.nitro.interfaces.Observing;
import com.quaravex.nitro.managers.SettingsManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.greenrobot.eventbus.EventBus;

public class Property<T> {

    private Object mEvent;
    private T mValue;
    private String mName;
    private boolean mShouldStore;
    private boolean mSecure;
    /**
     * Static, so it is shared by every Property; setEventBus swaps the bus for all instances at
     * once.
     */
    private static EventBus mBus = EventBus.getDefault();

    public static void setEventBus(EventBus bus) {
        mBus = bus;
    }

    interface NotificationEvent {
        public void setNewValue(Object value);
        public void setOldValue(Object value);
    }

    /**
     * Keyed by the observer object, so observing again with the same key replaces the earlier
     * callback and flags; each value holds the "callback" and "flags" entries.
     */
    private HashMap<Object, WeakHashMap> mObservers = new HashMap<>();

    public enum NotificationFlag {
        NULLED,
        CHANGED,
        INITIALIZED,
        UPDATED,
        ;
    }

    private synchronized void _notify(T oldValue, T newValue) {

        for (WeakHashMap data: mObservers.values()) {
            boolean shouldNotify = false;
            EnumSet<NotificationFlag> flags = (EnumSet<NotificationFlag>) data.get("flags");

            // Observers without flags are always notified
            if (flags == null) {
                shouldNotify = true;
            }

            // CHANGED is checked first and may set false; the checks after it only ever set true,
            // so the flags combine as OR. Example: flags {CHANGED, UPDATED}, old 5, new 5 gives
            // false here, then true from UPDATED, so the observer is notified.
            if (flags != null && flags.contains(NotificationFlag.CHANGED)) {
                // This returns true when:
                //   1. newValue is not equal to oldValue
                //   2. newValue is not null and oldValue is null
                shouldNotify = newValue == null ? oldValue != newValue : !newValue.equals(oldValue);
            }

            if (flags != null && flags.contains(NotificationFlag.UPDATED)) {
                if (newValue != null) {
                    shouldNotify = true;
                }
            }

            if (flags != null && flags.contains(NotificationFlag.NULLED)) {
                if (newValue == null) {
                    shouldNotify = true;
                }
            }

            if (flags != null && flags.contains(NotificationFlag.INITIALIZED)) {
                if (oldValue == null && newValue != null) {
                    shouldNotify = true;
                }
            }

            if (shouldNotify) {
                Observing handler = (Observing) data.get("callback");
                handler.onUpdate(newValue);
            }
        }

        // Posted once per setValue whether or not any observer matched, including the write made
        // during construction.
        if (mEvent != null) {
            mBus.post(mEvent);
        }
    }

    public Property(String name, T value) {
        _init(name, value, false, null, false);
    }

    public Property(String name, T value, boolean shouldStore) {
        _init(name, value, shouldStore, null, false);
    }

    public Property(String name, T value, boolean shouldStore, Object event) {
        _init(name, value, shouldStore, event, false);
    }

    public Property(String name, T value, boolean shouldStore, Object event, boolean secure) {
        _init(name, value, shouldStore, event, secure);
    }

    private void _init(String name, T value, boolean shouldStore, Object event, boolean secure) {
        mName = name;
        mShouldStore = shouldStore;
        mEvent = event;
        mSecure = secure;

        // Fields are assigned first so this lookup uses the right name and secure flag. With
        // storage enabled, a stored value wins over the constructor's: stored "en" and given "fr"
        // leaves "en". Otherwise the given value goes through setValue, which stores it and fires
        // notifications.
        if (value() == null) {
            setValue(value);
        }
    }

    /**
     * Set the value of the property and notify any observers.
     */
    public synchronized void setValue(final T newValue) {
        final T oldValue = mValue;
        mValue = newValue;

        if (mShouldStore) {
            // Persist the value
            SettingsManager.storeValue(mName, newValue, mSecure);
        }

        _notify(oldValue, newValue);
    }

    /**
     * Get the value of the property. Unsafely cast it to the instance's type.
     */
    @SuppressWarnings("unchecked")
    public synchronized T value() {
        // A null result is not remembered, so while storage holds nothing every call queries
        // SettingsManager again.
        if (mValue == null && mShouldStore) {
            // Retrieve the value if not already in memory
            mValue = (T) SettingsManager.fetchValue(mName, mSecure);
        }
        return mValue;
    }

    /**
     * Observe a property.
     */
    public synchronized void observe(Object observer,
                                     final EnumSet<NotificationFlag> flags,
                                     final Observing<T> callback) {

        mObservers.put(observer, new WeakHashMap<String, Object>() {{
            put("callback", callback);
            put("flags", flags);
        }});
    }

    /**
     * Check if an object is registered as an observer.
     */
    public boolean isRegistered(Object observer) {

        return mObservers.containsKey(observer);
    }

    /**
     * Remove an observer from this property.
     */
    public synchronized void removeObserver(Object observer) {
        mObservers.remove(observer);
    }
}

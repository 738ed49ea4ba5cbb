/*
 * Reloads the hosting screen when watched settings properties change, by posting a
 * "reload_fragment" event on the default EventBus. setReloadOnChange reads comma-separated
 * property paths from the "refresh" key of a JSON string. It records each property in the
 * implementer's map as phase 0 (no value yet) or phase 1 (has a value), and observes its CHANGED
 * notifications. handleReloadWithAndCondition holds reloads back until no property is left in
 * phase 0, then moves all of them to phase 2; from then on each change reloads at once.
 */
package com.quaravex.nitro.interfaces;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public interface ReloadOnPropertyChangeHandler {

    String RELOAD_REFRESH_PROPERTIES_KEY = "refresh";

    /**
     * States kept per property in the reload map: 0 waits for a first value, 1 has one, and 2
     * means every property has had a value, so any change reloads.
     */
    int RELOAD_INITIAL_PHASE = 0;
    int RELOAD_AND_CONDITION_PHASE = 1;
    int RELOAD_OR_CONDITION_PHASE = 2;

    void setAlwaysReload(String isAlwaysReload);
    boolean isAlwaysReload();
    Map<Property, Integer> getReloadChangeProperties();
    void setReloadChangeProperties(HashMap<Property, Integer> reloadChangeProperties);
    DynamicRenderer getRenderDelegate();


    default void setReloadOnChange(String reloadOnChange) {
        if (TextUtils.isEmpty(reloadOnChange)) return;

        JsonObject jsonObject = new Gson().fromJson(reloadOnChange, JsonObject.class);
        if (jsonObject == null || !jsonObject.has(RELOAD_REFRESH_PROPERTIES_KEY)) {
            return;
        }

        // For {"refresh":"a, b"} this yields "a" and " b"; each one is trimmed before lookup.
        String[] propertyPathArray = jsonObject.get(RELOAD_REFRESH_PROPERTIES_KEY).getAsString().split(",");
        if (getReloadChangeProperties() == null) {
           setReloadChangeProperties(new HashMap<>());
        }

        Map<Property, Integer> reloadChangePropertiesMap = getReloadChangeProperties();

        for (String propertyPath : propertyPathArray) {
            try {
                // A path that cannot be resolved throws one of the caught exceptions, so only that
                // path is skipped and logged.
                Property property = Utils.getPropertyFromObject(NitroApplication.getInstance().getSettingsManager(), propertyPath.trim());
                // Properties already in the map keep their phase, so calling this again does not
                // reset their progress.
                if (!reloadChangePropertiesMap.containsKey(property)) {
                    if (property.value() == null) {
                        reloadChangePropertiesMap.put(property, RELOAD_INITIAL_PHASE);
                    } else {
                        reloadChangePropertiesMap.put(property, RELOAD_AND_CONDITION_PHASE);
                    }
                }

                property.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), onChangedProperty ->
                {
                    // In phase 2 a change reloads directly; before that, the change marks this
                    // property as having a value and may complete the condition.
                    if (reloadChangePropertiesMap.get(property) == RELOAD_OR_CONDITION_PHASE) {
                        sendReloadEvent();
                    } else {
                        handleReloadWithAndCondition(property);
                    }
                });
            } catch (NoSuchFieldException | ClassCastException | IllegalAccessException exception) {
                LoggerManager.warn("Failed to get the reflected fields %s", exception.toString());
            }
        }
        // Runs once after setup with no trigger, so if every property already had a value, all of
        // them move to phase 2 without sending a reload.
        handleReloadWithAndCondition(null);
    }

    default void handleReloadWithAndCondition(Property property) {
        Map<Property, Integer> reloadChangePropertiesMap = getReloadChangeProperties();
        if (property != null) {
            reloadChangePropertiesMap.put(property, RELOAD_AND_CONDITION_PHASE);
        }

        // Trace: with {a:0, b:1}, a change on a sets a to 1; no 0 remains, so both become 2 and a
        // reload is sent.
        boolean shouldReload = true;

        for (Integer state : reloadChangePropertiesMap.values()) {
            if (state == RELOAD_INITIAL_PHASE) {
                shouldReload = false;
                break;
            }
        }

        // once every property has a value, any further change triggers a reload
        if (shouldReload) {
            for (Property p : reloadChangePropertiesMap.keySet()) {
                reloadChangePropertiesMap.put(p, RELOAD_OR_CONDITION_PHASE);
            }
            if (property != null) {
                sendReloadEvent();
            }
        }
    }

    default void sendReloadEvent() {
        NitroEvent eventBusWorker = new NitroEvent("reload_fragment");
        eventBusWorker.setExtraData(getRenderDelegate());
        EventBus.getDefault().post(eventBusWorker);
    }

    default boolean shouldReload() {
        // False when the map was never created or holds no property, which is the case when the
        // JSON had no "refresh" key.
        return getReloadChangeProperties() != null && !getReloadChangeProperties().isEmpty();
    }
}

/*
 * Reports streaming usage through the "reportStreaming" call of "gatewayVideos", sending a record
 * at once when online and otherwise keeping non-partial records in a list stored in settings. The
 * single instance registers itself on the event bus when first created. When a connectivity-change
 * event arrives whose extra data reads as true, each stored record that has a ticket is sent
 * again. Every response callback removes its record from the stored list before checking the
 * result, and then logs success or failure.
 */
package com.quaravex.nitro.managers;

import android.content.Context;
import android.text.TextUtils;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StreamingTrackingManager {

    /**
     * The ticket is passed to the API call with the log body, and a ticket starting with "d" makes
     * the partial field be dropped from that body.
     */
    public static final String STREAMING_TICKET_KEY = "ticket";
    public static final String STREAMING_MAX_DURATION = "maxUsageDuration";
    public static final String STREAMING_USAGE_DURATION = "usageDuration";

    private static StreamingTrackingManager sInstance;
    /**
     * Only assigned in addTrackingRecord, where it is reloaded from settings on each offline add
     * and then written back.
     */
    private List<HashMap<String, Object>> mTrackingRecordsQueue;

    private StreamingTrackingManager() {

        // initialize event handling callbacks
        Utils.registerForEventBus(this);
    }

    /**
     * The outer null check avoids taking the lock once the instance exists, and the inner one
     * stops two threads that both saw null from each constructing one.
     */
    public static StreamingTrackingManager getInstance() {
        if (sInstance == null) {
            synchronized (StreamingTrackingManager.class) {
                if (sInstance == null) {
                    sInstance = new StreamingTrackingManager();
                }
            }
        }
        return sInstance;
    }

    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    /**
     * Both durations must be above 1, so usageDuration 1 with maxUsageDuration 300 is dropped.
     * Both values are parsed from their string form, so a missing key throws NullPointerException
     * and non-numeric text throws NumberFormatException.
     */
    public void addTrackingRecord(HashMap<String, Object> trackingData) {
        if (Integer.parseInt(trackingData.get(STREAMING_MAX_DURATION).toString()) > 1
                && Integer.parseInt(trackingData.get(STREAMING_USAGE_DURATION).toString()) > 1) {
            if (Utils.isOnline()) {
                performTrackingCall(trackingData);
            } else {
                mTrackingRecordsQueue = SettingsManager.getInstance().streamingTrackingRecords.value() == null ? new ArrayList<>()
                    : SettingsManager.getInstance().streamingTrackingRecords.value();
                // only queue records that are not partial
                if (!Utils.getBooleanValue(trackingData.get("partial"), true)) {
                    mTrackingRecordsQueue.add(trackingData);
                }
                // Written back even when the record was skipped as partial.
                SettingsManager.getInstance().streamingTrackingRecords.setValue(mTrackingRecordsQueue);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void performTrackingCall(final HashMap<String, Object> trackingData) {
        // The body copies the durations and the offline and partial flags from the record and adds
        // fixed realm and type values.
        HashMap<String, Object> log = new HashMap<>();
        log.put("date", Utils.getCurrentDate());
        log.put("realm", "app");
        log.put("usageDuration", trackingData.get(STREAMING_USAGE_DURATION));
        log.put("maxUsageDuration", trackingData.get(STREAMING_MAX_DURATION));
        log.put("offline", trackingData.get("offline"));
        log.put("type", "listened");
        log.put("partial", trackingData.get("partial"));

        // The ticket must be present here, because toString on a missing one throws.
        if (trackingData.get(STREAMING_TICKET_KEY).toString().startsWith("d")) {
            log.remove("partial");
        }

        APIManager.getInstance().performCall("gatewayVideos", "reportStreaming",
            (call, headers, response, errorBody, responseCode) -> {
                // Removal matches by HashMap equality, so a stored record with equal contents is
                // removed. It changes the list returned by value() without calling setValue.
                if (SettingsManager.getInstance().streamingTrackingRecords.value() != null) {
                    SettingsManager.getInstance().streamingTrackingRecords.value().remove(trackingData);
                }

                if (APIManager.ApiManagerCallback.isOK(responseCode)) {
                    LoggerManager.debug("Streaming reported successfully with usage duration of %s sec and max duration of %s sec",
                        log.get(STREAMING_USAGE_DURATION), log.get(STREAMING_MAX_DURATION));

                } else {
                    // The error body is used first, then the response, then an empty string if
                    // both are null.
                    String responseMessage = errorBody != null ? errorBody.toString() : response != null ? response.toString() : "";
                    LoggerManager.debug("Failed to report Streaming with usage duration of %s sec and max duration of %s sec because %s",
                        log.get(STREAMING_USAGE_DURATION), log.get(STREAMING_MAX_DURATION), responseMessage);
                }
            }, trackingData.get(STREAMING_TICKET_KEY), log);
    }

    private void emptyTrackingRecordsQueue() {
        if (SettingsManager.getInstance().streamingTrackingRecords.value() != null
                && !SettingsManager.getInstance().streamingTrackingRecords.value().isEmpty()) {
            for (HashMap<String, Object> trackingData : SettingsManager.getInstance().streamingTrackingRecords.value()) {
                // Records with an empty or absent ticket are skipped and stay in the stored list.
                if (TextUtils.isEmpty((String) trackingData.get(STREAMING_TICKET_KEY))) {
                    continue;
                }

                performTrackingCall(trackingData);
            }
        }
    }

    /**
     * Runs on the main thread. It replays only for CONNECTIVITY_CHANGE when the extra data reads
     * as true, with false as the fallback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNitroEventReceived(NitroEvent event) {
        if (NitroEvent.CONNECTIVITY_CHANGE.equals(event.getEventType()) && Utils.getBooleanValue(event.getExtraData(), false)) {
            emptyTrackingRecordsQueue();
        }
    }
}

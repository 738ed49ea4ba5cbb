/*
 * Encodes an article's status as an int bit set whose flags are distinct powers of two, and offers
 * static helpers to move between states, test flags and judge availability from an article's data
 * map. Transitions are plain arithmetic on the int. Setting and clearing flags uses OR and
 * AND-NOT, while finish and cancel double or halve the value to step between an ..._ING flag and
 * the ..._ED flag one bit above it. Start, fail and finish first report the incoming state to the
 * analytics manager. Availability checks read keys from the data map and from the settings and
 * localization managers.
 */
package com.quaravex.nitro;

import androidx.annotation.NonNull;

import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class ArticleState {

    public static final int NOT_AVAILABLE = 0;          // Not Available

    public static final int PAUSED = 1;
    public static final int FAILED = 2;
    public static final int PENDING = 4;
    public static final int PURCHASABLE = 8;
    public static final int PURCHASING = 16;
    public static final int PURCHASED = 32;
    public static final int DOWNLOADING = 64;
    public static final int DOWNLOADED = 128;
    /**
     * Shares bit 128 with DOWNLOADED, so a state holding either one passes checks for both.
     */
    public static final int INSTALLABLE = DOWNLOADED;   // Free, no download, no installation needed

    // Note that all state values can only be powers of two in order for the state to be combined (with bitwise OR)
    // Holds the highest flag assigned so far
    protected static int LAST_VALUE = DOWNLOADED;

    public static int startOperation(@NonNull HashMap<String, Object> issueData, int currentState) {
        NitroApplication.getInstance().getAnalyticsManager().trackStartArticleState(issueData, currentState);
        return currentState;
    }

    public static int failedOperation(@NonNull HashMap<String, Object> issueData, int currentState) {
        NitroApplication.getInstance().getAnalyticsManager().trackStartArticleState(issueData, currentState);
        return setStateFlag(currentState, FAILED);
    }

    public static int finishOperation(@NonNull HashMap<String, Object> issueData, int currentState) {
        NitroApplication.getInstance().getAnalyticsManager().trackStartArticleState(issueData, currentState);
        // Doubling shifts every set bit up one place, so PURCHASING (16) becomes PURCHASED (32)
        // and DOWNLOADING (64) becomes DOWNLOADED (128).
        return currentState * 2;                // ..._ING to ..._ED
    }

    public static int pauseOperation(int currentState) {
        return setStateFlag(currentState, PAUSED);
    }

    public static int cancelOperation(int currentState) {
        // Halving is integer division, which shifts every bit down one place, so PURCHASED (32)
        // goes back to PURCHASING (16).
        return (currentState / 2);              // ..._ED to ..._ING
    }

    public static int pendingOperation(int currentState) {
        return setStateFlag(currentState, PENDING);
    }

    public static int removePendingOperation(int currentState) {
        return removeStateFlag(currentState, PENDING);
    }

    public static boolean isDeliverable() {
        return true;
    }

    public static boolean isFailed(int currentState) {
        return checkCurrentState(currentState, FAILED);
    }

    public static boolean isPaused(int currentState) {
        return checkCurrentState(currentState, PAUSED);
    }

    public static boolean isSuccess(int currentState) {
        // True only when neither FAILED nor PAUSED is set; every other flag is ignored here.
        return !isFailed(currentState) && !isPaused(currentState);
    }

    public static boolean isDownloaded(int currentState) {
        // A failed or paused download does not count: DOWNLOADED|FAILED (130) returns false.
        return checkCurrentState(currentState, DOWNLOADED) && isSuccess(currentState);
    }

    public static boolean isPurchase(int currentState) {
        return checkCurrentState(currentState, PURCHASABLE) && isSuccess(currentState);
    }

    public static boolean isAvailable(HashMap<String, Object> data) {
        return NitroApplication.getInstance().getFlavorDelegate().isArticleAvailable(data);
    }

    public static boolean isAvailableForDevice(HashMap<String, Object> data) {
        // A missing key counts as available; only an explicit false value under the key makes the
        // article unavailable.
        if (data.containsKey("isAvailableForDevice") && !(Boolean) data.get("isAvailableForDevice")) return false;
        return true;
    }

    public static boolean isFlaggedAvailable(HashMap<String, Object> data) {
        if (data.containsKey("isAvailable") && !(Boolean) data.get("isAvailable")) return false;
        return true;
    }

    public static boolean hasPrice(HashMap<String, Object> data) {
        return data.containsKey("prices");
    }

    public static boolean hasSuspendedSubscription() {
        Object subscriptions = NitroApplication.getInstance().getSettingsManager().subscriptions.value();
        // No subscriptions at all means nothing can be suspended.
        if (subscriptions == null) return false;
        boolean isSuspendedSubscription = false;
        for (Map.Entry<String, HashMap<String, Object>> entry : NitroApplication.getInstance().getSettingsManager().subscriptions.value().entrySet()) {
            HashMap<String, Object> subscriptionAttributes = entry.getValue();
            // Records with a status field are compared, under that key, against the localized
            // inactive label. Records without one are compared, under state, against the literal
            // INACTIVE.
            String stateKey = subscriptionAttributes.get("status") != null ? "status" : "state";
            String subscriptionInactiveValue = subscriptionAttributes.get("status") != null ? LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionsActivity_subscription_status_inactive) : "INACTIVE";
            // An active value of false marks the subscription suspended; a missing active value
            // defaults to true.
            if (!Utils.getBooleanValue(subscriptionAttributes.get("active"), true))
                isSuspendedSubscription = true;
            // The inactive-label comparison runs only while a current activity exists, and the OR
            // keeps a suspension already found for an earlier subscription.
            if ((subscriptionAttributes.get(stateKey) != null) && (NitroApplication.getCurrentActivity() != null))
                isSuspendedSubscription |= subscriptionInactiveValue.equals(subscriptionAttributes.get(stateKey));
        }

        // True if any one subscription looked suspended.
        return isSuspendedSubscription;
    }

    public static boolean isReleased(HashMap<String, Object> data) {
        // A missing or unparseable releaseDate counts as not released; otherwise the date must be
        // strictly before the current time.
        if (!data.containsKey("releaseDate")) return false;
        Date releaseDate = Utils.formatDate((String) data.get("releaseDate"));
        if (null == releaseDate) return false;
        return releaseDate.getTime() < System.currentTimeMillis();
    }

    public static boolean checkCurrentState(int currentState, int checkedState) {
        // True only if every bit of checkedState is set in currentState, so a checkedState of 0
        // (NOT_AVAILABLE) always matches.
        return (currentState & checkedState) == checkedState;
    }

    protected static int removeStateFlag(int currentState, int state) {
        // Clears only the given bits: 36 (PURCHASED|PENDING) with PENDING removed gives 32.
        return (currentState & ~(state));
    }

    protected static int setStateFlag(int currentState, int state) {
        // Setting a flag that is already present leaves the value unchanged, so repeated pause or
        // pending calls are harmless.
        return (currentState | state);
    }
}

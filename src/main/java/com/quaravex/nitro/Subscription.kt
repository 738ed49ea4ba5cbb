package com.quaravex.nitro

import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.getString

object Subscription {

    const val ID = "id"
    const val NAME = "name"
    const val DESCRIPTION = "description"
    const val AMOUNT = "amount"
    const val VALUE = "value"
    const val BUSINESS_MODELS = "businessModels"
    const val CONTENT_TYPES = "contentTypes"
    const val CONTENT_TYPES_CAPS = "CONTENT_TYPES"
    const val SUBSCRIPTION_TYPE = "subscriptionType"
    const val TYPE_CATEGORY = "typeCategory"
    const val SUBSCRIBABLE = "subscribable"
    const val TYPE_ID = "typeId"
    const val SUBSCRIPTION_TYPE_ID = "subscriptionTypeId"
    const val SUBSCRIPTION_TYPE_PRICE = "subscriptionTypePrice"
    const val SUBSCRIPTION_NUMBER_OF_LICENSES = "numberOfLicenses"
    const val ATTRIBUTES = "attributes"
    const val KEY = "key"
    const val GOOGLE_SUBSCRIPTION_CURRENCY = "price_currency_code"
    const val CURRENCY = "currency"
    const val PRODUCT_CODE = "productCode"
    const val MAX_TRIAL_DURATION = "maxTrialDuration"
    const val CONTINGENTS = "contingents"
    const val MARKETSHARE = "marketshare"

    const val MANAGE_SUBSCRIPTION_REQUEST_CODE = 4

    /**
     * Determine if a some configured subscription with a given **subscriptionId** is from the type CONTINGENT
     * @param subscriptionId - given internal subscription id that must be verified
     * @return true if CONTINGENT - false otherwise
     */
    @JvmStatic
    fun isContingentSubscription(subscriptionId: String?): Boolean {
        if (subscriptionId == null) {
            return false
        }
        // Only active subscriptions are consulted. A null id, a missing active map or an unknown
        // id all count as not contingent.
        val activeSubscription = NitroApplication.getInstance().settingsManager.activeSubscriptions.value()?.get(subscriptionId) ?: return false
        return isContingentSubscription(activeSubscription)
    }

    /**
     * Determine if a given **activeSubscription** is from the type CONTINGENT
     * @param activeSubscription - a configured and active given subscription's entity
     * @return true if CONTINGENT - false otherwise
     */
    @JvmStatic
    fun isContingentSubscription(activeSubscription: HashMap<String, Any>?) : Boolean {
        return if(activeSubscription != null) {
            // The match ignores case. A missing typeCategory gives null, and a null String's
            // equals returns false here.
            return (Utils.getObjectForKeyPath(activeSubscription, "$SUBSCRIPTION_TYPE.$TYPE_CATEGORY") as String?).equals("CONTINGENT", true)
        } else{
            false
        }
    }

    @JvmStatic
    fun getActiveContingentWithCredits(contentTypes: List<String>): Map<String, Boolean> {
        if (contentTypes.isEmpty()) {
            return emptyMap()
        }

        val activeSubscription = NitroApplication.getInstance().settingsManager.activeSubscriptions.value()

        if (activeSubscription != null) {
            // Each requested content type maps to true when the active contingent subscriptions
            // together hold more than zero credits of exactly that type.
            return activeSubscription
                    .filterValues { isContingentSubscription(it) }
                    .let { contingents ->
                        contentTypes.associateWith { contType ->
                            getContingentsAmount(contingents, contType) > 0
                        }
                    }
        } else {
            return emptyMap()
        }

    }

    @JvmStatic
    fun getActiveCreditsAmount(contentTypes: List<String>): Int {
        if (contentTypes.isEmpty()) {
            return 0
        }

        val activeSubscription = NitroApplication.getInstance().settingsManager.activeSubscriptions.value()

        if (activeSubscription != null) {
            // Credits are summed across all active contingent subscriptions, and content types are
            // matched ignoring case.
            return activeSubscription
                    .filterValues { isContingentSubscription(it) }
                    .let { contingents ->
                        getContingentsAmount(contingents, contentTypes)
                    }
        } else {
            return 0
        }
    }

    /**
     * Adds the count of each subscription, so an empty map gives 0.
     */
    fun getContingentsAmount(subscriptions: Map<String, HashMap<String, Any>>, contentTypes: List<String>): Int {
        return subscriptions.values.map { getContingentsAmount(it, contentTypes) }.sum()
    }

    /**
     * @param subscription - an HashMap which represent a user's subscription entity
     * @return The number of contingents of the current given subscription
     */
    @JvmStatic
    fun getContingentsAmount(subscription: HashMap<String, Any>): Int {

        // Counts only contingents whose content types the app registers as contingent types.
        val registeredAppAssetTypes = NitroApplication.getInstance().flavorDelegate.appContingentContentTypes

        return getContingentsAmount(subscription, registeredAppAssetTypes)
    }

    /**
     * @param subscription - an HashMap which represent a user's subscription entity
     * @param contentTypes - contains all asset types thats needs to be considered in counting only assets from at least one of those provided asset types
     * @return The number of contingents of the current given subscription filtered per given assetTypes
     */
    @JvmStatic
    fun getContingentsAmount(subscription: HashMap<String, Any>, contentTypes: List<String>): Int {
        // All contingents inside the subscription with all info we need
        val contingents = (subscription[CONTINGENTS] as List<Map<String, Any>>?)
        // Identical contingent entries are counted once because distinct uses map equality. For
        // example, two equal entries with amount 5 add 5, not 10.
        val contingentList = contingents?.distinct()
        val filteredContingents = contingentList?.filter { contingent ->
            // Keep the contingent if one of its content types is among the considered ones (case-insensitive)
            (contingent[CONTENT_TYPES] as List<String>?)?.any {
                //current contingent type
                contentTypes.any { consideredTypes ->
                    consideredTypes.equals(it, true)
                }
            } ?: false
        }
        // A subscription without a contingents list yields 0.
        return calculateContingentsAmount(filteredContingents)
    }

    fun getContingentsAmount(subscriptions: Map<String, HashMap<String, Any>>, contentType: String): Int {
        return subscriptions.values.map { getContingentsAmount(it, contentType) }.sum()
    }


    /**
     * @param subscription - an HashMap which represent a user's subscription entity
     * @param contentType - contains contingent's asset types thats needs to be considered in counting the credits
     * @return The number of contingents of the current given subscription filtered per given assetType
     */
    fun getContingentsAmount(subscription: HashMap<String, Any>, contentType: String): Int {
        // All contingents inside the subscription with all info we need
        val contingents = (subscription[CONTINGENTS] as List<Map<String, Any>>?)
        val contingentList = contingents?.distinct()
        val filteredContingents = contingentList?.filter { contingent ->
            // Keep the contingent if one of its content types equals the given one
            (contingent[CONTENT_TYPES] as List<String>?)?.any {
                // This is an exact, case-sensitive match, unlike the list-based overload, which
                // ignores case.
                it == contentType
            } ?: false
        }
        return calculateContingentsAmount(filteredContingents)
    }

    /**
     * Amounts that do not parse as Int are skipped. A missing amount becomes "null" and is
     * dropped. For example, "3", 2 and a missing amount sum to 5.
     */
    fun calculateContingentsAmount(contingents: List<Map<String, Any>>?): Int {
        if (contingents.isNullOrEmpty())
            return 0
        // All amount of the filtered contingents
        val amounts = contingents.mapNotNull { it[AMOUNT].toString().toIntOrNull() }
        // All amounts summed
        return amounts.sum()
    }

    @JvmStatic
    fun getActiveSubscriptionTypesIds(): Collection<String> {
        val activeSubscriptions = SettingsManager.getInstance().activeSubscriptions.value()
        // Returns an empty list when no active subscriptions are loaded.
        return getSubscriptionsTypeIds(activeSubscriptions?.values)
    }

    @JvmStatic
    fun getSubscriptionsTypeIds(subscriptions: Collection<HashMap<String, Any>>?): Collection<String> {

        if(subscriptions != null) {
            return subscriptions.map { subscription ->
                if (subscription.containsKey(TYPE_ID)) {
                    // typeId takes precedence over subscriptionTypeId when both keys are present.
                    Utils.getObjectForKeyPath(subscription, TYPE_ID) as String
                } else {
                    Utils.getObjectForKeyPath(subscription, SUBSCRIPTION_TYPE_ID) as String
                }
            }.toList()
        }

        return emptyList()
    }

    @JvmStatic
    fun getTranslatedSubscriptionDuration(subscriptionType: HashMap<String, Any>): String? {
        // A top-level value wins. The attributes list is only searched when that key is absent or
        // null.
        val durationValue = subscriptionType["durationValue"]?.toString() ?: Utils.getAttributeValueByName(subscriptionType[ATTRIBUTES] as MutableList<HashMap<String, String>>?, "durationValue")
        val durationUnit = subscriptionType["durationUnit"]?.toString() ?: Utils.getAttributeValueByName(subscriptionType[ATTRIBUTES] as MutableList<HashMap<String, String>>?, "durationUnit")

        // Both parts must be non-blank. The unit is lowercased before formatting, and the
        // formatted text is passed by name to LocalizationManager for translation.
        if(!durationValue.isNullOrBlank() && !durationUnit.isNullOrBlank()) {
            return LocalizationManager.getInstance().getTranslatedStringByName(getString(R.string.subscriptions_activity_duration_unit, durationValue, durationUnit.toLowerCase()))
        }else{
            return null
        }

    }
}

package com.quaravex.nitro

import com.quaravex.nitro.tools.Utils

object PurchaseOption {

    const val PRICE = "price"
    const val TYPE = "type"
    const val DESCRIPTION = "description"
    const val PURCHASE_IDENTIFIER = "purchaseIdentifier"
    const val BUSINESS_MODEL = "businessModel"
    const val PURCHASE_TYPE_SUBSCRIPTION = "SUBSCRIPTION"

    fun getBusinessModel(purchaseOption: HashMap<String, Any>): String? {
        val purchaseIdentifier = Utils.getValueByKey(purchaseOption, PURCHASE_IDENTIFIER)
        var businessModel: String? = null
        val nitroApplication = NitroApplication.getInstance()
        //BusinessModel must be defined within the `subscriptionType` - So iterate all available subscriptions and verify if the purchaseIdentifier (aka subscription.id) matches with the given one
        nitroApplication.settingsManager.subscriptions.value().forEach { (subscriptionId, subscriptionObject) ->
            if (subscriptionId == purchaseIdentifier) {
                //Assuming that each subscription has only one businessModel available
                val businessModels = Utils.getObjectForKeyPath(subscriptionObject, "subscriptionType.businessModels") as ArrayList<String>
                // Only the first listed business model is used. An empty list leaves the choice to
                // the fallback below.
                if (businessModels.isNotEmpty()) {
                    businessModel = businessModels[0]
                }
            }
        }

        // Definitive Fallback of the business model if not set
        if (businessModel == null || businessModel.isNullOrBlank()) {
            // A missing or blank model becomes SUBSCRIPTION_CONTINGENT when the identifier matches
            // an active contingent subscription, and the flatrate default otherwise.
            businessModel =
                    if (Subscription.isContingentSubscription(purchaseIdentifier)) {
                        "SUBSCRIPTION_CONTINGENT"
                    } else {
                        "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD"
                    }
        }

        // This is never null here despite the nullable return type, because the fallback always
        // assigns a value.
        return businessModel
    }

}

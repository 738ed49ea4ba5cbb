/*
 * Button handler for the voucher-redeem popup. Confirm checks that a code was entered, builds the
 * redeem request with optional campaign details, and calls the redeem service behind a loading
 * dialog. A response containing a description counts as an error and is shown on the input field.
 * Otherwise the returned id is stored as the purchase identifier and an activation popup follows.
 * That popup's callback opens any configured URL, consumes the subscription for the article and
 * refetches subscriptions. Cancel marks the article's PURCHASING operation as failed.
 */
package com.quaravex.gamesshop.managers;

import android.app.Dialog;
import android.content.Context;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.quaravex.gamesshop.R;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

class VoucherRedeemPopupCallback implements UserManager.PopupClickCallback {
    private final GamesApplicationManager manager;
    private final HashMap articleMap;
    private final String subscriptionTypeId;
    private final Library.ClickCallback clickCallback;
    private final Context context;

    VoucherRedeemPopupCallback(GamesApplicationManager manager, String subscriptionTypeId, Context context, HashMap articleMap, Library.ClickCallback clickCallback) {
        this.manager = manager;
        this.subscriptionTypeId = subscriptionTypeId;
        this.context = context;
        this.articleMap = articleMap;
        this.clickCallback = clickCallback;
    }

    @Override
    public void onPositiveButtonClick(NitroDialog dialog) {
        // Tracked before validation, so clicks with an empty code are counted as well.
        GamesAnalyticsManager.getInstance().trackRedeemVoucherClicked();
        TextInputLayout etVoucher = dialog.getEtVoucher();

        if (etVoucher.getEditText().getText().toString().isEmpty()) {
            etVoucher.setError(LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VoucherCoedEmpty));
            // Returning early leaves the popup open so the user can correct the code.
            return;
        }

        HashMap subscriptionData = new HashMap();
        subscriptionData.put("voucherCode", etVoucher.getEditText().getText().toString());
        subscriptionData.put("typeId", subscriptionTypeId);
        // The request always asks for the subscription to end when the voucher's duration ends and
        // marks APP as the channel.
        subscriptionData.put("endsAfterVoucherDuration", true);
        subscriptionData.put("distributionChannel", "APP");
        // Campaign details are added only when a campaign id exists. Source and name are copied
        // even if they are null.
        if (NitroApplication.getInstance().getSettingsManager().getCampaignID() != null) {
            HashMap<String, String> marketingCampaign = new HashMap<>();
            marketingCampaign.put("source", NitroApplication.getInstance().getSettingsManager().campaignSource.value());
            marketingCampaign.put("name", NitroApplication.getInstance().getSettingsManager().campaignName.value());
            subscriptionData.put("campaignId", NitroApplication.getInstance().getSettingsManager().getCampaignID());
            subscriptionData.put("marketingCampaign", marketingCampaign);
        }
        Dialog dialogLoading = DialogUtils.getLoadingDialog(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);
        dialogLoading.show();

        NitroApplication.getInstance().getUserManager().redeemVoucher(subscriptionData, (call, headers, responseBody, errorMessage, statusCode) -> {
            // The loading dialog closes before the response is inspected, so it goes away on
            // success and error alike.
            dialogLoading.dismiss();
            // The response body is expected to be a JSON object, and the cast fails otherwise.
            JsonObject response = (JsonObject) responseBody;
            // The presence of description marks an error. The description is only logged, while
            // the field shows the errorMessage passed to the callback.
            if (response.has("description")) {
                LoggerManager.warn(response.get("description").getAsString());
                etVoucher.setError(String.valueOf(errorMessage));
            } else {
                dialog.dismiss();
                // Must be stored before the popup callback runs, because
                // VoucherPurchaseIdentifierMap reads this value when consumption happens.
                SettingsManager.getInstance().purchaseIdentifier.setValue(response.get("id").getAsString());

                UserManager.ActivationPopupClickCallback activationPopupClickCallback = () -> {
                    HashMap clientConfig = NitroApplication.getInstance().getUserManager().getPopupConfigurations("voucherActivationPopup");
                    // The click URL is handled only when the voucherActivationPopup configuration
                    // provides one, and no view is passed.
                    if (clientConfig.containsKey("buttonClickUrl")) {
                        Library.handleClick(context, null, "buttonClickUrl", clientConfig);
                    }
                    // Only articles with a contentType are consumed. The voucher subscription is
                    // still refetched below in every case.
                    if (articleMap != null && articleMap.containsKey("contentType")) {
                        manager.consumeSubscription(context, articleMap, new VoucherPurchaseIdentifierMap(), clickCallback);
                    }
                    UserManager.getInstance().fetchSubscriptions(null);
                };
                GamesAnalyticsManager.getInstance().trackRedeemVoucherSuccess();
                Boolean wasShown = GamesSettingsManager.getInstance().unknownSourcesPopupWasShown.value();
                // Uses the same rule as the subscribe callbacks: the config flag must be on and
                // the guide not yet shown. Otherwise the voucher-specific activation popup
                // appears.
                Boolean showUnknownSourcesPopups = Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showUnknownSourcesPopups", "false")) && (wasShown == null || !wasShown);
                if (showUnknownSourcesPopups)
                    NitroApplication.getInstance().getUserManager().showSubscriptionActivatedGuidePopup(context, activationPopupClickCallback);
                else
                    NitroApplication.getInstance().getUserManager().showVoucherActivationPopup(context, activationPopupClickCallback);
                }
        });
    }

    @Override
    public void onNegativeButtonClick(NitroDialog dialog) {
        // Dismissing the popup marks the article's PURCHASING operation as failed, rather than
        // cancelled, before tracking the cancel.
        Library.getStateManager().failOperation(articleMap, ArticleState.PURCHASING);
        GamesAnalyticsManager.getInstance().trackRedeemVoucherCanceled();
    }
}

/*
 * Home screen. onCreate loads the home structure and shows popups based on the user's state. Once
 * the data has loaded, it handles a popup request carried in the launch intent. isDataLoad gates
 * that handling, so onResume repeats it only after the first load. The intent's "data" extra is
 * removed once handled, so each request is handled only once.
 */
package com.quaravex.gamesshop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quaravex.gamesshop.R;
import com.quaravex.gamesshop.managers.GamesSettingsManager;
import com.quaravex.gamesshop.managers.GamesUserManager;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tutorial.EnableTutorialEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * The main activity of the application.
 */
public class MainActivity extends RenderableActivity {

  public static final String PROMO_POPUP = "promoPopup";
  /**
   * Set by the load callback; until then onResume skips notification handling because the screen
   * has no data yet.
   */
  boolean isDataLoad = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initDynamicRenderer();
    showPopups();

    // The flag's default is true, so data is included unless the feature is turned off.
    boolean includeData = NitroApplication.getInstance().getSettingsManager().isFeatureEnabled("includeDataOnMainActivity", true);
    refreshWithURL(Utils.getStructureUrl("structureref", getString(R.string.structure_home_id)), includeData, data -> {
      isDataLoad = true;
      handlePushNotification();
      }
    );
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.main_title);
	}

  private void showPopups() {
    // A null stored value counts as false for each of these three flags.
    final boolean signedIn = GamesSettingsManager.getInstance().signedIn.value() != null && GamesSettingsManager.getInstance().signedIn.value();
    final boolean subscribed = GamesSettingsManager.getInstance().subscribed.value() != null && GamesSettingsManager.getInstance().subscribed.value();
    final boolean gdprPopupWasShown = GamesSettingsManager.getInstance().gdprPopupWasShown.value() != null && GamesSettingsManager.getInstance().gdprPopupWasShown.value();

    if (signedIn) {
      if (subscribed) {
        if (GamesUserManager.getInstance().hasCanceledSubscription()) {
          // Signed-in subscribers with a canceled subscription get no popups at all, not even the
          // GDPR popup below.
          return;
        }
        // Check for new version of terms and conditions
        GamesUserManager.getInstance().checkTermsAndConditionsVersion();
      }
    } else if (Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showPromoPopup", "true"))) {
      this.showPromoPopup();
    }

    // The GDPR popup shows until either button is pressed; the config value defaults to "false",
    // so it stays off unless configured.
    if (!gdprPopupWasShown && Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showGdprPopup", "false"))) {
      this.showGdprPopup();
    }
  }

  private void showPromoPopup() {
    // Posts an event with false so the tutorial is not enabled while the promo popup is up.
    EventBus.getDefault().post(new EnableTutorialEvent(false));
    GamesUserManager.getInstance().subscribeFromOverlayPopup(this, true);
  }

  private void showGdprPopup() {
    NitroApplication.getInstance().getUserManager().showPopup(this, "gdprPopup", false, NitroDialog.ButtonOrientation.HORIZONTAL,
        null, new UserManager.PopupClickCallback() {
          @Override
          public void onPositiveButtonClick(NitroDialog dialog) {
            NitroApplication.getInstance().getSettingsManager().gdprPopupWasShown.setValue(true);
          }

          @Override
          public void onNegativeButtonClick(NitroDialog dialog) {
            // Declining still marks the popup as shown. It also turns off analytics reports, crash
            // reports and the pending push notification option.
            NitroApplication.getInstance().getSettingsManager().gdprPopupWasShown.setValue(true);
            NitroApplication.getInstance().getSettingsManager().sendAnalyticsReports.setValue(false);
            NitroApplication.getInstance().getSettingsManager().sendCrashReports.setValue(false);
            NitroApplication.getInstance().getSettingsManager().storePendingPushNotificationOption(false);
          }
        });
  }

	@Override
	protected void onResume() {
		super.onResume();
		if (isDataLoad) {
      handlePushNotification();
    }
	}

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that handlePushNotification in onResume reads the new extras
    // and not the ones from the original launch.
    setIntent(intent);
  }

  private void handlePushNotification() {
    // Check if there is a data needs to be handled
    HashMap data = Utils.getExtrasData(this);
    // No extras means nothing to handle.
    if (data == null) {
      return;
    }
    // Check and Popup
    String popupKey = (String) data.get("popupKey");
    if (!TextUtils.isEmpty(popupKey)) {
      GamesUserManager.getInstance().showPopup(this, popupKey);
    }
    // Remove notification data (if any)
    getIntent().removeExtra("data");
  }

  public ArrayList<String> getStructureIds() {
    // Builds a one-element list with the home structure id.
    return new ArrayList<String>() {{
      add(Utils.getStructureId(R.string.structure_home_id));
    }};
  }

  @Override
  public boolean hasTutorialOverlay() {
    return true;
  }
}

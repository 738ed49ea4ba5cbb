/*
 * Screen shown when a network request fails. getNetworkErrorActivityIntent packs the response code
 * and error into one extra and starts the activity in a fresh task. onCreate sets translated texts
 * and reports that extra to analytics. Try again restarts at the splash screen, and exit just
 * closes this screen.
 */
package com.quaravex.gamesshop.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.quaravex.gamesshop.R;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.templates.RenderableActivity;

public class NetworkErrorActivity extends RenderableActivity {

  private static final String KEY_ERROR_MESSAGE = "errorMessage";

  public static Intent getNetworkErrorActivityIntent(Context context, Integer responseCode, Object error) {
    Intent intent = new Intent(context, NetworkErrorActivity.class);
    intent.putExtra(KEY_ERROR_MESSAGE, createErrorMessage(responseCode, error));
    // CLEAR_TASK with NEW_TASK removes every other activity in the task, so this screen becomes
    // its only entry.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  private static String createErrorMessage(Integer responseCode, Object error) {
    // Joins code and message with '|'. For example, code 503 and a Throwable with message
    // "timeout" give "503|timeout". A null code gives "null|...", and a non-Throwable error is
    // stringified.
    return /* messageCode */new StringBuilder(String.valueOf(responseCode))
        .append('|')
        /* message */.append(error instanceof Throwable ? ((Throwable) error).getMessage() : String.valueOf(error))
        .toString();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_network_error);

    TextView label = (TextView) findViewById(R.id.networkError_errorLabel);
    label.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.networkErrorActivity_message));

    Button exitButton = (Button) findViewById(R.id.networkErrorActivity_exitButton);
    exitButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.networkErrorActivity_exitButton));

    Button tryAgainButton = (Button) findViewById(R.id.networkErrorActivity_tryAgainButton);
    tryAgainButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.networkErrorActivity_tryAgainButton));

    trackErrorVisit();
  }

  private void trackErrorVisit() {
    String error = getIntent().getStringExtra(KEY_ERROR_MESSAGE);
    if (TextUtils.isEmpty(error)) {
      // Analytics always gets some text, even if the extra is missing or empty.
      error = "unknown error";
    }
    NitroApplication.getInstance().getAnalyticsManager().trackErrorVisit(error);
  }

  public void onExitClick(View view) {
    finish();
  }

  public void onTryAgainClick(View view) {
    // Goes back through the splash screen and closes this one, so the error screen does not stay
    // behind it.
    startActivity(SplashActivity.getSplashActivityIntent(this));
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means the options menu is never shown on this screen.
    return false;
  }
}

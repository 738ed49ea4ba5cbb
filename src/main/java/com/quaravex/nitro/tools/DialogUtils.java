package com.quaravex.nitro.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.UserManager;

/**
 * Builds the app's plain dialogs: alerts, loading dialogs and the dialogs that host a
 * RenderableWebView. Texts given as string ids are translated through LocalizationManager.
 */
public class DialogUtils {

    /**
     * The dialog is returned unshown. A titleRes of -1 leaves the title out; the one button
     * dismisses the dialog.
     */
    public static Dialog getAlertDialog(Context context, int titleRes, int messageRes, int buttonRes) {
        LocalizationManager localizationManager = LocalizationManager.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.NitroAlertDialog)
                .setMessage(localizationManager.getTranslatedStringById(messageRes))
                .setPositiveButton(localizationManager.getTranslatedStringById(buttonRes), null);
        if (titleRes != -1) {
            builder.setTitle(localizationManager.getTranslatedStringById(titleRes));
        }
        return builder.create();
    }

    /**
     * Shows an alert with an OK button, unless there is no context or it is a finishing activity.
     */
    public static void showAlertDialog(Context context, int titleRes, int messageRes) {
        if (canShowDialog(context)) {
            getAlertDialog(context, titleRes, messageRes, R.string.dialog_ok).show();
        }
    }

    /**
     * A spinner beside the message. The dialog is returned unshown.
     */
    public static Dialog getLoadingDialog(Context context, String message, boolean cancelable) {
        int padding = Utils.dpToPx(24);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView messageView = new TextView(context);
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(message);
        layout.addView(messageView);
        return new AlertDialog.Builder(context, R.style.NitroAlertDialog)
                .setView(layout)
                .setCancelable(cancelable)
                .create();
    }

    /**
     * Like getLoadingDialog, but already shown unless the context is a finishing activity.
     */
    public static Dialog showLoadingDialog(Context context, String message, boolean cancelable) {
        Dialog dialog = getLoadingDialog(context, message, cancelable);
        if (canShowDialog(context)) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * An empty dialog that the caller fills with a RenderableWebView.
     */
    public static Dialog createWebViewDialog(Context context) {
        return new Dialog(context, R.style.WebDialog);
    }

    public static Dialog createWebViewDialog(Context context, UserManager.LoginCallback loginCallback) {
        return createWebViewDialog(context, loginCallback, true);
    }

    /**
     * A web view dialog for login. Cancelling it, by back press or an outside touch, fails the
     * login with LoginCallback.LOGIN_CANCELED; dismissing it does not.
     */
    public static Dialog createWebViewDialog(Context context, UserManager.LoginCallback loginCallback, boolean cancelable) {
        Dialog dialog = createWebViewDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(dialogInterface -> loginCallback.onLoginFailed(UserManager.LoginCallback.LOGIN_CANCELED));
        return dialog;
    }

    /**
     * Shows the dialog over the given activity, and nothing when there is none or it is
     * finishing. With fullScreen the window fills the screen, as web view dialogs do.
     */
    public static void showDialog(Dialog dialog, Activity activity, boolean fullScreen) {
        if (dialog == null || activity == null || activity.isFinishing()) {
            return;
        }
        dialog.show();
        if (fullScreen && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private static boolean canShowDialog(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }
}

package com.quaravex.nitro.tutorial;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.templates.RenderableActivity;

/**
 * Shared NitroProduct UI related methods.
 */
class UiUtils {
    private static final String FRAGMENT_TAG_TUTORIALS_DIALOG = "tutorialDialog";
    /**
     * Tutorials stay off until setEnableTutorial(true) is called. The flag is only checked before
     * adding a dialog, so an existing dialog is still dismissed while tutorials are disabled.
     */
    private static boolean enableTutorial = false;

    public static void setEnableTutorial(boolean enabled) {
        enableTutorial = enabled;
    }

    /**
     * Gets the position of the center of {@code view}.
     *
     * @param view the view whose position is to be returned.
     *
     * @return the position of the center of the view.
     */
    public static Point getCenterPositionOfView(View view, Context context) {
        int[] viewPosition = new int[2];
        view.getLocationInWindow(viewPosition);
        int statusBarHeight = getStatusBarHeight(context);
        // The window Y is moved up by the status bar height. For example, top 300, measured height
        // 100 and status bar 60 give 300 + 50 - 60 = 290. Measured sizes are 0 before layout,
        // which yields the view's corner.
        return new Point(viewPosition[0] + view.getMeasuredWidth() / 2,
                viewPosition[1] + (view.getMeasuredHeight() / 2 - statusBarHeight));
    }

    /**
     * Gets the height of the status bar.
     *
     * @param context the current context.
     *
     * @return the height of status bar if found, 0 if not.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        if (context == null) {
            return statusBarHeight;
        }
        // The identifier is 0 when the dimen is not found, and the height then stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Shows a tutorial dialog. If there is an existing tutorial dialog, it is dismissed.
     *
     * <p>The new dialog is added only when the current activity has tutorial overlay, its scroll
     * status is 0 and tutorials are enabled.
     *
     * @param event the event containing the tutorial to be shown.
     */
    public static void showTutorialDialog(TutorialEvent event) {
        RenderableActivity activity = NitroApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }

        // This runs before the checks below, so an old dialog is removed even when no new one is
        // added.
        ensureTutorialDialogDismissed();

        TutorialDialogFragment fragment =
                TutorialDialogFragment.newInstance(event.getTutorialsToShow());
        if (activity.hasTutorialOverlay()
                && activity.getCurrentScrollViewStatus() == 0
                && enableTutorial) {
            // This still commits after the activity state was saved, but the dialog may not
            // survive a restore.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(fragment, FRAGMENT_TAG_TUTORIALS_DIALOG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Gets the current tutorial dialog.
     *
     * @return the current tutorial dialog, or {@code null} if no tutorial dialog is showing or if
     * there is no current activity.
     */
    private static TutorialDialogFragment getTutorialDialog() {
        RenderableActivity reference = NitroApplication.getCurrentActivity();
        if (reference == null) {
            return null;
        }
        return (TutorialDialogFragment) reference.getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_TUTORIALS_DIALOG);
    }

    /**
     * Makes sure the current tutorial dialog is dismissed.
     *
     * <p>This works only when there is a current activity, otherwise a call to this method has no
     * effect.
     */
    private static void ensureTutorialDialogDismissed() {
        TutorialDialogFragment dialog = getTutorialDialog();
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}

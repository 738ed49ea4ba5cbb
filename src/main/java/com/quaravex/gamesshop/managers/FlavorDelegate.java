/*
 * Supplies this app's behaviour to the shared framework through FlavorDelegation: the splash
 * video, the views shown when loading fails, an extra availability rule and the content types the
 * app counts. The splash hands control back through the given runnable once the video is prepared,
 * or on a playback error. getConfigurableFailedView starts from getDefaultFailedView, which picks
 * its layout by whether the refreshable is the game details activity, and then sets translated
 * texts and a retry button.
 */
package com.quaravex.gamesshop.managers;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravex.gamesshop.R;
import com.quaravex.gamesshop.activities.RenderableGamesDetailsActivity;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.ScalableVideoView;
import com.quaravex.nitro.interfaces.FlavorDelegation;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.templates.DynamicButton;
import com.quaravex.nitro.templates.DynamicTextView;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FlavorDelegate implements FlavorDelegation {
    /**
     * Built once in the constructor and wrapped unmodifiable, so the same read-only list with
     * "GAME" and "ONLINE_GAME" is returned on every call.
     */
    private final List<String> contentTypes;

    public FlavorDelegate() {
        List<String> list = new ArrayList<>();
        list.add("GAME");
        list.add("ONLINE_GAME");

        contentTypes = Collections.unmodifiableList(list);
    }

    @Override
    public void onSplashScreenShown(final RenderableActivity activity, final Runnable runnable) {
        final ImageView backgroundImage = activity.findViewById(R.id.splash_backgroundImage);
        final ScalableVideoView vv = activity.findViewById(R.id.splash_videoView);
        // Places the video surface above the window so it is drawn over the other splash views.
        vv.setZOrderOnTop(true);
        // Plays the raw splash resource through an android.resource URI built from the package
        // name and resource id.
        final Uri video = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.splash);

        vv.setMediaController(null);
        vv.setVideoURI(video);
        vv.requestFocus();

        // The runnable runs when the video is prepared, just before playback starts, so the app
        // carries on while the video plays; on completion the view is only hidden.
        vv.setOnPreparedListener(mp -> {
            runnable.run();
            vv.start();
        });

        vv.setOnCompletionListener(mp -> vv.setVisibility(View.GONE));

        // On error the static background image replaces the video and the runnable still runs, so
        // the splash flow never waits on a broken video. Returning true marks the error as
        // handled, so the completion listener is not called.
        vv.setOnErrorListener((mediaPlayer, what, extra) -> {
            backgroundImage.setVisibility(View.VISIBLE);
            vv.setVisibility(View.GONE);
            runnable.run();
            return true;
        });
    }

    @Override
    public View getConfigurableFailedView(Refreshable refreshable, Runnable runnable) {
        final View view = getDefaultFailedView(refreshable, runnable);
        // loadView can return null, so texts and the retry click are only set when a view was
        // built.
        if (view != null) {
            final TextView errorTextView = view.findViewById(R.id.networkError_errorLabel);
            errorTextView.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.networkErrorActivity_message));
            final Button button = view.findViewById(R.id.networkErrorActivity_tryAgainButton);
            button.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.networkErrorActivity_tryAgainButton));
            button.setOnClickListener(v -> runnable.run());
        }
        return view;
    }

    @Override
    public View getDefaultFailedView(Refreshable fragment, Runnable runnable) {
        Context context = fragment.getRefreshView().getContext();
        View networkErrorView;
        // The details activity gets a not-available message whose back button finishes that
        // activity; any other refreshable gets the generic network error layout.
        if (fragment instanceof RenderableGamesDetailsActivity) {


            networkErrorView = Utils.loadView(context, (ViewGroup) fragment.getRefreshView(), R.layout.item_not_available);
            if (networkErrorView != null) {
                final DynamicTextView textView = networkErrorView.findViewById(R.id.item_not_available_text);
                textView.setContent(context.getString(R.string.game_itemNotAvailable));

                DynamicButton backButton = networkErrorView.findViewById(R.id.back_button);
                backButton.setContent(context.getString(R.string.game_backButton));
                backButton.setOnClickListener(v -> ((Activity) fragment).finish());

            }
        } else {
            networkErrorView = Utils.loadView(context, (ViewGroup) fragment.getRefreshView(), R.layout.activity_network_error);
        }
        return networkErrorView;
    }

    @Override
    public boolean isArticleAvailable(HashMap<String, Object> article) {
        // Both the default check and the absence of a suspended subscription are required, so
        // while a subscription is suspended every article counts as unavailable.
        return FlavorDelegation.super.isArticleAvailable(article) &&
                !ArticleState.hasSuspendedSubscription();
    }


    @Override
    public List<String> getAppContingentContentTypes() {
        return contentTypes;
    }

    @Override
    public boolean isRootCheckEnabled() {
        // Root checking is switched on unconditionally for this app.
        return true;
    }
}

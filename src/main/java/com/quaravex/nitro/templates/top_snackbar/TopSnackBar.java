package com.quaravex.nitro.templates.top_snackbar;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.quaravex.nitro.tools.Utils;

/**
 * A snackbar that slides down from the top edge of its anchor view (the toolbar where there is
 * one) instead of rising from the bottom of the screen. It is built with a fluent API:
 * make(anchor).setText(..).setBackgroundColor(..).setDuration(..).setActionDrawable(..).show().
 */
public class TopSnackBar {

    private static final int ANIMATION_DURATION = 250;
    private static final int SHORT_DURATION = 1500;
    private static final int LONG_DURATION = 2750;

    private final View mAnchor;
    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final TextView mTextView;
    private final ImageView mActionView;
    private int mDuration = Snackbar.LENGTH_LONG;
    private final Runnable mDismissRunnable = this::dismiss;

    private TopSnackBar(View anchor) {
        mAnchor = anchor;
        mParent = findParent(anchor);

        int padding = Utils.dpToPx(12);
        mView = new LinearLayout(anchor.getContext());
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(padding, padding, padding, padding);
        mView.setBackgroundColor(Color.DKGRAY);
        mView.setElevation(Utils.dpToPx(6));

        mTextView = new TextView(anchor.getContext());
        mTextView.setTextColor(Color.WHITE);
        mView.addView(mTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        mActionView = new ImageView(anchor.getContext());
        mActionView.setVisibility(View.GONE);
        // The action closes the bar before its time is up.
        mActionView.setOnClickListener(v -> dismiss());
        mView.addView(mActionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static TopSnackBar make(View anchor) {
        return new TopSnackBar(anchor);
    }

    public TopSnackBar setText(CharSequence text) {
        mTextView.setText(text);
        return this;
    }

    public TopSnackBar setBackgroundColor(@ColorRes int colorRes) {
        mView.setBackgroundColor(ContextCompat.getColor(mView.getContext(), colorRes));
        return this;
    }

    /**
     * Takes the Snackbar values: LENGTH_LONG (0), LENGTH_SHORT (-1), LENGTH_INDEFINITE (-2), or a
     * time in milliseconds.
     */
    public TopSnackBar setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public TopSnackBar setActionDrawable(@DrawableRes int drawableRes) {
        mActionView.setImageResource(drawableRes);
        mActionView.setVisibility(View.VISIBLE);
        return this;
    }

    public void show() {
        // The bar is laid over the parent at the anchor's top edge.
        Rect anchorRect = new Rect();
        if (mAnchor != mParent) {
            mParent.offsetDescendantRectToMyCoords(mAnchor, anchorRect);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        layoutParams.topMargin = anchorRect.top;
        mParent.addView(mView, layoutParams);

        // Starts hidden above its place and slides down once its height is known.
        mView.setVisibility(View.INVISIBLE);
        mView.post(() -> {
            mView.setTranslationY(-mView.getHeight());
            mView.setVisibility(View.VISIBLE);
            mView.animate().translationY(0).setDuration(ANIMATION_DURATION).start();
        });

        if (mDuration != Snackbar.LENGTH_INDEFINITE) {
            int duration = mDuration == Snackbar.LENGTH_LONG ? LONG_DURATION : mDuration == Snackbar.LENGTH_SHORT ? SHORT_DURATION : mDuration;
            mView.postDelayed(mDismissRunnable, duration);
        }
    }

    public void dismiss() {
        mView.removeCallbacks(mDismissRunnable);
        // Slides back up, then leaves the parent. A second call finds no parent and does nothing.
        mView.animate().translationY(-mView.getHeight()).setDuration(ANIMATION_DURATION)
                .withEndAction(() -> {
                    if (mView.getParent() != null) {
                        ((ViewGroup) mView.getParent()).removeView(mView);
                    }
                }).start();
    }

    /**
     * The window's content frame that holds the anchor, else the outermost frame above it, which
     * is the window decor for an anchor outside the content.
     */
    private static ViewGroup findParent(View anchor) {
        ViewGroup parent = null;
        Object current = anchor;
        while (current instanceof View) {
            if (current instanceof FrameLayout) {
                parent = (FrameLayout) current;
                if (((View) current).getId() == android.R.id.content) {
                    break;
                }
            }
            current = ((View) current).getParent();
        }
        return parent != null ? parent : (ViewGroup) anchor.getRootView();
    }
}

/*
 * Shows an overlay that fades in over a given view and runs a callback once it is fully visible.
 * show picks the parent (a BlankFragment's container or the given view itself), inflates the
 * indicator from its layout, adds it transparent and fades it in. hide fades it out and can detach
 * it. Child views are bound in onFinishInflate, so the indicator is meant to come from a layout.
 */
package com.quaravex.nitro.tools;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.templates.BlankFragment;

/**
 * the class used to display a loading indicator
 */
public class LoadingIndicator extends FrameLayout {
    private ProgressBar mProgressBar;
    private TextView mTextViewTitle;

    public LoadingIndicator(Context context) {
        super(context);
        _init();
    }

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public LoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views are looked up only after inflation, so setTitle needs a layout that
        // holds these ids; built in code without one, the fields stay null.
        mTextViewTitle = findViewById(R.id.text_view_message);
        mProgressBar = findViewById(R.id.progress_bar);
        // The progress bar's styling is handed to the application's flavor delegate.
        NitroApplication.getInstance().getFlavorDelegate().stylizeLoadingIndicator(mProgressBar);
    }

    /**
     * Sets the title label
     * @param title the text to display
     */
    public void setTitle(String title) {
        mTextViewTitle.setText(title);
    }

    /**
     * Shows the loading indicator
     * @param callback the callback that runs the content after the indicator is displayed
     */
    public static LoadingIndicator show(Object container, Runnable callback) {
        ViewGroup parentView = null;
        // A BlankFragment is not itself a view, so its container view is used as the parent; any
        // other container is cast straight to ViewGroup.
        if (container instanceof BlankFragment) { // display the indicator in the container of the BlankFragment
            BlankFragment blankFragment = (BlankFragment) container;
            parentView = (ViewGroup) blankFragment.getContainer();
        } else {
            parentView = (ViewGroup) container;
        }
        // Inflating with attachToRoot false returns the indicator itself with the parent's layout
        // params, and the view is then added on its own two lines below.
        LoadingIndicator loadingIndicator = (LoadingIndicator) LayoutInflater.from(parentView.getContext()).inflate(R.layout.loading_indicator, parentView, false);
        // Alpha 0 is the start value that fadeIn animates up to 1.
        loadingIndicator.setAlpha(0.0f);
        parentView.addView(loadingIndicator);
        loadingIndicator.fadeIn(callback);
        return loadingIndicator;
    }

    public void fadeIn(Runnable callback) {
        animate()
                .alpha(1.0f)
                .withEndAction(() -> {
                            if (callback != null)
                                callback.run();
                        }
                );
    }

    public void hide(boolean remove) {
        animate()
                .alpha(0.0f)
                .withEndAction(() -> {
                            // With remove false the indicator stays attached at alpha 0, so fadeIn
                            // can show it again.
                            if (remove) {
                                ViewGroup parent = (ViewGroup) getParent();
                                parent.removeView(LoadingIndicator.this);
                            }
                        }
                )
                .start();
    }

    private void _init() {

    }
}

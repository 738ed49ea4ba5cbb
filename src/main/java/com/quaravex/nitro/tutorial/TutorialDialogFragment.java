/*
 * Steps a user through a list of tutorial pages, each a map giving an image, a centre point, a
 * text resource, a tooltip gravity and a view tag. newInstance puts the list into the arguments,
 * onCreate reads it back, onCreateDialog builds the buttons and content area, and
 * onActivityCreated shows the page at mCurrentTutorialPagePosition. Each page swaps in a new image
 * anchor at the given centre, shows a tooltip on it, updates which arrows are visible, and records
 * every element's view tag as displayed.
 */
package com.quaravex.nitro.tutorial;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.LocalizationManager;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltipUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * fragment represents the tutorial showed in the page.
 */
public class TutorialDialogFragment extends DialogFragment {

    public static final String PARAM_TUTORIAL_ELEMENTS = "tutorialElements";

    private ImageButton mPreviousButton;
    private ImageButton mCloseButton;
    private ImageButton mNextButton;
    private ArrayList<HashMap<String, Object>> mTutorialsElements;
    private RelativeLayout mTutorialContentView;
    private SimpleTooltip mTooltip;
    private View mBubbleAnchorView;
    /**
     * Index into mTutorialsElements of the page on screen; the arrow listeners change it before
     * showing the page.
     */
    private int mCurrentTutorialPagePosition = 0;

    public static TutorialDialogFragment newInstance(ArrayList<HashMap<String, Object>> elements) {
        TutorialDialogFragment f = new TutorialDialogFragment();
        Bundle arg = new Bundle();
        if (elements != null)
            arg.putSerializable(PARAM_TUTORIAL_ELEMENTS, elements);
        f.setArguments(arg);

        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Stays null when newInstance got a null list, and then every showTutorial call
            // returns at once.
            mTutorialsElements = (ArrayList<HashMap<String, Object>>) getArguments().getSerializable(PARAM_TUTORIAL_ELEMENTS);
        }
    }

    /**
     * create the Dialog that displays the tutorial with its navigation buttons.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View appLayout = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tutorials, null, false);

        mPreviousButton = (ImageButton) appLayout.findViewById(R.id.tutorial_previous_button);
        // Pre-decrement, so the new index is both stored and shown; the previous arrow is hidden
        // on page 0, so the index does not go below zero through the UI.
        mPreviousButton.setOnClickListener(v -> showTutorial(--mCurrentTutorialPagePosition));

        mCloseButton = (ImageButton) appLayout.findViewById(R.id.tutorial_close_button);
        mCloseButton.setOnClickListener(v -> closeTutorial());

        mNextButton = (ImageButton) appLayout.findViewById(R.id.tutorial_next_button);
        // Checked once, when the dialog is built: with zero or one element the next arrow gets no
        // listener at all.
        if (mTutorialsElements != null && mCurrentTutorialPagePosition + 1 < mTutorialsElements.size()) {
            mNextButton.setOnClickListener(v -> showTutorial(++mCurrentTutorialPagePosition));
        }

        mTutorialContentView = (RelativeLayout) appLayout.findViewById(R.id.tutorial_content);

        // Back is routed through closeTutorial so the open tooltip is dismissed along with the
        // dialog.
        Dialog dialog = new Dialog(getActivity(), R.style.tutorial_dialog) {
            @Override
            public void onBackPressed() {
                closeTutorial();
            }
        };

        appLayout.setFocusable(true);
        dialog.setContentView(appLayout);
        return dialog;
    }

    /**
     * show the first dialog tutorial.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so the buttons and mTutorialContentView already exist when
        // the first page is drawn.
        showTutorial(mCurrentTutorialPagePosition);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * close tutorial by dismissing tutorial dialog.
     */

    private void closeTutorial() {
        // The tooltip is dismissed on its own, before the dialog.
        if (mTooltip != null)
            mTooltip.dismiss();
        getDialog().dismiss();
    }


    private void showTutorial(int currentTutorialPagePosition) {
        if (mTutorialsElements == null) {
            return;
        }
        showTutorial(mTutorialsElements.get(currentTutorialPagePosition));
        // Tracked after the page is shown, with the same index that was displayed.
        NitroApplication.getInstance().getAnalyticsManager().trackTutorialPageShown(currentTutorialPagePosition);
    }


    /**
     * show Tutorial details for position.
     *
     * @param element current tutorial details
     */
    public void showTutorial(HashMap<String, Object> element) {
        if (mTutorialsElements == null) {
            return;
        }
        // Uses the stored index, not the element passed in, so callers must set
        // mCurrentTutorialPagePosition to match the element first.
        setUpTutorialPageIndicators(mCurrentTutorialPagePosition);

        // getBubbleAnchorView also sets mBubbleAnchorView, which the tooltip builder below reads,
        // so the anchor has to be created and added before the tooltip is built.
        mTutorialContentView.addView(getBubbleAnchorView((int) element.get("xPosition"), (int) element.get("yPosition"), (String) element.get("ImageResource")));
        // With extraParam present the translated text is used as a format string and extraParam
        // fills its placeholder; without it the text is used as is.
        String tutorialText = element.containsKey("extraParam") ? String.format(LocalizationManager.getInstance().getTranslatedStringById(
                TutorialManager.getStringResourceByName(getActivity(), (String) element.get("textResource"))), element.get("extraParam")) : LocalizationManager.getInstance().getTranslatedStringById(
                TutorialManager.getStringResourceByName(getActivity(), (String) element.get("textResource")));
        mTooltip = new SimpleTooltip.Builder(getActivity())
                .anchorView(mBubbleAnchorView)
                .text(tutorialText)
                .gravity(Integer.parseInt(String.valueOf(element.get("gravity"))))
                .textColor(ContextCompat.getColor(getActivity(), R.color.tutorial_bubbleTip_textColor))
                .backgroundColor(ContextCompat.getColor(getActivity(), R.color.tutorial_bubbleTip_background))
                .arrowColor(ContextCompat.getColor(getActivity(), R.color.tutorial_bubbleTip_background))
                .arrowWidth((int) SimpleTooltipUtils.pxFromDp(10.0F))
                .arrowHeight((int) SimpleTooltipUtils.pxFromDp(5.0F))
                .dismissOnOutsideTouch(false)
                .dismissOnInsideTouch(false)
                .maxWidth(R.dimen.tutorial_bubbleTip_maxWidth)
                .build();
        mTooltip.show();

        // Marks every element in the list as displayed, not just this page, so after the first
        // page is shown none of them counts as unseen again.
        updateTutorialDisplayStatus();
    }

    private void updateTutorialDisplayStatus() {
        if (mTutorialsElements != null && !mTutorialsElements.isEmpty()) {
            for (HashMap<String, Object> tutorialItem : mTutorialsElements) {
                TutorialManager.getInstance().saveTutorialIdIsDisplayed((String) tutorialItem.get("viewTag"));
            }
        }
    }

    public void setUpTutorialPageIndicators(int position) {
        // For three pages: position 0 shows only next, position 2 only previous, position 1 both;
        // a single page shows neither arrow.
        if (mTutorialsElements.size() > 1 && position < mTutorialsElements.size()) {
            if (position == 0 )
                showTutorialButtonsIndicators(false, true);
            else if (position == mTutorialsElements.size() - 1)
                    showTutorialButtonsIndicators(true, false);
            else
                showTutorialButtonsIndicators(true, true);
        } else
            showTutorialButtonsIndicators(false, false);
    }

    private void showTutorialButtonsIndicators(boolean showPreviousButton, boolean showNextButton) {
        // The close button is shown on every page; both arrows are hidden first and then re-shown
        // as asked.
        mCloseButton.setVisibility(View.VISIBLE);
        mPreviousButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);
        if (showPreviousButton)
            mPreviousButton.setVisibility(View.VISIBLE);
        if (showNextButton)
            mNextButton.setVisibility(View.VISIBLE);
    }

    /**
     * return tutorial bubble anchor view, to display a bubble view with a text on.
     *
     * @param xPosition   position in X
     * @param yPosition   position in Y
     * @param resourceTag ImageViewResource tag
     * @return View configured bubble Tooltip anchor view (Like Tooltip)
     */
    public View getBubbleAnchorView(int xPosition, int yPosition, String resourceTag) {

        Drawable resourceImg = ContextCompat.getDrawable(getActivity(), TutorialManager.getDrawableResourceIdByStringName(
                getActivity(), resourceTag));
        // The old anchor and its tooltip are removed before the new one is built, so pages never
        // stack on top of each other.
        if (mBubbleAnchorView != null) {
            //remove the previous anchor view and its tooltip to avoid overlapping views.
            mTutorialContentView.removeView(mBubbleAnchorView);
            if (mTooltip != null)
                mTooltip.dismiss();
        }
        ImageView anchorView = new ImageView(getActivity());
        anchorView.setImageDrawable(resourceImg);
        anchorView.setBackgroundColor(Color.TRANSPARENT);
        anchorView.setAdjustViewBounds(true);
        anchorView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Offsets by half the drawable's size so its centre lands on the given point: x 300 with
        // an 80-pixel-wide image gives a start margin of 260.
        params.setMarginStart(xPosition - resourceImg.getIntrinsicWidth() / 2);
        params.topMargin = yPosition - resourceImg.getIntrinsicHeight() / 2;
        anchorView.setLayoutParams(params);
        mBubbleAnchorView = anchorView;
        return anchorView;
    }


}

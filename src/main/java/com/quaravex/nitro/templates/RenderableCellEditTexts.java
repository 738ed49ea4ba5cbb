/*
 * Shows a form cell with two text inputs, a link and a positive button, filled from a key-to-value
 * map. setData fills the child views and wires clicks, keyboard actions and focus handling. Button
 * and link clicks and the keyboard's submit action share one path: it copies the trimmed input
 * texts back into the same map and passes the click URI's host to Library.handleClick. A
 * time-stamped weak reference, shared by the focus listeners of every direct child, returns focus
 * to a field that loses it right after gaining it. When there is a visible input, the cell asks
 * for focus and the soft keyboard after a short delay.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RenderableCellEditTexts extends RenderableCellConstraintLayout {
    // data keys
    public static final String POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    public static final String TOP_EDIT_TEXT = "topEditText";
    public static final String TOP_TEXT = "topText";
    public static final String BOTTOM_EDIT_TEXT = "bottomEditText";
    public static final String BOTTOM_TEXT = "bottomText";
    public static final String LINK_TEXT = "linkText";
    public static final String POSITIVE_BUTTON_CLICK_URL = "positiveButtonClickUrl";
    public static final String LINK_BUTTON_CLICK_URL = "linkButtonClickUrl";
    // time in ms within which focus changes are treated as duplicates
    private final static int FOCUS_THRESHOLD = 300;
    private DynamicButton mPositiveButton;
    private DynamicEditText mTopEditText, mBottomEditText;
    private DynamicTextView mLinkTextView;
    /**
     * Time of the last focus gain that was recorded. It starts at 0, so the first gain is always
     * more than FOCUS_THRESHOLD after it and is always recorded.
     */
    private long mFocusTime = 0L;
    /**
     * The child whose focus gain was recorded last. It is weak, so the listeners never keep a
     * removed child alive.
     */
    private WeakReference<View> mFocusTargetRef = null;

    public RenderableCellEditTexts(Context context) {
        super(context);
        _init();
    }

    public RenderableCellEditTexts(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellEditTexts(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The views are looked up after inflation, so setData must not run before the layout has
        // been inflated.
        mTopEditText = (DynamicEditText) findViewById(R.id.topEditText);
        mBottomEditText = (DynamicEditText) findViewById(R.id.bottomEditText);
        mLinkTextView = (DynamicTextView) findViewById(R.id.linkTextView);
        mPositiveButton = (DynamicButton) findViewById(R.id.button_positive);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        super.setData(data);

        // A key that is missing leaves the view's earlier content in place, so a reused cell keeps
        // its old values for that key.
        setDynamicViewContent(data, POSITIVE_BUTTON_TITLE, mPositiveButton);
        setDynamicViewContent(data, LINK_TEXT, mLinkTextView);
        setDynamicViewContent(data, TOP_EDIT_TEXT, mTopEditText);
        setDynamicViewContent(data, BOTTOM_EDIT_TEXT, mBottomEditText);
        setClickAction(data, POSITIVE_BUTTON_CLICK_URL, mPositiveButton);
        setClickAction(data, LINK_BUTTON_CLICK_URL, mLinkTextView);

        // Search, Done or an Enter key-down submits the form as the positive button would. The
        // event is consumed even when no positive click URL is set. Unlike setClickAction, this
        // path does not require the "action" scheme.
        mBottomEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null &&
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                Uri clickUrl = getUri(data, POSITIVE_BUTTON_CLICK_URL);
                if (clickUrl != null) {
                    handleOnClickListener(data, mPositiveButton, clickUrl);
                }
                return true;
            }
            return false;
        });


        // a focus gain right after another one moves the focus back to the first target
        View toRequestFocus = null;
        for (int i = 0; i < this.getChildCount(); i++) {
            // Runs for every direct child, not only the inputs. Calling setData again replaces the
            // listener. Example: the top field gains focus at t=1000 and is recorded; at t=1150 it
            // loses focus (delta 150 ≤ 300, same view), so a requestFocus is posted and focus goes
            // back to it. A gain on another child at t=1150 matches neither branch.
            this.getChildAt(i).setOnFocusChangeListener((v, hasFocus) -> {
                long currentTime = System.currentTimeMillis();
                long focusTimeDelta = currentTime - mFocusTime;

                if (hasFocus && focusTimeDelta > FOCUS_THRESHOLD) {
                    mFocusTime = currentTime;
                    mFocusTargetRef = new WeakReference<>(v);
                } else if (focusTimeDelta <= FOCUS_THRESHOLD
                        && v == mFocusTargetRef.get()
                        && mFocusTargetRef != null) {
                    mFocusTargetRef.get().post(
                            () -> mFocusTargetRef.get().requestFocus()
                    );
                }
            });

            // Picks the first visible direct child that is a DynamicEditText, in child order.
            if (this.getChildAt(i).getVisibility() == View.VISIBLE &&
                    this.getChildAt(i) instanceof DynamicEditText &&
                    toRequestFocus == null) {
                toRequestFocus = this.getChildAt(i);
            }
        }

        // request focus and show the keyboard after a short delay
        if (toRequestFocus != null) {
            toRequestFocus.postDelayed(
                    () -> {
                        // The cell itself requests focus, not the chosen input. The input is only
                        // used to post the delayed call.
                        this.requestFocus();
                        InputMethodManager imm = (InputMethodManager) this.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    }, FOCUS_THRESHOLD);
        }
    }

    /**
     * A key that is present with a null value still calls setContent, with null.
     */
    private void setDynamicViewContent(HashMap<String, Object> data, String key, DynamicView view) {
        if (data.containsKey(key)) {
            Object obj = data.get(key);
            view.setContent(obj);
        }
    }

    private void setClickAction(HashMap<String, Object> data, String key, View view) {
        Uri clickUrl = getUri(data, key);
        if (clickUrl == null)
            return;

        // Only URIs with the "action" scheme get a click listener. Any other scheme leaves the
        // view without a listener set here.
        if ("action".equals(clickUrl.getScheme())) {
            view.setOnClickListener(v -> handleOnClickListener(data, view, clickUrl));
        }
    }

    private Uri getUri(HashMap<String, Object> data, String key) {
        if (data.containsKey(key)) {
            // String.valueOf turns a null value into the text "null" before parsing, so a present
            // key always gives a non-null Uri.
            return Uri.parse(String.valueOf(data.get(key)));
        }
        return null;
    }

    private void handleOnClickListener(HashMap<String, Object> data, View view, Uri clickUrl) {
        if (mTopEditText.getText() != null) {
            data.put(TOP_TEXT, mTopEditText.getText().toString().trim());
        }
        if (mBottomEditText.getText() != null) {
            data.put(BOTTOM_TEXT, mBottomEditText.getText().toString().trim());
        }
        Library.handleClick(this.getContext(), clickUrl.getHost(), view, data);

    }

    /**
     * Called from every constructor. It has no body, so all view setup happens in onFinishInflate
     * and setData.
     */
    private void _init() {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After clear(), the focus listeners compare each view with null, so no refocus is posted
        // until a new gain is recorded.
        if (mFocusTargetRef != null) {
            mFocusTargetRef.clear();
        }

    }
}

/*
 * Builds and runs a configurable alert dialog whose title, image, header, message, body and
 * footers are filled from strings and maps, with HTML sections shown in WebViews that call back
 * into it through a JavaScript bridge. setView must run first: it finds the sections in the
 * supplied layout, and most setters do nothing or fail while those fields are unset. Button
 * clicks, web view clicks, cancel and dismiss are all reported to a single NitroDialogDelegate,
 * along with footer actions collected from the shared footer maps. While the dialog is started it
 * is registered on the event bus, so list button events and action result events can cancel or
 * dismiss it, or refresh footer warnings. An optional ActionCallback receives true on a successful
 * action and false on cancel or dismiss.
 */
package com.quaravex.nitro;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.material.textfield.TextInputLayout;
import com.quaravex.nitro.event.DialogListButtonClickedEvent;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.templates.DynamicImageView;
import com.quaravex.nitro.templates.DynamicSwitch;
import com.quaravex.nitro.templates.DynamicViewContainer;
import com.quaravex.nitro.templates.RenderableRecyclerView;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NitroDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    // dialog footer key constants
    public static final String FOOTER_PROPERTY = "settingKey";
    public static final String FOOTER_TEXT = "text";
    public static final String FOOTER_CONTENT_TYPE = "type";
    private static final String FOOTER_CLICK_URL = "clickUrl";
    public static final String FOOTER_PACKAGE_NAME = "packageName";
    private static final String FOOTER_SHOW_CHECKBOX = "showCheckbox";
    private static final String FOOTER_SHOW_TOGGLE_SWITCH = "showToggleSwitch";
    public static final String FOOTER_IS_CHECKED = "isChecked";
    private static final String FOOTER_WARNING = "warning";
    public static final String FOOTER_SHOW_WARNING = "showWarning";

    // dialog button enumeration for webview clicks
    public static final int BUTTON_LINK = -100;
    public static final int BUTTON_UNKNOWN = -101;

    private static final String HORIZONTAL_ORIENTATION = "horizontal";

    private TextView mTextViewTitle;
    private DynamicImageView mImageViewTitleIcon;
    private DialogWebView mWebViewHeader;
    private DialogWebView mWebViewMessage;
    private DialogWebView mBodyWebView;

    private LinearLayout mHeaderSection;
    private LinearLayout mMessageSection;
    private LinearLayout mButtonSection;

    private View mDialogContainerView;

    private SimpleDraweeView mImageView;
    /**
     * Image sizes in pixels, already converted from dp by setImageHeight and setImageWidth; 0
     * means unset, so the sizes reported by the loaded image are used instead.
     */
    private int mImageHeight;
    private int mImageWidth;

    /**
     * Set only by onClick(View). It starts at 0, which matches no DialogInterface button, so
     * onDismiss reports a negative click only after the negative layout button was pressed.
     */
    private int buttonClicked;
    private boolean isVoucher = false;

    private NitroDialogDelegate mDelegate;
    /**
     * Each element is a HashMap<String, Object> that the adapter, the checked-change listeners,
     * handleClick and the event handlers all read and write directly, so a checkbox change is
     * visible at the next click.
     */
    private List<Object> mFooters;
    private AppCompatButton mButtonPositive;
    private AppCompatButton mButtonNegative;
    private AppCompatButton mButtonNeutral;
    private TextInputLayout etVoucher;
    private RecyclerView mFootersList;
    private FooterRecyclerViewAdapter mFootersAdapter;
    private DialogWebView mWebViewDialogFooter;
    /**
     * Gate for the JavaScript bridge: onWebViewClick clears it, and it is set again one second
     * after the delegate calls back, so web view clicks are ignored while an earlier one is being
     * handled.
     */
    private boolean mPerformClick = true;
    private Object mData = null;
    private ButtonOrientation mButtonOrientation = ButtonOrientation.HORIZONTAL;
    private Library.ActionCallback mActionCallback;
    /**
     * The root of the layout passed to setView; setData searches it by tag, so setData needs
     * setView to have run first.
     */
    private ViewGroup mView = null;
    /**
     * Compared with an event's popup key in onListButtonClickedEvent to decide whether a DISMISS
     * event targets this dialog.
     */
    private String mPopupKey;
    /**
     * When true, setImageURL rewrites the URL with the configured pixel width and height before
     * loading it.
     */
    private boolean mShouldChangeImageSizeInUrl;

    /**
     * Every constructor registers the dialog as its own show listener, so onShow can rewire the
     * positive button and apply the bold font.
     */
    public NitroDialog(Context context) {
        super(context, R.style.NitroAlertDialog);
        this.setOnShowListener(this);
    }

    public NitroDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.setOnShowListener(this);
    }

    public NitroDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.setOnShowListener(this);
    }

    /**
     * Uses the platform full-screen theme without a title bar when fullscreen is true, otherwise
     * the dialog's own theme.
     */
    public NitroDialog(Context context, boolean fullscreen) {
        super(context, fullscreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : R.style.NitroAlertDialog);
        this.setOnShowListener(this);
    }

    @Override
    protected void onStart() {
        // Event bus subscriptions live only between onStart and onStop, so events posted while the
        // dialog is stopped are not delivered to it.
        super.onStart();
        Utils.registerForEventBus(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.unRegisterForEventBus(this);
    }

    public void setDialogDelegate(NitroDialogDelegate delegate) {
        mDelegate = delegate;
    }

    public NitroDialogDelegate getDialogDelegate() {
        return mDelegate;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        handleClick(which);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Putting a View.OnClickListener straight on the positive button replaces AlertDialog's
        // own handler, which dismisses the dialog after each click; routing it through onClick
        // instead keeps the dialog open when handleClick holds back a positive click because of an
        // unchecked footer.
        Button positiveBtn = getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveBtn != null) {
            positiveBtn.setOnClickListener((view) -> onClick(this, DialogInterface.BUTTON_POSITIVE));
        }

        // The bold font path is read from a string resource and loaded from the application's
        // assets for all three buttons.
        if (getContext().getResources().getBoolean(R.bool.bold_typeface_for_popup_buttons_text)) {
            getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.createFromAsset(NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)));
            getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(Typeface.createFromAsset(NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)));
            getButton(DialogInterface.BUTTON_NEUTRAL).setTypeface(Typeface.createFromAsset(NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)));
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling is reported to the delegate as a negative click with no data and no callback,
        // and the action callback is told the action did not finish.
        NitroDialogDelegate delegate = getDialogDelegate();
        if (delegate != null) {
            delegate.onClick(this, DialogInterface.BUTTON_NEGATIVE, null, null);
        }
        if (mActionCallback != null) {
            mActionCallback.onActionFinished(false);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        NitroDialogDelegate delegate = getDialogDelegate();
        // Reports a negative click only when the negative layout button was the last one clicked
        // through onClick(View); dismissing after any other button only reaches the action
        // callback.
        if (delegate != null && buttonClicked == DialogInterface.BUTTON_NEGATIVE) {
            delegate.onClick(this, DialogInterface.BUTTON_NEGATIVE, null, null);
        }
        if (mActionCallback != null) {
            mActionCallback.onActionFinished(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Layout buttons routed here must carry their DialogInterface code as a numeric string
        // tag, such as "-2" for negative; a missing or non-numeric tag throws on parsing.
        buttonClicked = Integer.valueOf((String) view.getTag());
        handleClick(buttonClicked);
    }

    public void onWebViewClick(String buttonType, String clickUrl) {
        NitroDialogDelegate delegate = getDialogDelegate();
        if (delegate != null) {
            // Maps the button name sent from JavaScript to a code, for example "button_negative"
            // to -2 and "link" to BUTTON_LINK (-100); a name not in the map becomes -5.
            HashMap<String, Integer> buttonTypeMap = new HashMap<>();
            buttonTypeMap.put("button_positive", DialogInterface.BUTTON_POSITIVE);
            buttonTypeMap.put("button_negative", DialogInterface.BUTTON_NEGATIVE);
            buttonTypeMap.put("button_neutral", DialogInterface.BUTTON_NEUTRAL);
            buttonTypeMap.put("link", BUTTON_LINK);
            buttonTypeMap.put("unknown", BUTTON_UNKNOWN);
            int type = buttonTypeMap.containsKey(buttonType) ? buttonTypeMap.get(buttonType) : -5;
            // Web view clicks stay blocked until the delegate invokes the supplied callback; even
            // then they come back only after a further one-second delay on a new Handler.
            mPerformClick = false;
            delegate.onClick(this, type, clickUrl, () -> new Handler().postDelayed(() -> {
                mPerformClick = true;
            }, 1000));
        }
    }

    public void setButtonOrientation(ButtonOrientation buttonOrientation) {
        this.mButtonOrientation = buttonOrientation;
    }

    public ButtonOrientation getButtonOrientation() {
        return mButtonOrientation;
    }

    @Override
    public void setView(View view) {
        // The superclass gets the view first; then each section is looked up by id, and any id
        // missing from the layout leaves that field null.
        super.setView(view);

        mView = (ViewGroup) view;

        // Title
        mDialogContainerView = view.findViewById(R.id.dialog_container);
        mTextViewTitle = view.findViewById(R.id.text_view_title);
        mImageViewTitleIcon = view.findViewById(R.id.title_icon_image_view);

        // Head
        mHeaderSection = view.findViewById(R.id.header_section);
        mWebViewHeader = view.findViewById(R.id.web_view_header);

        // Image
        mImageView = view.findViewById(R.id.image_view);

        // Message
        mMessageSection = view.findViewById(R.id.message_section);
        mWebViewMessage = view.findViewById(R.id.web_view_message);
        mBodyWebView = view.findViewById(R.id.web_view_body);

        // Footers
        mWebViewDialogFooter = view.findViewById(R.id.web_view_dialog_footer);
        mFootersList = view.findViewById(R.id.footer_section);

        // Buttons
        mButtonSection = view.findViewById(R.id.button_section);
        mButtonPositive = view.findViewById(R.id.button_positive);
        mButtonNegative = view.findViewById(R.id.button_negative);
        mButtonNeutral = view.findViewById(R.id.button_neutral);

        // Voucher Edit text
        this.etVoucher = view.findViewById(R.id.etVoucher);
        // Clearing the error when focus changes removes an earlier validation message as soon as
        // the user enters or leaves the voucher field.
        if(etVoucher!=null){
            etVoucher.getEditText().setOnFocusChangeListener((v, hasFocus) -> etVoucher.setError(null));
        }


        // Enable JavaScript in WebViews
        enableJavaScript(mWebViewHeader);
        enableJavaScript(mBodyWebView);
        enableJavaScript(mWebViewMessage);
        enableJavaScript(mWebViewDialogFooter);

        // Dialog footer
        if (mWebViewDialogFooter != null) {
            // The footer web view takes no scrolling or focus and draws on a software layer, the
            // same setup FooterCellHolder gives each footer row.
            mWebViewDialogFooter.setScrollContainer(false);
            mWebViewDialogFooter.setVerticalScrollBarEnabled(false);
            mWebViewDialogFooter.setHorizontalScrollBarEnabled(false);
            mWebViewDialogFooter.setFocusable(false);
            mWebViewDialogFooter.setFocusableInTouchMode(false);

            mWebViewDialogFooter.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Footers list
        if (mFootersList != null) {
            // The footer list stays hidden until setFooters is given a non-empty list.
            mFootersList.setVisibility(View.GONE);
        }
    }

    private void enableJavaScript(@Nullable WebView webView) {

        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            // Page scripts reach the bridge as the JavaScript object "mDelegate" and call
            // mDelegate.onAnyClick(buttonType, clickUrl).
            webView.addJavascriptInterface(new DialogJsBridge(this), "mDelegate");
        }
    }


    /**
     * Handles clicks from page scripts: every click is passed to onWebViewClick with its button
     * name and URL, unless mPerformClick has been cleared by an earlier click.
     */
    private class DialogJsBridge {

        NitroDialog mDelegate = null;

        public DialogJsBridge(NitroDialog delegate) {
            mDelegate = delegate;
        }

        @JavascriptInterface
        public void onAnyClick(String buttonType, String clickUrl) {
            // Reads the outer dialog's mPerformClick, so one flag governs clicks from all of the
            // dialog's web views, footer rows included.
            if (mPerformClick) {
                mDelegate.onWebViewClick(buttonType, clickUrl);
            }
        }
    }

    public void setPopupKey(String popupKey) {
        mPopupKey = popupKey;
    }

    @Override
    public void setTitle(CharSequence text) {
        if (mTextViewTitle != null) {
            // An empty or null title hides the title view rather than leaving an empty row.
            mTextViewTitle.setVisibility(Utils.getVisibilityValue(!TextUtils.isEmpty(text)));
            mTextViewTitle.setText(text);
            // The bold title font is opt-in through the client config key
            // "popupsTitleBoldTypeface", which defaults to "false".
            String shouldUseBoldTypeface = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("popupsTitleBoldTypeface", "false");
            if (Utils.isTrue(shouldUseBoldTypeface)) {
                mTextViewTitle.setTypeface(Typeface.createFromAsset(NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)));
            }
        }
    }

    public void setTitleSize(String textSize) {
        if (mTextViewTitle == null || textSize == null) {
            return;
        }
        // The string is read as whole scaled pixels, so "18" gives 18sp; a non-numeric value
        // throws NumberFormatException.
        mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,Integer.parseInt(textSize));
    }

    public void setTitleGravity(String gravity) {
        if (gravity == null) {
            return;
        }
        // The match ignores case, so "center" and "CENTER" both give Gravity.CENTER; any other
        // value only logs an error and leaves the gravity unchanged.
        switch (gravity.toUpperCase()) {
            case "CENTER":
                mTextViewTitle.setGravity(Gravity.CENTER);
                break;
            case "CENTER_VERTICAL":
                mTextViewTitle.setGravity(Gravity.CENTER_VERTICAL);
                break;
            case "CENTER_HORIZONTAL":
                mTextViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            default:
                LoggerManager.error(gravity + "is unsupported nitro dialog title gravity value");
        }
    }

    public void setBodyHTML(String html) {
        if (mBodyWebView == null || html == null) {
            return;
        }
        mBodyWebView.setVisibility(View.VISIBLE);
        // The body appears only when HTML is given; with no base URL, the HTML is loaded as UTF-8
        // text/html.
        String mimeType = "text/html; charset=" + "UTF-8".toLowerCase();
        mBodyWebView.loadDataWithBaseURL(null, html, mimeType, "UTF-8", null);
    }

    public void setTitleIcon(String template) {
        if(mImageViewTitleIcon != null) {
            mImageViewTitleIcon.setContent(template);
        }
    }

    public void setContentBackground(String drawable) {
        if (mDialogContainerView == null || drawable == null) {
            return;
        }
        // The string is a drawable resource name that Utils resolves to a resource id.
        mDialogContainerView.setBackgroundResource(Utils.getDrawableResByName(drawable));
    }

    public void setBackground(String color) {
        if (mDialogContainerView == null || color == null) {
            return;
        }
        // A value starting with "#" is parsed as a color such as "#FF336699"; anything else is
        // treated as a drawable name, and the window's own background is cleared to transparent so
        // only that drawable shows behind the content.
        if (color.startsWith("#")) {
            mDialogContainerView.setBackgroundColor(Color.parseColor(color));
        } else {
            mDialogContainerView.setBackgroundResource(Utils.getDrawableResByName(color));
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setPositiveButtonBackground(String drawable) {
        if (mButtonPositive == null || TextUtils.isEmpty(drawable)) {
            return;
        }
        mButtonPositive.setBackgroundResource(Utils.getDrawableResByName(drawable));
    }

    public void setPaddingLeft(String padding) {
        if (mDialogContainerView == null || padding == null) {
            return;
        }
        // Each padding setter parses its string as an integer and passes it to Utils unchanged; a
        // non-numeric value throws NumberFormatException.
        Utils.setPaddingStart(mDialogContainerView, Integer.parseInt(padding));
    }

    public void setPaddingRight(String padding) {
        if (mDialogContainerView == null || padding == null) {
            return;
        }
        Utils.setPaddingEnd(mDialogContainerView, Integer.parseInt(padding));
    }

    public void setPaddingTop(String padding) {
        if (mDialogContainerView == null || padding == null) {
            return;
        }
        Utils.setPaddingTop(mDialogContainerView, Integer.parseInt(padding));
    }

    public void setPaddingBottom(String padding) {
        if (mDialogContainerView == null || padding == null) {
            return;
        }
        Utils.setPaddingBottom(mDialogContainerView, Integer.parseInt(padding));
    }

    /**
     * Resizes the image view for both intermediate and final images, so the layout fits the first
     * image shown and again once the final one is set.
     */
    private ControllerListener mControllerListener = new BaseControllerListener() {

        @Override
        public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
            updateImageViewSize((ImageInfo) imageInfo);
        }

        @Override
        public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
            updateImageViewSize((ImageInfo) imageInfo);
        }
    };

    private void updateImageViewSize(@Nullable ImageInfo imageInfo) {
        if (imageInfo != null) {
            // Height starts as the configured pixel height or the image's own height through
            // dpToPx, then is scaled by the view's current width over the reference width. For
            // example, with heights of 300 px from dpToPx, a reference width of 600 px and a view
            // 900 px wide, the height becomes 300 * 900 / 600 = 450; the compound assignment
            // truncates the result to an int, and a view not yet laid out (width 0) gives height
            // 0.
            mImageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (mImageHeight > 0) {
                mImageView.getLayoutParams().height = mImageHeight;
            } else {
                mImageView.getLayoutParams().height = Utils.dpToPx(imageInfo.getHeight());
            }

            if (mImageWidth > 0) {
                mImageView.getLayoutParams().height *= (float) mImageView.getWidth() / mImageWidth;
            } else {
                mImageView.getLayoutParams().height *= (float) mImageView.getWidth() / Utils.dpToPx(imageInfo.getWidth());
            }

            // The aspect ratio always comes from the decoded image's own dimensions, e.g. 2.0 for
            // a 300 by 150 image, whatever the configured sizes are.
            mImageView.setAspectRatio((float) imageInfo.getWidth() / (float) imageInfo.getHeight());
        }
    }

    public void setIsVoucher(boolean isVoucher) {
        // With no voucher field in the layout the flag is not stored either, so isVoucher stays
        // false.
        if(etVoucher == null){
            return;
        }
        etVoucher.setVisibility(Utils.getVisibilityValue(isVoucher));
        this.isVoucher = isVoucher;
    }

    public void setVoucherTextInputHint(String hint) {
        if(hint == null){
            return;
        }
        // Needs a layout with the voucher field; unlike setIsVoucher, this method does not check
        // for null.
        etVoucher.setHint(hint);
    }

    public void setImageScaleType(String scaleType) {
        GenericDraweeHierarchy hierarchy = mImageView.getHierarchy();
        if (hierarchy != null && !TextUtils.isEmpty(scaleType)) {
            // The name is upper-cased and looked up as a static field of ScalingUtils.ScaleType,
            // so "center_crop" selects CENTER_CROP; a name that yields null leaves the current
            // scale type in place.
            ScalingUtils.ScaleType type = (ScalingUtils.ScaleType) Utils.getClassStaticFieldValue(ScalingUtils.ScaleType.class, scaleType.toUpperCase(Locale.ROOT));
            if (type == null) {
                return;
            }

            hierarchy.setActualImageScaleType(type);
        }
    }

    public void setImageWidth(String imageWidth) {
        // Only integer strings are taken; the value is stored in pixels through dpToPx, and
        // anything else keeps the previous value. Set these before setImageURL so they reach both
        // the URL template and the resizing.
        if (Utils.isInteger(imageWidth)) {
            mImageWidth = Utils.dpToPx(Integer.parseInt(imageWidth));
        }
    }

    public void setImageHeight(String imageHeight) {
        if (Utils.isInteger(imageHeight)) {
            mImageHeight = Utils.dpToPx(Integer.parseInt(imageHeight));
        }
    }

    public void setShouldChangeImageSizeInUrl(boolean shouldChangeImageSizeInUrl) {
        mShouldChangeImageSizeInUrl = shouldChangeImageSizeInUrl;
    }

    public void setImageURL(String url) {
        if (mImageView == null || TextUtils.isEmpty(url)) {
            return;
        }

        if (mShouldChangeImageSizeInUrl) {
            // The rewrite uses the pixel sizes as they stand at this moment, which may be 0 if no
            // size was set.
            url = Utils.generateImageUrlFromTemplate(url, mImageWidth, mImageHeight);
        }
        LoggerManager.debug("imageURL "+url);
        mImageView.setVisibility(View.VISIBLE);
        // Passing the old controller lets Fresco reuse it, and the listener resizes the view when
        // each image arrives.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(url));
        AbstractDraweeController controller = controllerBuilder.setControllerListener(mControllerListener).setOldController(mImageView.getController()).build();
        mImageView.setController(controller);
    }

    public void setImageAlias(String alias) {
        // The alias is resolved through the settings manager, and the size template is always
        // applied here; if mShouldChangeImageSizeInUrl is true, setImageURL applies it a second
        // time.
        String imageUrl = NitroApplication.getInstance().getSettingsManager().getImageByAlias(alias);
        imageUrl = Utils.generateImageUrlFromTemplate(imageUrl, mImageWidth, mImageHeight);
        setImageURL(imageUrl);
    }

    public void setMessage(String html) {
        // Unlike the header and body, the message view's visibility is not changed here, and null
        // HTML is still passed to the load call.
        if (mWebViewMessage != null) {
            String mimeType = "text/html; charset=" + "UTF-8".toLowerCase();
            mWebViewMessage.loadDataWithBaseURL(null, html, mimeType, "UTF-8", null);
        }
    }

    public void setHeader(String html) {
        // An empty header leaves the header section with whatever visibility the layout gave it.
        if (mHeaderSection == null || TextUtils.isEmpty(html)) {
            return;
        }

        mHeaderSection.setVisibility(View.VISIBLE);
        String mimeType = "text/html; charset=" + "UTF-8".toLowerCase();
        mWebViewHeader.loadDataWithBaseURL(null, html, mimeType, "UTF-8", null);
    }

    public void setFooters(List<Object> footers) {
        if (mFootersList == null) {
            return;
        }

        // A non-empty list gets a fresh adapter and a vertical layout manager with nested
        // scrolling turned off, so the rows scroll with the dialog rather than on their own.
        if (footers != null && !footers.isEmpty()) {
            mFooters = footers;
            mFootersList.setVisibility(View.VISIBLE);
            mFootersAdapter = new FooterRecyclerViewAdapter();
            mFootersList.setAdapter(mFootersAdapter);
            mFootersList.setLayoutManager(new LinearLayoutManager(this.getContext()));
            mFootersList.setNestedScrollingEnabled(false);
        } else {
            mFootersList.setVisibility(View.GONE);
            mFootersList.setAdapter(null);
        }
    }

    public void setDialogFooter(String html) {
        if (mWebViewDialogFooter != null) {
            // The footer web view is shown for any non-null HTML, including an empty string, and
            // hidden for null.
            mWebViewDialogFooter.setVisibility(Utils.getVisibilityValue(html != null));
            String mimeType = "text/html; charset=" + "UTF-8".toLowerCase();
            mWebViewDialogFooter.loadDataWithBaseURL(null, html, mimeType, "UTF-8", null);
        }
    }

    /**
     * Binds each footer map to a row with an HTML web view, an optional checkbox or toggle, and a
     * warning icon and text.
     */
    private class FooterRecyclerViewAdapter extends RecyclerView.Adapter<FooterCellHolder> {

        @Override
        @NonNull
        public FooterCellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_footer_item, parent, false);
            return new FooterCellHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FooterCellHolder holder, int position) {
            // Footer entries are cast to HashMap<String, Object>; any other element type throws
            // ClassCastException here.
            HashMap<String, Object> footerItemData = (HashMap<String, Object>) mFooters.get(position);

            // handle checkbox
            if (Utils.isTrue(String.valueOf(footerItemData.get(FOOTER_SHOW_CHECKBOX)))) {
                holder.mFooterCheckbox.setVisibility(View.VISIBLE);
                boolean isChecked = Utils.isTrue(footerItemData.get(FOOTER_IS_CHECKED));
                // The listener is removed before setChecked so that restoring the state on a
                // recycled row does not fire the previous item's listener and write into that
                // item's map.
                holder.mFooterCheckbox.setOnCheckedChangeListener(null);
                holder.mFooterCheckbox.setChecked(isChecked);
                holder.mFooterCheckbox.setOnCheckedChangeListener(getCheckedChangeListener(holder, footerItemData));
            } else {
                holder.mFooterCheckbox.setVisibility(View.GONE);
            }

            // handle toggle switch
            if (Utils.isTrue(String.valueOf(footerItemData.get(FOOTER_SHOW_TOGGLE_SWITCH)))) {
                holder.mFooterSwitch.setVisibility(View.VISIBLE);
                boolean isChecked = Utils.isTrue(footerItemData.get(FOOTER_IS_CHECKED));
                holder.mFooterSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
                holder.mFooterSwitch.setChecked(isChecked);
                holder.mFooterSwitch.setOnCheckedChangeListener(getCheckedChangeListener(holder, footerItemData));
            }
            else {
                holder.mFooterSwitch.setVisibility(View.GONE);
            }

            // web view
            String mimeType = "text/html; charset=" + "UTF-8".toLowerCase();
            holder.mWebViewFooter.loadDataWithBaseURL(null, (String) footerItemData.get(FOOTER_TEXT), mimeType, "UTF-8", null);
            // Both warning views follow the item's showWarning value, which the checked-change
            // listener, handleClick and onCanExecuteActionEvent update.
            holder.mWarningTextView.setText(Utils.getLocalizedString(footerItemData.get(FOOTER_WARNING)));
            holder.mWarningImageView.setVisibility(Utils.getVisibilityValue(Utils.isTrue(footerItemData.get(FOOTER_SHOW_WARNING))));
            holder.mWarningTextView.setVisibility(Utils.getVisibilityValue(Utils.isTrue(footerItemData.get(FOOTER_SHOW_WARNING))));
        }

        @NonNull
        private CompoundButton.OnCheckedChangeListener getCheckedChangeListener(@NonNull FooterCellHolder holder, HashMap<String, Object> footerItemData) {
            return (compoundButton, isChecked) -> {
                footerItemData.put(FOOTER_IS_CHECKED, isChecked);
                // Only footers with a warning entry show or hide the warning and post
                // "can_execute_action" with the new state; this dialog's own
                // onCanExecuteActionEvent ignores that type.
                if (footerItemData.containsKey(FOOTER_WARNING)) {
                    footerItemData.put(FOOTER_SHOW_WARNING, !isChecked);
                    holder.mWarningImageView.setVisibility(Utils.getVisibilityValue(!isChecked));
                    holder.mWarningTextView.setVisibility(Utils.getVisibilityValue(!isChecked));
                    EventBus.getDefault().post(new NitroEvent("can_execute_action", isChecked));
                }
            };
        }

        @Override
        public int getItemCount() {
            if (mFooters == null) return 0;
            return mFooters.size();
        }
    }

    /**
     * Each row's web view gets its own bridge to this dialog, so footer HTML can report clicks the
     * same way the main sections do.
     */
    private class FooterCellHolder extends RecyclerView.ViewHolder {

        private DialogWebView mWebViewFooter;
        private CheckBox mFooterCheckbox;
        private DynamicSwitch mFooterSwitch;
        private AppCompatImageView mWarningImageView;
        private TextView mWarningTextView;

        public FooterCellHolder(View itemView) {
            super(itemView);

            // views
            mWebViewFooter = itemView.findViewById(R.id.web_view_footer);
            mFooterCheckbox = itemView.findViewById(R.id.checkbox);
            mFooterSwitch = itemView.findViewById(R.id.toggle);
            mWarningImageView = itemView.findViewById(R.id.warning_image);
            mWarningTextView = itemView.findViewById(R.id.warning_text_view);

            mWebViewFooter.getSettings().setJavaScriptEnabled(true);
            mWebViewFooter.addJavascriptInterface(new DialogJsBridge(NitroDialog.this), "mDelegate");

            mWebViewFooter.setScrollContainer(false);
            mWebViewFooter.setVerticalScrollBarEnabled(false);
            mWebViewFooter.setHorizontalScrollBarEnabled(false);
            mWebViewFooter.setFocusable(false);
            mWebViewFooter.setFocusableInTouchMode(false);

            // render the footer web view in a software layer
            mWebViewFooter.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Loads the html into the message view; the other sections are hidden when the html is not empty
     *
     * @param html html string
     */
    public void setHTML(String html) {
        // The emptiness of the HTML is what is passed to getVisibilityValue, and the title,
        // header, image, footer list and dialog footer all receive the result; every one of those
        // fields is used without a null check.
        int visibility = Utils.getVisibilityValue(TextUtils.isEmpty(html));

        mTextViewTitle.setVisibility(visibility);
        mHeaderSection.setVisibility(visibility);
        mImageView.setVisibility(visibility);
        mFootersList.setVisibility(visibility);
        mWebViewDialogFooter.setVisibility(visibility);
        mWebViewMessage.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        // Horizontal orientation uses AlertDialog's built-in buttons; vertical uses the buttons in
        // the supplied layout, so setView and setButtonOrientation have to come before this call.
        if (mButtonOrientation == ButtonOrientation.HORIZONTAL) {
            super.setButton(whichButton, text, listener);
        } else {
            AppCompatButton button = null;
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    button = mButtonPositive;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    button = mButtonNegative;
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    button = mButtonNeutral;
                    break;
            }
            if (button == null) {
                return;
            }
            button.setVisibility(View.VISIBLE);
            button.setText(text);
            // In vertical mode the listener must also be a View.OnClickListener, such as this
            // dialog, otherwise the cast throws; an unknown whichButton is ignored.
            button.setOnClickListener((View.OnClickListener) listener);
        }
    }

    public void setData(HashMap<String, Object> data) {
        // The map is stored even when null; a non-null map is split into a "header" map for the
        // view tagged "list_header" and a "list" array for the view tagged "list".
        mData = data;
        if (data == null) {
            return;
        }
        DynamicViewContainer container = mView.findViewWithTag("list_header");
        if (container != null) {
            HashMap<String, Object> headerData = Utils.getValueByKey(data, "header", HashMap.class);
            if (headerData != null) {
                container.setData(headerData);
            }
        }
        RenderableRecyclerView list = mView.findViewWithTag("list");
        if (list != null) {
            // The list cell type is fixed before its data is set, so the rows are created with
            // that cell type.
            list.setCellType("renderable_cell_action_button_right");
            ArrayList<HashMap<String, Object>> listData = Utils.getValueByKey(data, "list", ArrayList.class);
            if (listData != null) {
                list.setData(listData);
            }
        }
    }

    @Subscribe
    public void onListButtonClickedEvent(DialogListButtonClickedEvent event) {
        if (event == null || event.getAction() == null) {
            return;
        }
        switch (event.getAction()) {
            case CHECK_FOOTER_AND_DISMISS:
                // collect the popup footer actions
                ArrayList<HashMap<String, Object>> footerActions = new ArrayList<>();
                if (mFooters != null) {
                    for (int i = 0; i < mFooters.size(); i++) {
                        HashMap<String, Object> footerItemData = (HashMap<String, Object>) mFooters.get(i);
                        addFooterActions(footerActions, footerItemData);
                    }
                }
                ApplicationManager.getDialogsActions().put(event.getPopupKey(), footerActions);
                dismiss();
                break;
            case CANCEL:
                cancel();
                break;
            case DISMISS:
                // only dismiss when either key is missing or the event targets this popup
                if (TextUtils.isEmpty(event.getPopupKey()) || TextUtils.isEmpty(mPopupKey) || event.getPopupKey().equals(mPopupKey)) {
                    dismiss();
                }
                break;
            case ACTION_SUCCESS:
                if (mActionCallback != null) {
                    mActionCallback.onActionFinished(true);
                    // Clearing the callback after reporting success means any later call to
                    // onCancel or onDismiss finds it null and does not also report false.
                    mActionCallback = null;
                }
                dismiss();
                break;
        }
    }

    private void handleClick(int which) {
        NitroDialogDelegate delegate = getDialogDelegate();
        if (delegate == null) return;

        // Positive clicks go ahead unless some footer that has a warning is still unchecked.
        boolean shouldPerformActionsWithPositiveClick = true;
        ArrayList<HashMap<String, Object>> footerActions = null;

        // build the dialog footer actions
        if (mFooters != null && !mFooters.isEmpty()) {
            footerActions = new ArrayList<>();
            for (int i = 0; i < mFooters.size(); i++) {
                HashMap<String, Object> footerItemData = (HashMap<String, Object>) mFooters.get(i);
                // For example, with two footers where only the second has a warning and is
                // unchecked, that row is refreshed to show its warning and a positive click is
                // held back, while a negative or neutral click still reaches the delegate with the
                // collected actions.
                if (footerItemData.containsKey(FOOTER_WARNING) && !Utils.isTrue(footerItemData.get(FOOTER_IS_CHECKED))) {
                    // show warning for an unchecked footer that has one; blocks the positive click
                    footerItemData.put(FOOTER_SHOW_WARNING, true);
                    shouldPerformActionsWithPositiveClick = false;
                    // mFootersAdapter is set whenever setFooters stored a non-empty list, so it
                    // exists whenever this loop runs.
                    mFootersAdapter.notifyItemChanged(i);
                }
                addFooterActions(footerActions, footerItemData);
            }
        }

        if (!(which == DialogInterface.BUTTON_POSITIVE &&  !shouldPerformActionsWithPositiveClick)) {
            delegate.onClick(this, which, footerActions, null);
        }
    }

    private void addFooterActions(List<HashMap<String, Object>> footerActions, HashMap<String, Object> footerItemData) {

        // Only footers with a click URL produce an action: a map with the URL, package name and
        // the checked state as a string, "false" when no state was ever recorded.
        if (footerItemData.containsKey(FOOTER_CLICK_URL)) {
            HashMap<String, Object> map = new HashMap<>();

            map.put(FOOTER_CLICK_URL, footerItemData.get(FOOTER_CLICK_URL));
            map.put(FOOTER_PACKAGE_NAME, footerItemData.get(FOOTER_PACKAGE_NAME));

            // pass the checked value
            String isChecked = footerItemData.containsKey(FOOTER_IS_CHECKED) ? String.valueOf(footerItemData.get(FOOTER_IS_CHECKED)) : Boolean.FALSE.toString();
            map.put(FOOTER_IS_CHECKED, isChecked);
            footerActions.add(map);
        }
    }

    public Library.ActionCallback getActionCallback() {
        return mActionCallback;
    }

    public void setActionCallback(Library.ActionCallback actionCallback) {
        this.mActionCallback = actionCallback;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCanExecuteActionEvent(NitroEvent event) {
        // A "could_not_execute_action" event marks every unchecked footer that has a warning, in
        // the same way as a held-back positive click, but does not call the delegate.
        if ("could_not_execute_action".equals(event.getEventType())) {
            if (mFooters == null || mFooters.isEmpty()) return;
            for (int i = 0; i < mFooters.size(); i++) {
                HashMap<String, Object> footerItemData = (HashMap<String, Object>) mFooters.get(i);
                if (footerItemData.containsKey(FOOTER_WARNING) && !Utils.isTrue(footerItemData.get(FOOTER_IS_CHECKED))) {
                    footerItemData.put(FOOTER_SHOW_WARNING, true);
                    mFootersAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    public void setMessageBackgroundEnabled(@Nullable Boolean backgroundEnabled) {
        if (mWebViewMessage != null) {
            // A null argument counts as enabled, giving a white background; false makes it
            // transparent.
            mWebViewMessage.setBackgroundColor(backgroundEnabled == null || backgroundEnabled ? Color.WHITE : Color.TRANSPARENT);
        }
    }

    public TextInputLayout getEtVoucher() {
        return etVoucher;
    }

    public enum ButtonOrientation {
        HORIZONTAL, VERTICAL;

        public static ButtonOrientation getOrientation(String name) {
            // Only the exact lowercase string "horizontal" gives HORIZONTAL; any other value,
            // including "Horizontal", gives VERTICAL, and null throws.
            return name.equals(HORIZONTAL_ORIENTATION) ? HORIZONTAL : VERTICAL;
        }
    }

    public interface NitroDialogDelegate {
        /**
         * The object is the footer action list from a button click (or null), the click URL from a
         * web view click, or null for a cancel; the callback is non-null only for web view clicks
         * and re-enables them when invoked.
         */
        void onClick(NitroDialog alertDialog, int which, Object object, @Nullable Library.ClickCallback callback);
    }
}

package com.quaravex.nitro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.templates.RenderableFrameLayout;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder to encapsulate the dialog/alert config and display logic in Nitro.
 */

public class NitroDialogBuilder {
    /**
     * Dialog type values double as layout resource names: show() resolves the layout by this name
     * whenever no explicit layout name is set.
     */
    public static final String DIALOG_TYPE_STANDARD = "dialog_layout_standard";
    public static final String DIALOG_TYPE_LIST = "dialog_layout_list";
    public static final String DIALOG_TYPE_DYNAMIC_RENDER = "dialog_layout_dynamic_render";
    private String mImageWidth;
    private String mImageHeight;
    private boolean mShouldChangeImageSizeInUrl;
    private String scaleType;

    public enum ContentType {
        HTML,
        PLAIN,
        STRUCTURE_HTML_URL
    }

    private Library.ActionCallback mActionCallback;
    private Context mContext;
    private String   mImageAlias;
    private HashMap<Integer, String> mButtons = new HashMap<>();
    private String   mContentBackground = null;
    private String   mBackground = null;
    private String   mPositiveButtonBackground = null;
    private String   mPopupKey = null;
    private String   mTitle = null;
    private String   mTitleSize = null;
    private String   mTitleGravity = null;
    private String   mTitleIcon = null;
    private String   mMessage = null;
    private Boolean  mMessageBackgroundEnabled = null;
    private String   mImageURL = null;
    private ContentType mMessageContentType = null;
    private NitroDialog.NitroDialogDelegate mDelegate = null;
    private NitroDialog.ButtonOrientation mButtonOrientation = null;
    private boolean isVoucher = false;
    private String voucherTextInputHint = null;
    private String mHtml = null;
    private String mBodyHtml = null;
    private String mStructureId = null;
    private String mHtmlTemplateName = "dialog_template.html";
    private String mHeader = null;
    private List<Object> mFooters = null;
    private String   mDialogFooter = null;
    private String   mPaddingLeft = null;
    private String   mPaddingRight = null;
    private String   mPaddingTop = null;
    private String   mPaddingBottom = null;
    private ContentType mFooterContentType = null;
    private String   mWarningMessage = null;
    private boolean mShowCheckbox = false;
    private boolean mCheckboxDefaultValue = false;
    private boolean mCancelable = true;
    private boolean mShouldShowProgressDialog = false;
    private boolean mFullScreen = false;
    /**
     * Float.MAX_VALUE means "no ratio set"; show() resizes the window only when both ratios differ
     * from it.
     */
    private float mWidthRatio = Float.MAX_VALUE;
    private float mHeightRatio = Float.MAX_VALUE;
    private HashMap<String, Object> mData = null;
    private String   mDialogType = DIALOG_TYPE_STANDARD;
    private String   mLayoutName = null;
    private Integer mThemeResId = null;


    public NitroDialogBuilder(Context context) {
        mContext = context;
    }

    public NitroDialogBuilder setDialogType(String dialogType) {
        mDialogType = dialogType;
        return this;
    }

    public NitroDialogBuilder setLayoutName(String layoutName) {
        mLayoutName = layoutName;
        return this;
    }

    /**
     * Localizes the message and substitutes it for every "%content%" in the template asset. The
     * template is read at call time, so setHTMLTemplateName must be called before any HTML setter
     * for the new template to apply to it.
     */
    private String embedHTML(String message) {
        message = Utils.getLocalizedString(message);
        String html = (String) Utils.readAssetFile(mHtmlTemplateName, false);
        html = html.replace("%content%", message);
        return html;
    }

    /**
     * Set the structure id that is used to render a structure in a dialog.
     *
     * @param structureId A string representing the structure id
     */
    public NitroDialogBuilder setStructureId(String structureId) {
        mStructureId = structureId;
        return this;
    }

    /**
     * Set the header that would come in the popup.
     *
     * @param header A string representing the message
     * @param contentType A ContentType that identifies the "header" as HTML, PLAIN text or URL
     */
    public NitroDialogBuilder setHeader(String header, ContentType contentType) {

        // A null or empty header keeps any header set earlier rather than clearing it.
        if (TextUtils.isEmpty(header)) {
            return this;
        }

        mHeader = header;

        // Only HTML is wrapped in the template; other content types are stored exactly as given.
        if (contentType == ContentType.HTML) {
            mHeader = embedHTML(header);

        }

        return this;
    }

    public NitroDialogBuilder setHeader(String header) {
        return setHeader(header, ContentType.HTML);
    }

    /**
     * Set the footers that would come in the popup.
     *
     * @param footers A list of hashmap to identify the structure of the checkbox footer
     */
    public NitroDialogBuilder setFooters(List<Object> footers) {
        // A null or empty list keeps the previous footers; a non-empty list replaces all of them.
        if (footers != null && !footers.isEmpty()) {
            mFooters = new ArrayList<>();
            for (int i = 0; i < footers.size(); i++) {
                // Each footer map is copied first, so the "text" and "isChecked" entries written
                // below go into the copy, not the caller's map.
                mFooters.add(new HashMap<>((Map<? extends String, ?>) footers.get(i)));
                HashMap<String, Object> footer = (HashMap<String, Object>) mFooters.get(i);
                // The type match ignores case, so "html" and "Html" both count. The text is
                // localized here and again inside embedHTML.
                if (footer.containsKey("type") && ContentType.HTML.name().equals(String.valueOf(footer.get("type")).toUpperCase())) {
                    footer.put("text", embedHTML(Utils.getLocalizedString(footer.get("text"))));
                }
                // "settingKey" names a SettingsManager property whose current value overrides
                // "isChecked". If lookup fails, the error is logged and the footer is kept without
                // that value.
                if (footer.containsKey("settingKey")) {
                    try {
                        Property property = Utils.getPropertyFromObject(NitroApplication.getInstance().getSettingsManager(), String.valueOf(footer.get("settingKey")).trim());
                        if (property != null && property.value() != null) {
                            footer.put("isChecked",  property.value());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerManager.error(e, "no property %s found for the check box ", footer.get("settingKey"));
                    }
                }
            }
        }
        return this;
    }
    public NitroDialogBuilder setPopupKey(String popupKey) {
        mPopupKey = popupKey;
        return this;
    }

    public NitroDialogBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public NitroDialogBuilder setTitleSize(String titleSize) {
        mTitleSize = titleSize;
        return this;
    }

    public NitroDialogBuilder setTitleGravity(String titleGravity) {
        mTitleGravity = titleGravity;
        return this;
    }

    public NitroDialogBuilder setTitleIcon(String titleIcon) {
        mTitleIcon = titleIcon;
        return this;
    }

    public NitroDialogBuilder setContentBackground(String contentBackground) {
        mContentBackground = contentBackground;
        return this;
    }

    public NitroDialogBuilder setBackground(String background) {
        mBackground = background;
        return this;
    }

    public NitroDialogBuilder setPositiveButtonBackground(String positiveButtonBackground) {
        mPositiveButtonBackground = positiveButtonBackground;
        return this;
    }

    /**
     * Set the message which would come in the popup.
     *
     * @param message A string representing the message
     * @param contentType A ContentType that identifies the "message" as HTML, PLAIN text or URL
     */
    public NitroDialogBuilder setMessage(String message, ContentType contentType) {
        // Any content type other than HTML, including null, stores the message unchanged. For
        // STRUCTURE_HTML_URL the message is the key sent to the structure service when the dialog
        // is shown.
        mMessage = message;

        if (contentType == ContentType.HTML) {
            mMessage = embedHTML(message);
        }
        mMessageContentType = contentType;

        return this;
    }

    public NitroDialogBuilder setMessageBackgroundEnabled(@Nullable Boolean enabled) {
        mMessageBackgroundEnabled = enabled;
        return this;
    }

    /**
     * Set dialog Footer containing the message and its HTML type and plainText resource
     * @param markup - String
     * @param contentType - ContentType
     */
    public NitroDialogBuilder setDialogFooter(@Nullable String markup, ContentType contentType) {
        // Same rule as setMessage: only HTML is wrapped in the template, and a null markup is
        // passed on to embedHTML as is.
        if (contentType == ContentType.HTML) {
            mDialogFooter = embedHTML(markup);

        } else {
            mDialogFooter = markup;
        }
        mFooterContentType = contentType;
        return this;
    }

    /**
     * Set the message which would come in the popup.
     *
     * @param message A string representing the message
     */
    public NitroDialogBuilder setMessage(String message) {
        return setMessage(message, ContentType.HTML);
    }

    /**
     * Set the Width parameter of the image that would come in the popup.
     *
     * @param imageWidth A string representing the width of the image to be shown in the popup.
     */
    public NitroDialogBuilder setImageWidth(String imageWidth) {
        mImageWidth = imageWidth;
        return this;
    }

    /**
     * Set the height parameter of the image that would come in the popup.
     *
     * @param imageHeight A string representing the height of the image to be shown in the popup.
     */
    public NitroDialogBuilder setImageHeight(String imageHeight) {
        mImageHeight = imageHeight;
        return this;
    }

    /**
     * Set if the image url should change its height&width parameter.
     *
     * @param shouldChangeImageSizeInUrl true if its required to change the height&width parameter of the image url.
     */
    public NitroDialogBuilder setShouldChangeImageSizeInUrl(boolean shouldChangeImageSizeInUrl) {
        mShouldChangeImageSizeInUrl = shouldChangeImageSizeInUrl;
        return this;
    }

    /**
     * Set the scaleType of the image that would come in the popup.
     *
     * @param imageScaleType A string representing the scaleType of the image to be shown in the popup.
     */
    public NitroDialogBuilder setImageScaleType(String imageScaleType) {
        scaleType = imageScaleType;
        return this;
    }

    /**
     * Set the URL of the image that would come in the popup.
     *
     * @param imageURL A string representing the URL of the image to be shown in the popup.
     */
    public NitroDialogBuilder setImageURL(String imageURL) {
        mImageURL = imageURL;
        return this;
    }

    public NitroDialogBuilder setImageAlias(String imageAAlias) {
        mImageAlias = imageAAlias;
        return this;
    }

    /**
     * Set buttons on the dialog.
     *
     * @param title The title (aka caption) of the button to be shown on the dialog.
     * @param type Pass one of the AlertDialog static constants such as AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL.
     */
    public NitroDialogBuilder setButton(String title, int type) {

        if (TextUtils.isEmpty(title)) {
            return this;
        }

        mButtons.put(type, title);
        return this;
    }

    public NitroDialogBuilder setDelegate(NitroDialog.NitroDialogDelegate delegate) {
        mDelegate = delegate;
        return this;
    }

    public NitroDialogBuilder setIsVoucher(boolean isVoucher) {
        this.isVoucher = isVoucher;
        return this;
    }

    public NitroDialogBuilder setVoucherTextInputHint(String voucherTextInputHint) {
        this.voucherTextInputHint = voucherTextInputHint;
        return this;
    }

    /**
     * Set button orientation
     * @param buttonOrientation button orientation
     */
    public NitroDialogBuilder setButtonOrientation(NitroDialog.ButtonOrientation buttonOrientation) {
        mButtonOrientation = buttonOrientation;
        return this;
    }

    /**
     * Sets whether the dialog is cancelable or not.  Default is true.
     */
    public NitroDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    /**
     * Sets whether the dialog is full screen or not.  Default is false.
     */
    public NitroDialogBuilder setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        return this;
    }

    /**
     * Sets the text view padding left.
     */
    public NitroDialogBuilder setPaddingLeft(String padding) {
        mPaddingLeft = padding;
        return this;
    }

    /**
     * Sets the text view padding right.
     */
    public NitroDialogBuilder setPaddingRight(String padding) {
        mPaddingRight = padding;
        return this;
    }

    /**
     * Sets the text view padding top.
     */
    public NitroDialogBuilder setPaddingTop(String padding) {
        mPaddingTop = padding;
        return this;
    }

    /**
     * Sets the text view padding bottom.
     */
    public NitroDialogBuilder setPaddingBottom(String padding) {
        mPaddingBottom = padding;
        return this;
    }

    /**
     * Sets the HTML content for the PopUp.
     */
    public NitroDialogBuilder setHTML(String html) {
        mHtml = embedHTML(html);
        return this;
    }

    public NitroDialogBuilder setBodyHTML(String html) {
        mBodyHtml = embedHTML(html);
        return this;
    }

    /**
     * Sets the name of the HTML template asset used to embed HTML content.
     */
    public NitroDialogBuilder setHTMLTemplateName(String htmlTemplateName) {
        mHtmlTemplateName = htmlTemplateName;
        return this;
    }

    public NitroDialogBuilder setData(HashMap<String, Object> data) {
        mData = data;
        return this;
    }

    /**
     * Sets the width or height ratio  for the PopUp.
     *
     * @param ratio JSON String representing width and height ratio , OR a string containing a float value that will be used as widthRatio and
     *              heightRatio
     *
     */
    public NitroDialogBuilder setWindowRatio(String ratio) {
        // An empty ratio leaves both ratios unchanged. Text that is not a JSON object is parsed as
        // one float for both sides, e.g. "0.8" gives 80% of width and height. A JSON object must
        // have both "width" and "height". Non-numeric text throws NumberFormatException.
        if (TextUtils.isEmpty(ratio)) {
            return this;
        }
        JsonObject dimensions = Utils.toJsonObject(ratio);

        if (dimensions == null) {
            mWidthRatio = Float.parseFloat(ratio);
            mHeightRatio = Float.parseFloat(ratio);

        } else {
            mWidthRatio = dimensions.get("width").getAsFloat();
            mHeightRatio = dimensions.get("height").getAsFloat();
        }

        return this;
    }

    /**
     * Sets the Nitro action callback.
     */
    public NitroDialogBuilder setActionCallback(Library.ActionCallback actionCallback) {
        mActionCallback = actionCallback;
        return this;
    }

    /**
     * Set the theme.
     * @param resId resId of the theme.
     * @return NitroDialogBuilder
     */
    public NitroDialogBuilder setTheme(Integer resId) {
        mThemeResId = resId;
        return this;
    }

    /**
     * Builds and shows the dialog.
     *
     * @return The newly built Dialog
     */
    public NitroDialog show() {

        // Builds the dialog from the collected settings. The template setup must run before the
        // visibility check, because it decides whether the loading dialog is shown.
        final NitroDialog dialog;
        final Dialog loadingDialog;

        if (mThemeResId != null) {
            dialog = new NitroDialog(mContext, mThemeResId);

        } else {
            dialog = new NitroDialog(mContext, mFullScreen);
        }
        // An explicit layout name takes precedence over the dialog type.
        int layoutResId = !TextUtils.isEmpty(mLayoutName)? Utils.getLayoutIdByName(mLayoutName) : Utils.getLayoutIdByName(mDialogType);
        try {

            // The layout root must be a NestedScrollView. Any failure while inflating or loading
            // the structure is printed, and the dialog is still configured and shown.
            final NestedScrollView nestedScrollView = (NestedScrollView) LayoutInflater.from(mContext).inflate(layoutResId, null, false);
            dialog.setView(nestedScrollView);

            if (mStructureId != null) {
                //structure code start
                final RenderableFrameLayout dialogRenderView = (RenderableFrameLayout) nestedScrollView.findViewById(R.id.dialog_renderable_view);

                // When offline with a cached config structure, the structure is rendered from the
                // cache. Otherwise, including offline with no cache, it is fetched from the
                // "structure" service.
                if (!Utils.isOnline() && SettingsManager.getInstance().configStructure.value() != null) {
                    JsonElement structureElement = Utils.getStructureById(SettingsManager.getInstance().configStructure.value(), mStructureId);
                    if (structureElement != null) {
                        dialogRenderView.setJson(structureElement);
                        dialogRenderView.render(Utils.getStructureUrl(mStructureId), x -> {
                        });
                    }

                } else {
                    APIManager.getInstance().performCall
                            (
                                    "structure",
                                    "structure",
                                    (call, headers, successResponse, error, responseCode) -> {
                                        dialogRenderView.setJson(successResponse);
                                        dialogRenderView.render(Utils.getStructureUrl(mStructureId), x -> {
                                        });
                                    },
                                    new Object[] {
                                            mStructureId,
                                            false,
                                            APIManager.getDefaultParamsForService("structure")
                                    }
                            );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.setButtonOrientation(mButtonOrientation);

        // The dialog itself is the click listener for every button.
        for (int type : mButtons.keySet()) {
            dialog.setButton(type, mButtons.get(type), dialog);
        }

        dialog.setOnCancelListener(dialog);
        dialog.setOnDismissListener(dialog);

        dialog.setDialogDelegate(mDelegate);
        dialog.setTitle(mTitle);
        dialog.setPopupKey(mPopupKey);
        dialog.setBodyHTML(mBodyHtml);
        dialog.setTitleSize(mTitleSize);
        dialog.setTitleGravity(mTitleGravity);
        dialog.setTitleIcon(mTitleIcon);
        dialog.setContentBackground(mContentBackground);
        dialog.setBackground(mBackground);
        dialog.setPositiveButtonBackground(mPositiveButtonBackground);
        dialog.setHeader(mHeader);


        dialog.setActionCallback(mActionCallback);
        dialog.setPaddingLeft(mPaddingLeft);
        dialog.setPaddingRight(mPaddingRight);
        dialog.setPaddingTop(mPaddingTop);
        dialog.setPaddingBottom(mPaddingBottom);
        dialog.setIsVoucher(isVoucher);
        dialog.setVoucherTextInputHint(voucherTextInputHint);



        // The loading dialog is always created, but it is shown only when the standard template
        // requests a structure message.
        loadingDialog = DialogUtils.getLoadingDialog(mContext, LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);
        if (mDialogType.equals(DIALOG_TYPE_STANDARD)) {

            // This call may set mShouldShowProgressDialog, which is read further down in this
            // method.
            setStandardTemplate(dialog, loadingDialog);

        } else if (mDialogType.equals(DIALOG_TYPE_LIST)) {
            dialog.setData(mData);
        }

        dialog.setFooters(mFooters);

        dialog.setCancelable(mCancelable);
        dialog.setMessageBackgroundEnabled(mMessageBackgroundEnabled);

        // mContext must be an Activity, otherwise the cast throws. A finishing activity gets no
        // window, so the dialog is returned without being shown.
        if (!((Activity) mContext).isFinishing()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.show();
            // Cleared after show() so that input fields such as the voucher field can take focus
            // and bring up the soft keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            if (mShouldShowProgressDialog) {
                if(loadingDialog!= null) {
                    loadingDialog.show();
                }
            }
        }

        // Sized after show() from the window's visible display frame. For example, a 1080x1920
        // frame with ratios 0.9 and 0.5 gives a 972x960 window; the cast truncates toward zero.
        if (mWidthRatio != Float.MAX_VALUE && mHeightRatio != Float.MAX_VALUE) {
            Rect displayRect = new Rect();
            Window window = dialog.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRect);
            window.setLayout((int) (displayRect.width() * mWidthRatio), (int) (displayRect.height() * mHeightRatio));
        }

        return dialog;
    }

    /**
     * Applies the image, footer and message settings used only by the standard layout.
     */
    private void setStandardTemplate(NitroDialog dialog, Dialog loadingDialog) {

        dialog.setImageWidth(mImageWidth);
        dialog.setImageHeight(mImageHeight);
        dialog.setShouldChangeImageSizeInUrl(mShouldChangeImageSizeInUrl);
        dialog.setImageScaleType(scaleType);
        dialog.setImageURL(mImageURL);
        dialog.setImageAlias(mImageAlias);

        dialog.setDialogFooter(mDialogFooter);

        // For STRUCTURE_HTML_URL, mMessage is sent as the structure id. The response's
        // data.customProperties.content is embedded in the template and set as the message when
        // the response arrives. The loading dialog is dismissed in the same callback.
        if (mMessageContentType == ContentType.STRUCTURE_HTML_URL) {

            // show() reads this after this method returns and displays the loading dialog.
            mShouldShowProgressDialog = true;
            try {
                APIManager.getInstance().performCall
                        (
                                "structure",
                                "structure",
                                (call, headers, successResponse, error, responseCode) -> {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }

                                    mMessage = embedHTML(Utils.getObjectForKeyPath((JsonObject) successResponse, String.format("%s.%s.content", "data", "customProperties")).getAsString());
                                    dialog.setMessage(mMessage);
                                },
                                new Object[] {
                                        mMessage,
                                        true,
                                        APIManager.getDefaultParamsForService("structure")
                                }
                        );
            } catch (Exception e) {
                // Reached only if starting the call throws. The generic error text replaces
                // mMessage, but it is not passed to the dialog here.
                LoggerManager.error(e, "Failed to get structure html for: " + mMessage);
                mShouldShowProgressDialog = false;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                mMessage = LocalizationManager.getInstance().getTranslatedStringById(R.string.generic_error_message);
            }

        } else {
            dialog.setMessage(mMessage);
        }
    }
}

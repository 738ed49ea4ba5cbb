/*
 * Card that shows a subscription offer. onFinishInflate binds the image, description, price and
 * subscribe button from the inflated layout, and the string setters then fill them in. Tapping the
 * button passes the "dialogSubscription" action to Library.handleClick.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.Utils;

public class RenderableSubscriptionCard extends RenderableConstraintLayout {

    private DynamicTextView mSubscriptionDescriptionTextView;
    private DynamicTextView mSubscriptionPriceTextView;
    private DynamicButton mSubscribeButton;
    private DynamicImageView mSubscriptionImageView;

    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        return super.getDynamicViewInfo();
    }

    public RenderableSubscriptionCard(Context context) {
        super(context);
    }

    public RenderableSubscriptionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableSubscriptionCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void _init() {
    }

    @Override
    public void initDynamicRenderer() {
        super.initDynamicRenderer();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These lookups need the inflated layout to contain all four ids; the setters below
        // dereference the fields and so may only run after onFinishInflate.
        mSubscriptionImageView = findViewById(R.id.subscription_background_image_view);
        mSubscriptionDescriptionTextView = findViewById(R.id.subscription_description_text_view);
        mSubscriptionPriceTextView = findViewById(R.id.subscription_price_text_view);
        mSubscribeButton = findViewById(R.id.subscribe_button_view);
        // A localized default label; setButtonTitle replaces it through setContent.
        mSubscribeButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscribe_now));

        mSubscribeButton.setOnClickListener(v -> {
            Library.handleClick(getContext(), "dialogSubscription", v, null);
        });
    }

    public void setTitle(String text) {
        // The title passes through localization, while setPrice shows its text unchanged.
        mSubscriptionDescriptionTextView.setText(Utils.getLocalizedString(text));
    }

    public void setPrice(String text) {
        mSubscriptionPriceTextView.setText(text);
    }

    public void setImage(String imageUrl) {
        mSubscriptionImageView.setImageURI(imageUrl);
    }

    public void setButtonTitle(String text) {
        mSubscribeButton.setContent(text);
    }

    public void setButtonVisibility(String visible) {
        // Boolean.valueOf is true only for "true" in any letter case; any other string, including
        // null, hides the button with INVISIBLE, which keeps its space in the card.
        mSubscribeButton.setVisibility(Boolean.valueOf(visible) ? VISIBLE : INVISIBLE);
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return super.getRenderDelegate();
    }
}

/*
 * Card-style cell that finds an optional image, title and subtitle after inflation. The title,
 * subtitle and image-visibility setters do nothing when the matching view is absent.
 * setDimensionRatio, unlike those setters, requires the image view to exist. DynamicViewInfo is
 * built lazily and cached. After the base data binding, the image view and the data are passed to
 * Utils.disableViewColorIfNotAvailable.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.StringUtils;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class RenderableCellCard extends RenderableCardView implements RenderableCell {
    /**
     * Created on the first getDynamicViewInfo call and reused afterwards.
     */
    private DynamicViewInfo mDynamicViewInfo;

    private ImageView mImageView = null;
    private DynamicTextView mTextViewTitle = null;
    private DynamicTextView mTextViewSubTitle = null;

    private RenderableCell.RenderDelegate mRenderDelegate = null;

    public RenderableCellCard(@NonNull Context context) {
        super(context);
        _init();
    }

    public RenderableCellCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellCard( @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @Override
    protected void _init() {
    }

    public DynamicViewInfo getDynamicViewInfo() {
        if (this.mDynamicViewInfo == null) {
            this.mDynamicViewInfo = DynamicViewInfo.getViewInfo(getContext(), this);
        }
        return this.mDynamicViewInfo;
    }

    /**
     * GONE also frees the image's space in the layout, unlike INVISIBLE.
     */
    public void setImageEnabled(boolean enabled) {
        if (mImageView != null) {
            mImageView.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void setTitle(String title) {
        if (mTextViewTitle != null) {
            mTextViewTitle.setContent(title);
        }
    }

    public void setSubTitle(String subTitle) {
        if (mTextViewSubTitle != null) {
            mTextViewSubTitle.setContent(subTitle);
        }
    }

    public void setRenderDelegate(RenderableCell.RenderDelegate delegate) {
        this.mRenderDelegate = delegate;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // An id missing from the layout leaves its field null, which the setters check.
        mImageView = findViewById(R.id.image_view);
        mTextViewTitle = findViewById(R.id.text_view_title);
        mTextViewSubTitle = findViewById(R.id.text_view_subtitle);
    }

    /**
     *
     * @param ratio example - "1:1" - "1:0.75"
     */
    public void setDimensionRatio(String ratio) {
        // The ratio is set only when the image's parent is a ConstraintLayout and the ratio is
        // non-empty. For example, "1:0.75" gives width:height of 1 to 0.75 when one side is
        // match-constraints.
        if(mImageView.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            if(!StringUtils.stringIsEmpty(ratio)) {
                ((ConstraintLayout.LayoutParams)mImageView.getLayoutParams()).dimensionRatio = ratio;
            }
        }
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        super.setData(data);
        // Runs after the base class binds the data.
        Utils.disableViewColorIfNotAvailable(mImageView, data);
    }
}

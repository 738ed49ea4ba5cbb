/*
 * Loads images into a Fresco drawee from a remote URL or Uri, a drawable resource name or a
 * Drawable, and can size the view from the loaded image. setContent applies the stored failure
 * image and scale type on each call, then picks a source. ImageViewControllerListener reacts to
 * Fresco load events: it resizes the view when fitting is on, hides an optional progress bar, and
 * on failure retries once with the alternative content. Settings such as the scale type and
 * failure image only take effect on the next setContent call.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Locale;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.Utils;

public class DynamicImageView extends SimpleDraweeView implements DynamicView {


    public static final String NO_CONTENT = "http://no_content";

    public static final String KEY_ALTERNATIVE_IMAGE = "alternativeImage";


    public static final String KEY_IMAGE_URL = "imageUrl";

    public static final String KEY_IMAGE_HEIGHT = "imageHeight";

    public static final String KEY_IMAGE_WIDTH = "imageWidth";

    protected ProgressBar progressBar;

    protected ScalingUtils.ScaleType scaleType;

    private int failureRes = R.drawable.ic_image_placeholder;


    protected ImageViewControllerListener mControllerListener = new
            ImageViewControllerListener();


    public void setScaleType(String type) {


        GenericDraweeHierarchy hierarchy = getHierarchy();
        if (hierarchy == null || TextUtils.isEmpty(type)) return;
        // The name is upper-cased and matched to a static field of ScaleType, so "fit_center"
        // resolves to FIT_CENTER; names with no matching field return null and leave the current
        // scale type in place.
        ScalingUtils.ScaleType scaleType = (ScalingUtils.ScaleType) Utils.getClassStaticFieldValue(ScalingUtils.ScaleType.class,type.toUpperCase(Locale.ROOT));
        if (scaleType == null) return;
        // Only stored here; it is applied to the hierarchy on the next setContent.
        this.scaleType = scaleType;
    }


    class ImageViewControllerListener extends BaseControllerListener<ImageInfo> {

        /**
         * Shared with the outer view across loads: each setContent sets the fit flag, and the
         * loading and alternative values persist until they are replaced.
         */
        private boolean mFitImage = false;
        private Object  mAlternativeContent = null;
        private Object  mLoadingContent = null;

        private void setAlternativeContent(Object content) {

            mAlternativeContent = content;
        }

        private void setFitImage(boolean value) {
            mFitImage = value;
        }

        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
            if (mFitImage) {
                updateImageViewSize(imageInfo);
            }
        }

        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {

            if (mFitImage) {
                updateImageViewSize(imageInfo);
            }else {
                // The progress bar is hidden only in the non-fitting path, so with fitting on it
                // stays visible.
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
            }
        }

        @Override
        public void onFailure(String id, Throwable throwable) {

            // mLoadingContent is set only for URL or Uri loads. Comparing against it stops an
            // endless retry loop when the alternative itself fails to load. The retry goes through
            // setContent(Object), so fitting is turned off for it.
            if (mAlternativeContent != null && !mAlternativeContent.equals(mLoadingContent)) {
                setContent(mAlternativeContent);
            }
        }


    }


    public DynamicImageView(Context context) {
        super(context);
    }

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContent(Object data) {
        setContent(data,false);
    }


    public void setPlaceHolderProgressBar(ProgressBar bar) {

        progressBar = bar;
    }

    public void setPlaceholderImage(@DrawableRes int resourceId) {

        getHierarchy().setPlaceholderImage(resourceId);
    }

    public void setFailureImage(@DrawableRes int resId) {

        failureRes = resId;
    }


    public void updateImageViewSize(@Nullable ImageInfo imageInfo) {

        if (imageInfo != null) {
            // Width wraps, and the aspect ratio set below derives it from the height: a 300x150
            // image gives height dpToPx(150) and a ratio of 2.0.
            getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int height = imageInfo.getHeight();
            getLayoutParams().height = Utils.dpToPx(height);
            float ratio = (float)imageInfo.getWidth() / (float)height;
            setAspectRatio(ratio);
        }


    }

    public void setContent(Object data, boolean fitImage) {



        // Both null and the empty string hide the view, but the method still continues with the
        // loading steps below.
        setVisibility(Utils.getVisibilityValue(!"".equals(data) && data != null));

        getHierarchy().setFailureImage(failureRes);

        mControllerListener.setFitImage(fitImage);

        if (scaleType != null) {
            getHierarchy().setActualImageScaleType(scaleType);
        }


        if ((data instanceof String && ((String) data).startsWith("http"))
             || data instanceof Uri) {

            mControllerListener.mLoadingContent = data;
            // Passing the old controller lets Fresco reuse it instead of building a new one on
            // every call.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(data.toString())
                    .setControllerListener(mControllerListener)
                    .setOldController(this.getController())
                    .build();

            this.setController(controller);
        }else if (data instanceof String) {
            this.setImageResource(Utils.getDrawableResByName((String) data));
        } else {
            // Null reaches this cast without throwing, because casting null never fails. A
            // non-Drawable payload throws ClassCastException and falls back to the placeholder.
            try {
                this.setImageDrawable((Drawable) data);
            } catch (Exception e) {
                this.setImageResource(R.drawable.ic_image_placeholder);
            }
        }

    }

    public void setAlternativeContent(Object content) {

       // Stored on the listener and used only after a failed URL or Uri load.
       mControllerListener.setAlternativeContent(content);

    }
}

package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.google.gson.JsonObject;
import com.quaravex.nitro.Article;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.templates.DynamicImageView;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

/**
 * Shows each item of a carousel as an image page. A tap opens the item's clickUrl, or the
 * carousel's item click URL for items without one.
 *
 * The regular carousel loops: it has 1000 pages, starts in the middle and shows item
 * position % item count on each. The infinite carousel has one page per item and its items are
 * loaded while it is swiped.
 */
public class CarouselPagerAdapter extends PagerAdapter {

    private static final int LOOPING_PAGE_COUNT = 1000;
    private static final int DEFAULT_IMAGE_WIDTH = 768;
    private static final int DEFAULT_IMAGE_HEIGHT = 384;

    private final Context mContext;
    private final ViewPagerDataSource mDataSource;
    private boolean mIsInfinite;
    private Integer mImageHeight;
    private Integer mImageWidth;
    private boolean mUseCustomImages;

    public CarouselPagerAdapter(Context context, ViewPagerDataSource dataSource, boolean isInfinite) {
        mContext = context;
        mDataSource = dataSource;
        mIsInfinite = isInfinite;
    }

    /**
     * Null keeps the default size.
     */
    public void setImageHeight(Integer imageHeight) {
        mImageHeight = imageHeight;
        notifyDataSetChanged();
    }

    public void setImageWidth(Integer imageWidth) {
        mImageWidth = imageWidth;
        notifyDataSetChanged();
    }

    /**
     * With custom images, each item's own imageUrl is shown instead of the article's banner
     * artwork.
     */
    public void setUseCustomImages(boolean useCustomImages) {
        mUseCustomImages = useCustomImages;
        notifyDataSetChanged();
    }

    public void setIsInfinite(boolean isInfinite) {
        mIsInfinite = isInfinite;
        notifyDataSetChanged();
    }

    /**
     * The number of items, whatever the number of pages.
     */
    public int getRealCount() {
        return mDataSource.getItemCount();
    }

    @Override
    public int getCount() {
        return mIsInfinite ? getRealCount() : LOOPING_PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt whenever the data changes, since an item may have been loaded meanwhile.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        DynamicImageView imageView = new DynamicImageView(mContext);
        imageView.setLayoutParams(new ViewPager.LayoutParams());
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

        bindItem(imageView, position);
        container.addView(imageView);
        return imageView;
    }

    /**
     * An item that is not loaded yet leaves its page empty; the page gets it once it is loaded
     * and the page becomes the current one.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        if (!((View) object).hasOnClickListeners()) {
            bindItem((DynamicImageView) object, position);
        }
    }

    private void bindItem(DynamicImageView imageView, int position) {
        int realCount = getRealCount();
        JsonObject item = null;
        if (realCount > 0) {
            item = mDataSource.getItemAt(mIsInfinite ? position : position % realCount);
        }
        if (item != null) {
            HashMap<String, Object> data = Utils.toMap(item);
            imageView.setContent(getImageUrl(data));
            imageView.setOnClickListener(view -> onItemClick(view, data));
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    private String getImageUrl(HashMap<String, Object> data) {
        int width = mImageWidth != null ? mImageWidth : DEFAULT_IMAGE_WIDTH;
        int height = mImageHeight != null ? mImageHeight : DEFAULT_IMAGE_HEIGHT;
        String imageUrl = mUseCustomImages ? null : Article.getArtworkUrl(data, "BANNER", 1.7f, 2.1f, width);
        if (imageUrl == null && data.get(DynamicImageView.KEY_IMAGE_URL) != null) {
            imageUrl = Utils.generateImageUrlFromTemplate(String.valueOf(data.get(DynamicImageView.KEY_IMAGE_URL)), width, height);
        }
        return imageUrl;
    }

    private void onItemClick(View view, HashMap<String, Object> data) {
        HashMap<String, Object> clickData = new HashMap<>(data);
        if (!clickData.containsKey(Renderable.CLICK_URL) && mDataSource.getItemClickUrl() != null) {
            clickData.put(Renderable.CLICK_URL, mDataSource.getItemClickUrl());
        }
        Library.handleClick(mContext, view, Renderable.CLICK_URL, clickData);
    }
}

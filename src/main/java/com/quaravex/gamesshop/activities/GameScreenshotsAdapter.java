/*
 * Feeds a ViewPager with one page per screenshot. Each screenshot is a map whose "templateUrl"
 * entry is turned into an image URL. instantiateItem inflates a page, points its image view at
 * that URL with a tinted progress bar as placeholder, and adds it to the pager. destroyItem
 * removes that same view.
 */
package com.quaravex.gamesshop.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.quaravex.gamesshop.R;
import com.quaravex.nitro.templates.DynamicImageView;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter used to load screenshots of a game into a view pager component.
 *
 */
class GameScreenshotsAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Raw list; each element is cast to HashMap when its page is built.
     */
    private List mScreenshots;

    public GameScreenshotsAdapter(Context context, List screenshots) {
        mContext = context;
        mScreenshots = screenshots;
    }

    @Override
    public int getCount() {
        // Throws if the list is null.
        return mScreenshots.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View viewItem = LayoutInflater.from(mContext).inflate(R.layout.renderable_game_screenshots_item, container, false);
        ViewHolder holder = new ViewHolder(viewItem);
        // A missing "templateUrl" becomes the string "null", because String.valueOf turns a null
        // value into that text.
        String scaledUrl = Utils.generateImageUrlFromTemplate(String.valueOf(((HashMap) mScreenshots.get(position)).get("templateUrl")), 0, 0);

        if (scaledUrl == null) {
            return null;
        }

        Uri scaledUri = Uri.parse(scaledUrl);
        holder.mImageView.setContent(scaledUri);
        // The default placeholder image is removed so that the progress bar set below is what
        // shows while loading.
        holder.mImageView.getHierarchy().setPlaceholderImage(null);
        // Tints the spinner with the progressBar_indeterminate color, using SRC_IN.
        holder.pbScreenshots.getIndeterminateDrawable().setColorFilter(holder.pbScreenshots.getResources().getColor(R.color.progressBar_indeterminate), PorterDuff.Mode.SRC_IN);
        holder.mImageView.setPlaceHolderProgressBar(holder.pbScreenshots);
        container.addView(viewItem);
        // The page key is the view itself, which lets isViewFromObject compare by identity and
        // destroyItem cast the key back to a View.
        return viewItem;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private class ViewHolder {

        DynamicImageView mImageView;
        ProgressBar pbScreenshots;

        ViewHolder(View v) {
            mImageView = (DynamicImageView) v.findViewById(R.id.screenshot_imageView);
            pbScreenshots = (ProgressBar) v.findViewById(R.id.pbScreenshots);
        }
    }
}

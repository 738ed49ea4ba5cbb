/*
 * Shows a video recommendation cell with a rounded thumbnail, a duration or episode-count label,
 * and a title, all filled from a data map. setData picks the artwork, chooses the label by content
 * type and makes the whole cell clickable. A click is passed to Library.handleClick only when the
 * map has a "clickUrl".
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.drawee.generic.RoundingParams;
import com.quaravex.nitro.Article;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.PlayerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class RenderableCellGridVideoDetails extends RenderableCellConstraintLayout {

    DynamicImageView mThumbnail;
    DynamicTextView mVideoDurationTextView, mVideoTitleTextView;

    public RenderableCellGridVideoDetails(Context context) {
        super(context);
        _init();
    }

    public RenderableCellGridVideoDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellGridVideoDetails(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mThumbnail = findViewById(R.id.videoThumbnail);
        mVideoDurationTextView = findViewById(R.id.videoDurationTextView);
        mVideoTitleTextView = findViewById(R.id.videoTitleTextView);
        // All four corners use one radius, read as an integer resource and converted from dp to
        // pixels.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(
                Utils.dpToPx(getContext().getResources().getInteger(R.integer.video_recommendations_card_radius)));
        mThumbnail.getHierarchy().setRoundingParams(roundingParams);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        super.setData(data);

        String imageUrl = null;
        String[] imageKeys = {"BANNER", "SCREENSHOT"};
        // The banner artwork is tried first and the screenshot second, and the loop stops at the
        // first non-null URL.
        for (String key : imageKeys) {
            imageUrl = Article.getArtworkUrl(data, key, 1.7f, 2.1f, Article.DEFAULT_BANNER_ARTWORK_WIDTH);
            if (imageUrl != null) {
                break;
            }
        }
        mThumbnail.setContent(imageUrl);

        // A collection without "entryCount" falls through to the duration branch. When
        // "entryCount" is present, it must be a numeric string for the plural lookup.
        if (PlayerManager.ContentType.VIDEOCOLLECTION.name()
                .equals(data.get("contentType")) && data.containsKey("entryCount")) {
            String episodeNumberLabelKey = getResources().getQuantityString(
                    R.plurals.episodes_number_label, Integer.valueOf((String) data.get("entryCount")));
            String episodeNumberLabelVal = String.format(NitroApplication.getInstance()
                    .getLocalizationManager().getTranslatedStringByName(episodeNumberLabelKey), String.valueOf(data.get("entryCount")));
            mVideoDurationTextView.setContent(episodeNumberLabelVal);
        } else if (data.containsKey("duration")) {
            mVideoDurationTextView.setContent(Utils.formatDuration(Long.valueOf(String.valueOf(data.get("duration")))));
            // Full-length videos still get the formatted duration as content, but the label is
            // hidden.
            if (PlayerManager.ContentType.FULL_LENGTH_VIDEO.name().equals(data.get("contentType"))) {
                mVideoDurationTextView.setVisibility(View.GONE);
            }
        }
        // A missing title is shown as the text "null", because String.valueOf is used.
        mVideoTitleTextView.setContent(String.valueOf(data.get("title")));

        setOnClickListener(v -> {
            // The map is checked on each click rather than once, so a cell with no "clickUrl" has
            // a listener that does nothing.
            if (data.containsKey("clickUrl")) {
                Library.handleClick(getContext(), this, "clickUrl", data);
            }
        });
    }

    private void _init() {

    }
}

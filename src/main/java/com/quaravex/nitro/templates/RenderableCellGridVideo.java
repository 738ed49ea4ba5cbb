/*
 * Shows a grid video cell: a rounded thumbnail, a duration or episode-count label, a download
 * control, a badge and a favourite toggle, all driven by one data map. setData fills each view and
 * keeps the map in mData. The toggle's click handler may first run a login and then adds or
 * removes the favourite. Favourite events from the event bus, received after onAttachedToWindow
 * registers the cell, update the toggle for the same "id". The cell stops receiving them when
 * onDestroyActivity unregisters it.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatToggleButton;

import com.facebook.drawee.generic.RoundingParams;
import com.quaravex.nitro.Article;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.PlayerManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RenderableCellGridVideo extends RenderableCellConstraintLayout {

    DynamicVideoAction mVideoDownloadView;
    DynamicImageView mThumbnail;
    DynamicTextView mVideoDurationTextView, mBadge;
    AppCompatToggleButton mFavourite;
    /**
     * Holds the map from the last setData call. onFavouriteEvent compares incoming ids against its
     * "id".
     */
    HashMap<String, Object> mData = new HashMap<>();

    public RenderableCellGridVideo(Context context) {
        super(context);
        _init();
    }

    public RenderableCellGridVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellGridVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mThumbnail = findViewById(R.id.videoThumbnail);
        mVideoDurationTextView = findViewById(R.id.videoDurationTextView);
        mVideoDownloadView = findViewById(R.id.download);
        mBadge = findViewById(R.id.videoBadge);
        mFavourite = findViewById(R.id.favourite);
        RoundingParams roundingParams = new RoundingParams();
        // The orientation is read once, at inflation. Portrait rounds only the two top corners by
        // 5 dp, with the bottom corners square. Landscape rounds all four corners.
        if (Utils.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            roundingParams.setCornersRadii(Utils.dpToPx(5), Utils.dpToPx(5), 0, 0);
        } else {
            roundingParams.setCornersRadius(Utils.dpToPx(5));
        }
        mThumbnail.getHierarchy().setRoundingParams(roundingParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Utils.registerForEventBus(this);
    }

    @Override
    public void onDestroyActivity() {
        super.onDestroyActivity();
        Utils.unRegisterForEventBus(this);
    }

    @Override
    public void setData(final HashMap<String, Object> data) {
        super.setData(data);
        // The map is changed in place before it is stored and passed on, so the download view and
        // the listeners below see the converted entries.
        Utils.attributesArrayToHashMap(data);
        mData = data;
        // The article state is added to the map before the download view receives the whole map.
        data.put("articleState", Library.getStateManager().getArticleState(mData));
        mVideoDownloadView.setContent(mData);

        String imageUrl = null;
        String[] imageKeys = {"BANNER", "SCREENSHOT"};
        // BANNER is tried before SCREENSHOT, and the first non-null URL wins. If both are null,
        // the thumbnail gets null.
        for (String key : imageKeys) {
            imageUrl = Article.getArtworkUrl(data, key, 1.7f, 2.1f, Article.DEFAULT_BANNER_ARTWORK_WIDTH);
            if (imageUrl != null) {
                break;
            }
        }
        mThumbnail.setContent(imageUrl);

        // For a collection, "entryCount" must be a numeric string. Example: "3" picks the plural
        // key for the quantity 3, that key is translated, and the translated string is formatted
        // with "3".
        if (PlayerManager.ContentType.VIDEOCOLLECTION.name()
                .equals(data.get("contentType"))) {
            mVideoDownloadView.setVisibility(View.GONE);
            String episodeNumberLabelKey = getResources().getQuantityString(
                    R.plurals.episodes_number_label, Integer.valueOf((String) data.get("entryCount")));
            String episodeNumberLabelVal = String.format(NitroApplication.getInstance()
                    .getLocalizationManager().getTranslatedStringByName(episodeNumberLabelKey), String.valueOf(data.get("entryCount")));
            mVideoDurationTextView.setContent(episodeNumberLabelVal);
        } else if (data.containsKey("duration")) {
            // The duration is turned into text and parsed as a long, so it must be numeric in
            // either form.
            mVideoDurationTextView.setContent(Utils.formatDuration(Long.valueOf(String.valueOf(data.get("duration")))));
        }

        // Sets the toggle's initial state from the favourite manager, looked up by the article
        // "id".
        mFavourite.setChecked(Library.getFavouriteManager().isFavourite(data.get("id")));
        // The toggle has already switched its checked state when this runs, so favouriteArticle
        // reads the state the user just chose. When the user is not signed in, a login is started
        // first. Success then applies the favourite, and failure unchecks the toggle.
        mFavourite.setOnClickListener(v -> {
            if (NitroApplication.getInstance().getSettingsManager().signedIn == null
                    || !NitroApplication.getInstance().getSettingsManager().signedIn.value()) {

                Context myContext = getActivity(v);

                NitroApplication.getInstance().getUserManager().userLogin(myContext, new UserManager.LoginCallback() {
                    @Override
                    public void onLoginSucceeded(@NonNull String fullName, @NonNull String pictureUrl) {
                        UserManager.LoginCallback.super.onLoginSucceeded(fullName, pictureUrl);
                        favouriteArticle(data);
                    }

                    @Override
                    public void onLoginFailed(String displayMessage) {
                        mFavourite.setChecked(false);
                    }
                }, "AUTO");
            } else
                favouriteArticle(data);
        });

        // Looks up "app.badge.<badgeText>". Example: "NEW" gives the key "app.badge.NEW". If the
        // result is empty or still starts with "app.badge", the raw "NEW" is shown instead.
        if (data.containsKey("badgeText")) {
            String translatedText = LocalizationManager.getInstance()
                    .getTranslatedStringByName(String.format("%s.%s", "app.badge", data.get("badgeText")));
            String badgeText;
            if (TextUtils.isEmpty(translatedText) || translatedText.startsWith("app.badge")) {
                badgeText = (String) data.get("badgeText");
            } else {
                badgeText = translatedText;
            }
            mBadge.setText(badgeText);
            mBadge.setVisibility(View.VISIBLE);
        } else {
            mBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Checked adds the article and unchecked removes it, and each case first records its own
     * tracking label.
     */
    final void favouriteArticle(HashMap<String, Object> data) {
        if (mFavourite.isChecked()) {
            Renderable.trackPageCategory(data, "Add to Favorites button Tapped");
            Library.getFavouriteManager().addArticle(data);
        } else {
            Renderable.trackPageCategory(data, "Remove from Favorites button Tapped");
            Library.getFavouriteManager().removeArticle(data);
        }
    }

    private void _init() {

    }

    /**
     * Delivered on the main thread, so the toggle can be changed directly. Only "favourite" events
     * whose "id" equals this cell's id change it, which keeps other cells showing the same article
     * in sync. "isLiked" defaults to false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unchecked")
    public void onFavouriteEvent(NitroEvent event) {
        if (event != null && "favourite".equals(event.getEventType())) {
            HashMap<String, Object> eventData = (HashMap<String, Object>) event.getExtraData();
            if (eventData.get("id").equals(mData.get("id"))) {
                mFavourite.setChecked(Utils.getBooleanValue(eventData.get("isLiked"), false));
            }
        }
    }
}

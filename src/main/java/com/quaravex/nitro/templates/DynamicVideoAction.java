package com.quaravex.nitro.templates;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.download.FileDownloadingProgressEvent;
import com.quaravex.nitro.event.ArticleStateUpdateEvent;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Download, progress and delete controls for one article. Which one is shown follows the article
 * state and is kept current by event-bus events.
 */
public class DynamicVideoAction extends FrameLayout implements DynamicView {
    private HashMap<String, Object> mArticleMap;
    private boolean mSupportMultipleUsers = false;
    @SuppressWarnings("FieldCanBeLocal")
    AppCompatImageView mDeleteImageView;
    @SuppressWarnings("FieldCanBeLocal")
    AppCompatImageView mDownloadImageView;
    @SuppressWarnings("FieldCanBeLocal")
    AppCompatImageView mDownloadDoneImageView;
    @SuppressWarnings("FieldCanBeLocal")
    ConstraintLayout mDownloadProgressLayout;
    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar mDownloadProgress;
    @SuppressWarnings("FieldCanBeLocal")
    ProgressBar mDownloadPendingProgress;
    @SuppressWarnings("FieldCanBeLocal")
    TextView mDownloadPercentText;
    @SuppressWarnings("FieldCanBeLocal")
    private OnClickListener mActionButtonOnClickListener = view -> Library.handleClick(getContext(),"videoActionButton",this,mArticleMap);

    private OnClickListener mDeleteButtonOnClickListener = view -> Library.handleClick(getContext(),"showDeletePopup",this,mArticleMap);

    public DynamicVideoAction(@NonNull Context context) {
        super(context);
        _init(context);
    }

    public DynamicVideoAction(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _init(context);
    }

    public DynamicVideoAction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DynamicVideoAction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _init(context);
    }

    /**
     * Initialization
     *
     * @param context Context
     */
    private void _init(Context context) {

        // Registration happens in every constructor; the @Subscribe methods below depend on it.
        Utils.registerForEventBus(this);

        // Attaching to this view makes the inflated root child 0, which showView casts to
        // ConstraintLayout.
        LayoutInflater.from(context).inflate(R.layout.video_action_view, this, true);

        // Multi users
        mSupportMultipleUsers = Utils.getBooleanResourceByName("supportMultipleUsers",false);

        // Extract all views
        mDownloadImageView = findViewById(R.id.download_icon);
        mDownloadDoneImageView = findViewById(R.id.download_done_icon);
        mDeleteImageView = findViewById(R.id.delete_icon);
        mDownloadProgressLayout = findViewById(R.id.download_progress_layout);
        mDownloadProgress = findViewById(R.id.download_progress);
        mDownloadPendingProgress = findViewById(R.id.download_pending_progress);
        mDownloadPercentText = findViewById(R.id.download_percent_text);

        // On click functionality
        mDownloadImageView.setOnClickListener(mActionButtonOnClickListener);
        mDownloadDoneImageView.setOnClickListener(mActionButtonOnClickListener);
        mDownloadPercentText.setOnClickListener(mActionButtonOnClickListener);
        mDownloadProgress.setOnClickListener(mActionButtonOnClickListener);
        mDeleteImageView.setOnClickListener(mDeleteButtonOnClickListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers again when a detached view is attached once more
        Utils.registerForEventBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Utils.unRegisterForEventBus(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        // Override the children views (will make them not be clickable)
        mDownloadImageView.setEnabled(enabled);
        mDownloadProgress.setEnabled(enabled);
        mDownloadPercentText.setEnabled(enabled);
    }

    /**
     * @param content The content to be set, a map holding the article or the article map itself
     */
    @Override
    public void setContent(Object content) {

        // Content that is not a HashMap is only logged, and the previous article stays bound.
        if (content instanceof HashMap) {
            HashMap contentMap = (HashMap) content;
            if (contentMap.containsKey("article"))
                mArticleMap = (HashMap<String, Object>) contentMap.get("article");
            else
                mArticleMap = contentMap;

            // Initiate the view
            updateView(true);
        } else LoggerManager.debug(String.format("%s %s %s", getClass(), " content ", null == content ? "" : content.toString()));
    }

    /**
     * Updates the view according to article state
     */
    private void updateView(boolean showDeleteIconIfSupported) {

        // Requires a non-null map with an integer "articleState". States are tested in order
        // (PURCHASED, DOWNLOADED, DOWNLOADING) and the first match wins.
        int articleState = (int) mArticleMap.get("articleState");

        // Check if DRM TTM is available
        if (Utils.getBooleanResourceByName("checkArticlesDrmTTM",true) && !mArticleMap.containsKey("drmTTM")) {

            // no DRM TTM available
            setVisibility(View.GONE);
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.PURCHASED)) {

            // video is purchased
            if (shouldShowDeleteIcon(showDeleteIconIfSupported))
                return;

            // Show download icon
            showView(mDownloadImageView);
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADED)) {

            // video is downloaded
            if (shouldShowDeleteIcon(showDeleteIconIfSupported))
                return;

            // check if multiple users are supported and current user does not own the video
            if (mSupportMultipleUsers && !isVideoDownloadedForCurrentUser()) {

                // Show download icon
                showView(mDownloadImageView);
            } else {

                // video is downloaded by the current user
                showView(mDownloadDoneImageView);
            }
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADING)) {

            // Show progress view
            mDownloadProgress.setProgress(0);
            // Resetting to 0 first means pending, failed or no-progress states never show a stale
            // percentage.
            mDownloadPercentText.setText(String.format("%d %%", 0));

            showView(mDownloadProgressLayout);

            // PENDING and FAILED are only considered inside a DOWNLOADING state.
            if (ArticleState.checkCurrentState(articleState, ArticleState.PENDING)) {

                // Show pending view
                showView(mDownloadPendingProgress);
            } else {
                if (ArticleState.checkCurrentState(articleState, ArticleState.FAILED)) {

                    // download failed
                    if (shouldShowDeleteIcon(showDeleteIconIfSupported))
                        return;

                    // Show download icon
                    showView(mDownloadImageView);
                } else {

                    // -1 means no progress is stored, so the bar stays at 0. For example, 42 shows
                    // "42 %".
                    int percent = DataManager.getInstance().getArticleDownloadProgress(mArticleMap);

                    if (percent > -1) {
                        mDownloadProgress.setProgress(percent);
                        mDownloadPercentText.setText(String.format("%d %%", percent));
                    }
                }
            }
        }
    }

    /**
     * Checks if current user has the video downloaded
     *
     * @return true if the current user has the video downloaded, otherwise false
     */
    private boolean isVideoDownloadedForCurrentUser() {

        // The fresh copy is fetched by id; its "uuid" holds comma-separated user uuids, e.g. "a,b"
        // gives [a, b].
        HashMap<String, Object> article = DataManager.getInstance().getArticleById(String.valueOf(mArticleMap.get("id")));

        String articleUuid = String.valueOf(article.get("uuid"));
        List<String> usersUuids = Arrays.asList(articleUuid.split(","));
        // The match is exact and pieces are not trimmed, so "a, b" yields " b", which does not
        // match "b".
        return usersUuids.contains(NitroApplication.getInstance().getSettingsManager().userUuid.value());
    }

    /**
     * Shows delete icon if supported
     *
     * @param showIfSupported Flag to determine if delete icon should be displayed if it is supported
     * @return true if the delete icon is supported and caller is asking to show it
     */
    private boolean shouldShowDeleteIcon(boolean showIfSupported) {

        // All three must hold: the resource flag (default true), the caller's request and a
        // "localProvider" of "downloads". A true result tells the caller to stop.
        if (Utils.getBooleanResourceByName("showDeleteIcon",true) &&
                showIfSupported &&
                mArticleMap.containsKey("localProvider")) {

            if (mArticleMap.get("localProvider").equals("downloads")) {

                showView(mDeleteImageView);
                return true;
            }
        }

        return false;
    }

    /**
     * Show a certain child view in the constraint layout
     *
     * @param view Child view to display, other children will be hidden
     */
    private void showView(View view) {

        if (view == null)
            return;

        // Only direct children of the inflated root take part; views nested deeper keep their own
        // visibility.
        ConstraintLayout layout = (ConstraintLayout) getChildAt(0);
        if (layout == null)
            return;

        for (int i = 0; i < layout.getChildCount(); ++i) {

            if (view.equals(layout.getChildAt(i))) {

                view.setVisibility(View.VISIBLE);
            } else {

                layout.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // This also undoes the GONE set by the DRM check in updateView.
        setVisibility(View.VISIBLE);
    }

    /**
     * Updates the download progress when event is received
     *
     * @param event Progress event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadProgressUpdated(FileDownloadingProgressEvent event) {

        if (mArticleMap == null || !mArticleMap.containsKey("id") || event == null)
            return;

        // The stored id must be a numeric String; both sides compare as Long, so "007" matches 7.
        if (Long.valueOf((String) mArticleMap.get("id")).equals(Long.valueOf(event.getArticleId()))) {

            mDownloadProgress.setProgress(event.getProgress());

            // Here 42 renders as "42%", with no space.
            mDownloadPercentText.setText(String.format("%d%%", event.getProgress()));

            // Stored per article; updateView reads it back through getArticleDownloadProgress.
            DataManager.getInstance().storeArticleDownloadProgress(mArticleMap, event.getProgress());
        }
    }

    /**
     * Updates view when the article state changes
     *
     * @param event Event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticleStateUpdated(ArticleStateUpdateEvent event) {

        if (mArticleMap == null || event == null)
            return;

        // Ids are compared as strings, so a String "7" and a number 7 match.
        if (String.valueOf(mArticleMap.get("id")).equals(String.valueOf(event.getArticleMap().get("id")))) {
            mArticleMap = event.getArticleMap();
            // Event-driven refreshes pass false, so only setContent can bring up the delete icon.
            updateView(false);
        }
    }

    /**
     * Updates view when the article is added to downloads list
     *
     * @param event Event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticleAddedToDownloads(NitroEvent event) {

        // Every NitroEvent arrives here, so other types are dropped before the extra data is cast.
        if (!"download_added".equals(event.getEventType()))
            return;

        HashMap eventDataMap = (HashMap) event.getExtraData();

        if (mArticleMap == null)
            return;

        if (String.valueOf(mArticleMap.get("id")).equals(String.valueOf(eventDataMap.get("id")))) {
            // The event's map replaces the bound article, so later clicks send this data.
            mArticleMap = eventDataMap;
            updateView(false);
        }
    }
}

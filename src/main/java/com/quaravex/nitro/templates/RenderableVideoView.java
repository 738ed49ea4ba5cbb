/*
 * A video view that plays HLS streams through an ExoPlayer, shows a countdown overlay near the end
 * of each video before moving on to the next article, and records how long content was actually
 * watched. onFinishInflate reads two timers from client config, finds the child views, builds the
 * player and installs a listener. That listener drives both the overlay polling loop and the
 * one-second usage ticker. loadUrl then prepares a media source and resets tracking state. The
 * usage counters are shared by the ticker, the timeline and seek callbacks, and the record
 * builder; records go to StreamingTrackingManager on timeline change, every configured number of
 * counted seconds, and on detach. Inflation must finish before loadUrl or the control methods are
 * called, since the player and views are created there.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.PlayerManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.managers.StreamingTrackingManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class RenderableVideoView extends RenderableConstraintLayout implements Renderable {
	/**
	 * Delay between overlay checks; at 41 ms the check runs roughly 24 times per second.
	 */
	private static final int FRAME_TIME_IN_MILLIS = 41;
	/**
	 * Client config key for how many seconds before the end the overlay appears; the value goes
	 * through Integer.parseInt, so a non-integer setting throws during inflation.
	 */
	public static final String NEXT_VIDEO_TIMER = "nextVideoTimer";
	public static final String NEXT_VIDEO_TIMER_DEFAULT_VALUE = "3";
	/**
	 * Maximum of the countdown bar; getNextVideoProgress scales to 0..100 itself, so the two must
	 * stay equal.
	 */
	private static final int NEXT_VIDEO_PROGRESS_STEPS = 100;
	/**
	 * Client config key for how many counted seconds pass between partial tracking records; a
	 * value of 0 would make the modulo in updateStreamingTime throw.
	 */
	public static final String STREAMING_TRACKING_TIMER = "streamingTrackingTimer";
	public static final String STREAMING_TRACKING_TIMER_DEFAULT_VALUE = "15";

	private SimpleExoPlayer mPlayer;
	private DefaultTrackSelector mTrackSelector;
	private Handler mUpdateStreamingTimeHandler = new Handler();
	private Runnable mUpdateStreamingTimeRunnable;
	/**
	 * Seconds played since the last seek or timeline change.
	 */
	private long mCurrentUsageDuration;
	/**
	 * Seconds played in the current timeline; reported as usageDuration.
	 */
	private long mTotalUsageDuration;
	/**
	 * Longest run of mCurrentUsageDuration seen in the current timeline.
	 */
	private long mMaxUsageDuration;
	private String mArticleId;
	/**
	 * Ticket sent with each record; it is filled from the article when it is empty or holds the
	 * text "null".
	 */
	private String mStreamingTrackingTicket;
	private boolean mPaused;
	private boolean mBuffering;
	private PlayerView mPlayerView;
	private ProgressBar mProgressBar;
	private Callback mCallback;
	private ConstraintLayout mNextVideoTimerLayout;
	private ProgressBar mNextVideoProgressBar;
	private TextView mNextVideoText;
	private TextView mRemainingTimeText;
	private AppCompatImageView mPlayNextVideoImage;
	private DynamicButton mCancelButton;
	/**
	 * Set by the cancel button; it blocks auto-advance and freezes the countdown until
	 * resetNextVideoOverlay clears it.
	 */
	private boolean mCanceledNextProgressTimer;
	private Runnable mUpdateProgressAction;
	private int mStreamingTrackingTimer;
	/**
	 * Replaced on each playVideo call and the old one removed, so at most one article-change
	 * listener is attached.
	 */
	private Player.EventListener mArticleChangedListener;

	public RenderableVideoView(Context context) {
		super(context);
		_init();
	}

	public RenderableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init();
	}

	public RenderableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_init();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		String timerInSeconds = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(NEXT_VIDEO_TIMER, NEXT_VIDEO_TIMER_DEFAULT_VALUE);
		// Converts the configured seconds to milliseconds, e.g. "3" gives 3000; the lambdas below
		// capture this value.
		long nextVideoProgressTimer = TimeUnit.SECONDS.toMillis(Integer.parseInt(timerInSeconds));

		String streamingTrackingTimerString = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(STREAMING_TRACKING_TIMER, STREAMING_TRACKING_TIMER_DEFAULT_VALUE);
		mStreamingTrackingTimer = Integer.parseInt(streamingTrackingTimerString);
		
		mPlayerView = findViewById(R.id.playerView);
		mProgressBar = findViewById(R.id.progress_bar);
		mNextVideoTimerLayout = findViewById(R.id.next_video_timer_layout);
		mNextVideoProgressBar = findViewById(R.id.next_video_timer_progress);
		mNextVideoText = findViewById(R.id.next_video_text);
		mRemainingTimeText = findViewById(R.id.next_video_remaining_time);
		mPlayNextVideoImage = findViewById(R.id.play_next);
		mCancelButton = findViewById(R.id.cancel_next_video_timer);
		mCancelButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.videos_track_next_timer_cancel));
		mNextVideoProgressBar.setMax(NEXT_VIDEO_PROGRESS_STEPS);
		mNextVideoProgressBar.setSecondaryProgress(NEXT_VIDEO_PROGRESS_STEPS);

		mPlayNextVideoImage.setOnClickListener(view -> {
			NitroApplication.getInstance().getAnalyticsManager().trackEvent("Video Details", "Auto Play tapped");
			PlayerManager.getInstance().playNext();
		});

		mUpdateStreamingTimeRunnable = this::updateStreamingTime;
		// checkRemainingTime reposts this action after each run, so once started it forms a
		// polling loop that runs until removeCallbacks stops it.
		mUpdateProgressAction = () -> {
			checkRemainingTime(nextVideoProgressTimer);
		};

		mCancelButton.setOnClickListener(v -> mCanceledNextProgressTimer = true);

		mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

		// _init does nothing, so on first inflation both are null and get created here.
		if (mPlayer == null) {
			if (mTrackSelector == null) {
				mTrackSelector = new DefaultTrackSelector();
				DefaultTrackSelector.Parameters videoTrackSelectionParameters = new DefaultTrackSelector.ParametersBuilder().build();
				mTrackSelector.setParameters(videoTrackSelectionParameters);
			}
			mPlayer = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(mTrackSelector).build();
		}

		mPlayerView.setPlayer(mPlayer);

		mPlayer.addListener(new Player.EventListener() {
			@Override
			public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
				// Sends the final record for the previous content before the counters are zeroed;
				// reversing these steps would report zero durations.
				StreamingTrackingManager.getInstance().addTrackingRecord(getStreamingTrackingRecord(false));
				mCurrentUsageDuration = 0;
				mTotalUsageDuration = 0;
				mMaxUsageDuration = 0;
			}

			@Override
			public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
				// Each non-null selection is cast to ExoTrackSelection so its selected format can
				// be read; the language passed to the callback may be null.
				for (TrackSelection trackSelection : trackSelections.getAll()) {
					if (trackSelection != null) {
						Format format = ((ExoTrackSelection) trackSelection).getSelectedFormat();
						if (MimeTypes.isAudio(format.sampleMimeType)) {
							String language = format.language;
							if (mCallback != null) {
								mCallback.onAudioLanguageChanged(language);
							}
						}
					}
				}
			}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				// Paused state is read from the player rather than the parameter.
				mPaused = !mPlayer.getPlayWhenReady();
				mBuffering = playbackState == Player.STATE_BUFFERING;

				if (mCallback != null) {
					mCallback.onPlayerStateChanged(playWhenReady, playbackState);
				}

				// Refreshes the overlay at once and starts the polling loop on every state change.
				checkRemainingTime(nextVideoProgressTimer);

				if (playbackState == Player.STATE_BUFFERING) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else if (playbackState == Player.STATE_ENDED && !mCanceledNextProgressTimer) {
					removeCallbacks(mUpdateProgressAction);
					PlayerManager.getInstance().playNext();
				} else {
					mProgressBar.setVisibility(View.INVISIBLE);
				}

				if (playWhenReady) {
					checkRemainingTime(nextVideoProgressTimer);
					// Removes any pending tick before calling directly, so only one ticker chain
					// runs; the direct call counts a second right away.
					mUpdateStreamingTimeHandler.removeCallbacks(mUpdateStreamingTimeRunnable);
					updateStreamingTime();
				} else {
					// Stops overlay polling while paused; it restarts on the next state change
					// with playWhenReady.
					removeCallbacks(mUpdateProgressAction);
				}


				// The screen is kept on only while the player is set to play and is ready or
				// buffering.
				if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
					mPlayerView.setKeepScreenOn(false);
				} else { // STATE_READY or STATE_BUFFERING
					mPlayerView.setKeepScreenOn(true);
				}
			}
			
			@Override
			public void onSeekProcessed() {
				// A seek ends the current uninterrupted run but leaves the total and the maximum
				// untouched.
				mCurrentUsageDuration = 0;
			}
		});
	}

	/**
	 * Example: duration 60000, position 58000, timer 3000 gives remaining 2000, which is at most
	 * 3000, so the overlay is shown. getDuration returns a negative unset value while the length
	 * is unknown, and the duration > 0 test keeps that case on the reset path.
	 */
	private void checkRemainingTime(long nextVideoProgressTimer) {
		long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
		long duration = mPlayer == null ? 0 : mPlayer.getDuration();
		long remaining = duration - position;
		if (remaining <= nextVideoProgressTimer && mPlayer != null && (mPlayer.getDuration() > 0))  {
			showNextVideoOverlay(nextVideoProgressTimer, remaining);
		} else {
			// Resetting also clears the cancel flag, so a cancel only lasts while playback is
			// inside the final window.
			resetNextVideoOverlay();
		}
		postDelayed(mUpdateProgressAction, FRAME_TIME_IN_MILLIS);
	}

	private void updateStreamingTime() {
		// Counts only while playing and not buffering; otherwise nothing is reposted and the chain
		// stops until the next play state change restarts it.
		if (!mPaused && !mBuffering) {
			mCurrentUsageDuration++;
			mTotalUsageDuration++;

			mMaxUsageDuration = mCurrentUsageDuration > mMaxUsageDuration ? mCurrentUsageDuration : mMaxUsageDuration;
			LoggerManager.debug("updateStreaming  current " + mCurrentUsageDuration + "  total " + mTotalUsageDuration + "  max " + mMaxUsageDuration);
			// With a timer of 15, partial records go out at total 15, 30, 45 and so on.
			if (mTotalUsageDuration % mStreamingTrackingTimer == 0) {
				StreamingTrackingManager.getInstance().addTrackingRecord(getStreamingTrackingRecord(true));
			}

			mUpdateStreamingTimeHandler.postDelayed(mUpdateStreamingTimeRunnable, 1000);
		}
	}

	/**
	 * isPartial is true for the periodic records and false for the ones sent on timeline change or
	 * detach.
	 */
	private HashMap<String, Object> getStreamingTrackingRecord(boolean isPartial) {
		HashMap<String, Object> article = DataManager.getInstance().getArticleById(mArticleId);
		if(article != null) {
			if(TextUtils.isEmpty(mStreamingTrackingTicket) || mStreamingTrackingTicket.equals("null")){
				mStreamingTrackingTicket = (String)article.get("ticket");
			}
		}
		HashMap<String, Object> record = new HashMap<>();
		record.put("ticket", mStreamingTrackingTicket);
		// Durations are whole seconds, narrowed to int for the record.
		record.put("usageDuration", (int)mTotalUsageDuration);
		record.put("maxUsageDuration", (int)mMaxUsageDuration);
		record.put("offline", !Utils.isOnline());
		record.put("partial", isPartial);
		return record;
	}

	private void showNextVideoOverlay(long nextVideoProgressTimer, long remaining) {
		HashMap<String, Object> nextArticle = PlayerManager.getInstance().getNextArticle();

		String nextVideoTitle = String.valueOf(nextArticle.get("title"));
		// After a cancel the bar is shown full and the cancel button hidden; the remaining time
		// text is left as it was.
		if (mCanceledNextProgressTimer) {
			mNextVideoProgressBar.setProgress(NEXT_VIDEO_PROGRESS_STEPS);
			mNextVideoText.setText(nextVideoTitle);

			mCancelButton.setVisibility(INVISIBLE);
			return;
		}

		mNextVideoProgressBar.setProgress(getNextVideoProgress(nextVideoProgressTimer, remaining));
		// toSeconds truncates, so 2500 ms selects and shows 2. The plural resource's text is then
		// used as a name to look up the translated format string.
		String remainingTimeLabel = getResources().getQuantityString(R.plurals.seconds_number_label, (int) TimeUnit.MILLISECONDS.toSeconds(remaining));
		remainingTimeLabel = String.format(NitroApplication.getInstance().getLocalizationManager().getTranslatedStringByName(remainingTimeLabel), (int) TimeUnit.MILLISECONDS.toSeconds(remaining));

		mNextVideoText.setText(nextVideoTitle);
		mRemainingTimeText.setText(remainingTimeLabel);

		// This method runs on every poll, so the analytics event fires only on the change from
		// hidden to visible.
		if (mNextVideoTimerLayout.getVisibility() != VISIBLE) {
			Renderable.track("Auto Play overlay", "Video Details");
		}
		mNextVideoTimerLayout.setVisibility(VISIBLE);
	}

	private void resetNextVideoOverlay() {
		mCancelButton.setVisibility(VISIBLE);
		mNextVideoTimerLayout.setVisibility(GONE);
		mCanceledNextProgressTimer = false;
	}

	private void playVideo(Uri uri, String articleId) {
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getActivity(this), new DefaultHttpDataSourceFactory(SettingsManager.getUserAgent()));
		HlsMediaSource mediaSource;
		// Saved articles read through the download cache, with the HTTP source as the upstream.
		if (DataManager.getInstance().isArticleSaved(articleId)) {
			CacheDataSourceFactory cacheDataSourceFactory = new CacheDataSourceFactory(SettingsManager.getDownloadCache(), dataSourceFactory);
			mediaSource = new HlsMediaSource.Factory(cacheDataSourceFactory).createMediaSource(uri);
		} else {
			mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
		}
		mPlayer.prepare(mediaSource);
		mPlayer.setPlayWhenReady(true);
		if (mArticleChangedListener != null) {
			mPlayer.removeListener(mArticleChangedListener);
		}
		mArticleChangedListener = new Player.EventListener() {
			@Override
			public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
				// Posts the id of PlayerManager's current article on every track change of the new
				// content.
				EventBus.getDefault().post(new NitroEvent("current_played_article_changed", PlayerManager.getInstance().getCurrentArticle().get("id")));
			}
		};
		mPlayer.addListener(mArticleChangedListener);
	}

	@Override
	public void onDestroyActivity() {
		mPlayer.release();
		mUpdateStreamingTimeHandler.removeCallbacks(mUpdateStreamingTimeRunnable);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mPlayer.release();
		// A final record is sent only if an article was ever loaded.
		if (mArticleId != null) {
			StreamingTrackingManager.getInstance().addTrackingRecord(getStreamingTrackingRecord(false));
		}
		mUpdateStreamingTimeHandler.removeCallbacks(mUpdateStreamingTimeRunnable);
	}

	@Override
	public void setData(HashMap<String, Object> field) {
		super.setData(field);
	}

	public void showVideoControls() {
		mPlayerView.setUseController(true);
		mPlayerView.setControllerShowTimeoutMs(0);
		mPlayerView.setControllerHideOnTouch(false);
		mPlayerView.showController();
	}

	public void hideVideoControls() {
		mPlayerView.setUseController(false);
		mPlayerView.hideController();
	}

	public void loadUrl(String urlToLoad, String articleId, String ticket) {
		// Stops the old ticker so counting resumes only from the new playback's state callbacks.
		mUpdateStreamingTimeHandler.removeCallbacks(mUpdateStreamingTimeRunnable);
		mArticleId = articleId;
		playVideo(Uri.parse(urlToLoad), articleId);
		// The ticket is set after playVideo and overrides any ticket looked up from the article.
		mStreamingTrackingTicket = ticket;
	}
	
	public void resumeVideo() {
		if(mPlayer != null){
			NitroApplication.getInstance().getAnalyticsManager().trackEvent("Video Details", "Resume Video");
			mPlayer.setPlayWhenReady(true);
		}
	}
	
	public void pauseVideo() {
		if(mPlayer != null){
			NitroApplication.getInstance().getAnalyticsManager().trackEvent("Video Details", "Pause Video");
			mPlayer.setPlayWhenReady(false);
		}
	}

	public void changeAudioLanguage(String lang) {
		// Builds on the current parameters, so other settings are kept, while also capping video
		// at SD size.
		mTrackSelector.setParameters(mTrackSelector.buildUponParameters()
				.setMaxVideoSizeSd()
				.setPreferredAudioLanguage(lang));
	}

	public DefaultTrackSelector getTrackSelector() {
		return mTrackSelector;
	}

	/**
	 * Only the first format of each track group is checked; groups without an audio mime type, an
	 * id or a language are skipped, and repeated languages are not merged.
	 */
	public List<String> getAvailableAudioLangs() {
		List<String> langList = new ArrayList<>();
		TrackGroupArray trackGroups = mPlayer.getCurrentTrackGroups();
		for (int i = 0; i < trackGroups.length; i++) {
			Format format = mPlayer.getCurrentTrackGroups().get(i).getFormat(0);
			String mediaType = format.sampleMimeType;
			String language = format.language;
			String id = format.id;
			if (mediaType == null || !mediaType.contains("audio")) {
				continue;
			}
			if (id == null) {
				continue;
			}
			if (language == null) {
				continue;
			}
			langList.add(language);
		}
		return langList;
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Fraction of the countdown elapsed: timer 3000 and remaining 750 give (2250 / 3000) * 100 =
	 * 75, and remaining 0 gives 100. Callers pass remaining no greater than the timer, so the
	 * result stays within 0..100.
	 */
	private int getNextVideoProgress(double nextVideoProgressTimer, double remainingTimeInMillis) {
		return (int)((nextVideoProgressTimer - remainingTimeInMillis) / nextVideoProgressTimer * 100);
	}

	/**
	 * onPlayerStateChanged is called after the paused and buffering flags are updated;
	 * onAudioLanguageChanged is called for each selected audio format.
	 */
	public interface Callback {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onAudioLanguageChanged(String language);
	}

	/**
	 * Called by each constructor but empty, so all setup happens in onFinishInflate.
	 */
	private void _init() {
	}
}

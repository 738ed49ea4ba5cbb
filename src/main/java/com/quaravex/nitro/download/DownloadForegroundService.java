/*
 * Runs one download at a time inside an Android foreground service, driven by intents that start,
 * pause or cancel it. onCreate takes the current operation from APIManager and goes foreground
 * with its progress notification. onStartCommand reads the intent extras and starts a worker
 * thread that either streams the response body APIManager already holds into a file (downloadFile)
 * or runs an HLS download into the download cache (downloadVideo). Both paths publish progress to
 * the notification and EventBus, then end through onDownloadHalted, proceedDownloadFailure or
 * onDownloadFinished, which tell APIManager and stop the service. The pause and cancel flags are
 * shared between the intent handler and the worker thread.
 */
package com.quaravex.nitro.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.NotificationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

public class DownloadForegroundService extends Service
{
	private static final String LOG_TAG = "DownloadForegroundService";

	/**
	 * The network stream is read ahead in 32 KiB (32 * 1024 bytes), the loop copies it in 2 KiB
	 * chunks, and the file side buffers 8 KiB before each write.
	 */
	private static final int BUFFER_SIZE_IN = 32 * (1 << 10);
	private static final int BUFFER_SIZE_OUT = 8 * (1 << 10);
	private static final int BUFFER_SIZE_INTERMEDIATE = 2 * (1 << 10);

	/**
	 * DOWNLOAD starts a worker thread. PAUSE and CANCEL only set flags that the running copy loop
	 * polls. The _SERVICE variants hand the current request to APIManager instead.
	 */
	public static String DOWNLOAD_ACTION = "download";
	public static String CANCEL_ACTION = "cancel";
	public static String PAUSE_ACTION = "pause";
	public static String CANCEL_SERVICE_ACTION = "cancel_service";
	public static String PAUSE_SERVICE_ACTION = "pause_service";
	public static String RESPONSE_CODE_KEY = "responseCode";
	public static String INITIAL_BYTES_KEY = "initial_bytes";
	public static String VIDEO_URL = "videoUrl";

	/**
	 * Progress updates are posted under this id, while onCreate passes
	 * NotificationUtils.NOTIFICATION_ID_DOWNLOAD to startForeground.
	 */
	public static int NOTIFICATION_FOREGROUND_SERVICE = 101;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private APIManager.DownloadOperation mCurrentDownload;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, so they are
	 * volatile. Every finishing path that goes through onDownloadFinished clears them.
	 */
	private volatile boolean mShouldPause;
	private volatile boolean mShouldCancel;
	/**
	 * Both are filled from the DOWNLOAD intent. A non-zero initial byte count means resume: the
	 * file is opened for append and progress starts from that offset.
	 */
	private int mResponseCode = -1;
	private long mInitialBytes = 0;
	/**
	 * The last whole percent that downloadVideo saw, used to publish at most one update per
	 * percentage point.
	 */
	private int mPreviousPercentDownloaded = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = NotificationUtils.getManager();
		mCurrentDownload = APIManager.getInstance().getCurrentDownload();
		mBuilder = NotificationUtils.getNotificationBuilder();
		// startForeground is called only when APIManager already has a current operation with a
		// request. The notification uses that request's notification id, title and content type.
		if(mCurrentDownload!=null && mCurrentDownload.getDownloadRequest()!=null) {
			final Notification notification = NotificationUtils.getProgressNotification(mBuilder,
					mCurrentDownload.getDownloadRequest().getNotification(),
					mCurrentDownload.getDownloadRequest().getNotificationTitle(),mCurrentDownload.getDownloadRequest().getContentType());

			startForeground(NotificationUtils.NOTIFICATION_ID_DOWNLOAD, notification);
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		// The system redelivers a null intent when it restarts a sticky service, so there is
		// nothing to act on.
		if(intent == null){
			return Service.START_STICKY;
		}

		mCurrentDownload = APIManager.getInstance().getCurrentDownload();

		if (DOWNLOAD_ACTION.equals(intent.getAction())) {
			// getInt and getLong return 0 for missing keys. A DOWNLOAD intent without any extras
			// returns early and starts no work.
			if(intent.getExtras()!=null) {
				mResponseCode = intent.getExtras().getInt(RESPONSE_CODE_KEY);
				mInitialBytes = intent.getExtras().getLong(INITIAL_BYTES_KEY);
			}else{
				return Service.START_STICKY;
			}
			// Blocking network and file I/O run on a fresh thread, off the main thread. A missing
			// or empty VIDEO_URL selects the plain file download.
			new Thread(() -> {
				if(TextUtils.isEmpty(intent.getStringExtra(VIDEO_URL))) {
					downloadFile(mResponseCode,mInitialBytes);
				} else {
					downloadVideo(intent.getStringExtra(VIDEO_URL));
				}
			}).start();
			LoggerManager.info(LOG_TAG, "Received Start Foreground Intent ");
		} else if (PAUSE_ACTION.equals(intent.getAction())) {
			mShouldPause = true;
			LoggerManager.info(LOG_TAG, "Pause");
		} else if (PAUSE_SERVICE_ACTION.equals(intent.getAction())) {
			LoggerManager.info(LOG_TAG, "Pause service");
			APIManager.getInstance().pauseDownload(mCurrentDownload.getDownloadRequest());
		} else if (CANCEL_ACTION.equals(intent.getAction())) {
			mShouldCancel = true;
			LoggerManager.info(LOG_TAG, "Cancel");
		} else if (CANCEL_SERVICE_ACTION.equals(intent.getAction())) {
			LoggerManager.info(LOG_TAG, "cancel service");
			APIManager.getInstance().cancelDownload(mCurrentDownload.getDownloadRequest());
			EventBus.getDefault().post(new NitroEvent("download_cancel"));
		}
		return Service.START_STICKY;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LoggerManager.info(LOG_TAG, "In onDestroy");
	}

	/**
	 * Checks that the chosen storage is writable and large enough for the whole file. It then
	 * copies the body to the file, publishing progress about once per second. Cancel deletes the
	 * partial file, while pause keeps it so a later resume can append. Network timeouts and socket
	 * errors trigger an automatic pause and resume. Other errors are reported to APIManager.
	 */
	private void downloadFile(final int responseCode, long initialBytes) {
		InputStream is = null;
		OutputStream os = null;
		try {
			long fileSize;
			byte data[] = new byte[BUFFER_SIZE_INTERMEDIATE];
			long start;
			final ResponseBody response = APIManager.getInstance().getDownloadResponseBody();
			fileSize = response.contentLength();
			// On resume the body holds only the remaining bytes, so the saved prefix is added
			// back. For example, 40 MB already saved plus 60 MB remaining gives 100 MB, and
			// progress starts at 40%.
			fileSize += initialBytes;
			boolean isSavedExternal = mCurrentDownload.getDownloadRequest().isSavedExternal();
			if (isSavedExternal && Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()))
			{
				proceedDownloadFailure(APIManager.ApiManagerCallback.EXTERNAL_STORAGE_NOT_WRITABLE);
				return;
			}
			if (FileUtils.sdCardExists()) {
				if (!FileUtils.checkStorageAvailabilityWhenSDCardExist(isSavedExternal, fileSize)) {
					proceedDownloadFailure(APIManager.ApiManagerCallback.NO_ENOUGH_DISK_SPACE);
					return;
				}
			}
			else {
				final double freeSpace = FileUtils.getFileFreeSpace(FileUtils.getFileDirectory(isSavedExternal));
				final long requiredSpaceBeforeInstallation = FileUtils.getRequiredSpaceBeforeInstallation(fileSize, isSavedExternal);
				if (freeSpace < requiredSpaceBeforeInstallation) {
					proceedDownloadFailure(APIManager.ApiManagerCallback.NO_ENOUGH_DISK_SPACE);
					return;
				}
			}

			is = new BufferedInputStream(response.byteStream(), BUFFER_SIZE_IN);
			final String downloadFilePathname = FileUtils.createDownloadFile(mCurrentDownload.getDownloadRequest()).getAbsolutePath();
			LoggerManager.debug("Download to file : %s", downloadFilePathname);
			File file = new File(downloadFilePathname);
			// Append only when resuming, so new bytes follow the saved prefix. Otherwise the file
			// is truncated.
			os = new BufferedOutputStream(new FileOutputStream(file,initialBytes != 0), BUFFER_SIZE_OUT);
			start = System.currentTimeMillis();
			int progress = 1;
			int percent = (int) (initialBytes * 100 / fileSize);
			final EventBus eventBus = EventBus.getDefault();
			FileDownloadingProgressEvent event = new FileDownloadingProgressEvent(percent,mCurrentDownload.getDownloadRequest().getArticleId(),fileSize, initialBytes);
			final String downloadNotificationText = LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadService_notification_install_download_inProgress);
			int count;
			// read runs before the flags are checked, so once pause or cancel is set, the chunk
			// just read is not written.
			while ((count = is.read(data)) != -1 && !mShouldCancel && !mShouldPause) {
				initialBytes += count;
				// progress counts elapsed seconds: the nth update fires once more than n seconds
				// have passed since start. Only one update can fire per chunk, so after a stall
				// the updates catch up one chunk at a time.
				if (System.currentTimeMillis() - start > progress * 1000) {
					progress += 1;
					percent = (int) (initialBytes * 100 / fileSize);
					LoggerManager.debug("Download article id %s with progress %s", mCurrentDownload.getDownloadRequest().getArticleId(), percent);
					event.setProgress(percent);
					event.setCurrentSize(initialBytes);
					mBuilder.setContentText(downloadNotificationText).setProgress(100, percent, false);
					mNotificationManager.notify(NOTIFICATION_FOREGROUND_SERVICE, mBuilder.build());
					eventBus.post(event);
				}
				os.write(data, 0, count);
			}
			os.flush();
			os.close();
			is.close();
			// After a cancel the partial file is deleted and 0% is posted. After a pause or a full
			// copy the file is kept and its permissions are set below.
			if(mShouldCancel){
				file.delete();
				event.setProgress(0);
				eventBus.post(event);
			}else{
				// Readable and executable by everyone, writable only by the owner.
				file.setExecutable(true, false);
				file.setReadable(true, false);
				file.setWritable(true, true);
			}
		}catch (Throwable e){
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(is);
			if(APIManager.isTimeOutException(e) || e instanceof SocketException){
				// The request is captured first because onDownloadFinished clears
				// mCurrentDownload. It is resumed after a one-second wait.
				DownloadRequest request = mCurrentDownload.getDownloadRequest();
				APIManager.getInstance().pauseDownload(mCurrentDownload.getDownloadRequest());
				onDownloadFinished();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				}
				APIManager.getInstance().resumeDownload(request);
				return;
			}
			// With no current operation there is no request to report, so the service just
			// finishes.
			if(mCurrentDownload !=null){
				// onDownloadFailed has told APIManager that the download finished
				APIManager.getInstance().onDownloadFailed(null, e, mCurrentDownload.getDownloadRequest(),responseCode);
				mCurrentDownload = null;
				mShouldPause = false;
				mShouldCancel = false;
				closeService();
				return;
			}
			onDownloadFinished();
			return;
		}

		// Reached after the stream ends or after a pause or cancel stops the loop.
		onDownloadHalted(responseCode);
	}

	/**
	 * Reports the storage or transfer error code for the current request, if any, and then
	 * finishes the service.
	 */
	private void proceedDownloadFailure(int errorCode)
	{
		if(mCurrentDownload !=null){
			APIManager.getInstance().onDownloadFailed(null, "Download failed with failure code: " + errorCode, mCurrentDownload.getDownloadRequest(), errorCode);
		}
		onDownloadFinished();
	}

	/**
	 * On a full download, marks the article as no longer downloading and runs the post-download
	 * processor. On pause or cancel it reports HTTP_OK (200) in place of the intent's code. Either
	 * way the callback is notified before the service finishes.
	 */
	private void onDownloadHalted(final int responseCode) {
		if (mCurrentDownload != null) {
			int responseCodeStatus = responseCode;
			if(!mShouldCancel && !mShouldPause) {
				Library.getStateManager().finishOperation(mCurrentDownload.getDownloadRequest().getArticleData(), ArticleState.DOWNLOADING);
				postProcessDownload();
			}else{
				responseCodeStatus = HttpURLConnection.HTTP_OK;
			}

			APIManager.getInstance().notifyCallback(mCurrentDownload.getDownloadRequest(),
					mCurrentDownload.getCall(), null, null, responseCodeStatus);

		}
		onDownloadFinished();
	}

	/**
	 * Clears the shared operation and flags, tells APIManager, and stops the service.
	 */
	public void onDownloadFinished() {
		mCurrentDownload = null;
		mShouldPause = false;
		mShouldCancel = false;
		APIManager.getInstance().onDownloadFinished();
		closeService();
	}


	private void postProcessDownload() {
		final PostDownloadProcessor downloadProcessor = mCurrentDownload.getDownloadRequest().getPostDownloadProcessor();
		if (downloadProcessor != null) {
			downloadProcessor.process(mCurrentDownload.getDownloadRequest());
		}
	}

	private void closeService() {
		stopForeground(true);
		stopSelf();
	}

	/**
	 * startForegroundService expects the service to call startForeground soon after it starts.
	 * onCreate does so only when a current download exists.
	 */
	public static void startDownloadService(Context context, int code, long initialBytes, String action) {
		ContextCompat.startForegroundService(context, getDownloadServiceIntent(context, code, initialBytes, action));
	}

	public static void startDownloadService(Context context, int code, String url, String action) {
		ContextCompat.startForegroundService(context, getDownloadServiceIntent(context, code, url, action));
	}

	public static Intent getDownloadServiceIntent(Context context, int code, long initialBytes, String action) {
		Intent intent = new Intent(context, DownloadForegroundService.class);
		intent.setAction(action);
		intent.putExtra(RESPONSE_CODE_KEY, code);
		intent.putExtra(INITIAL_BYTES_KEY,initialBytes);
		return intent;
	}

	public static Intent getDownloadServiceIntent(Context context, int code, String url, String action) {
		Intent intent = new Intent(context, DownloadForegroundService.class);
		intent.setAction(action);
		intent.putExtra(RESPONSE_CODE_KEY, code);
		intent.putExtra(VIDEO_URL,url);
		return intent;
	}

	/**
	 * Runs the HLS download synchronously on the worker thread. Cancel is checked inside the
	 * progress callback, so it takes effect at the next progress report.
	 */
	private void downloadVideo(String url) {
		try {
			final HlsDownloader downloader = SettingsManager.getHlsDownloader(url,SettingsManager.getDownloadCache());
			downloader.download((bytesDownloaded, totalBytesEstimated, percentDownloaded) -> {
				if (mShouldCancel)
				{
					downloader.cancel();
					onDownloadHalted(mResponseCode);
				} else {
					LoggerManager.debug("Download article id %s with progress %s", mCurrentDownload.getDownloadRequest().getArticleId(), percentDownloaded);
					if (percentDownloaded == 100) {
						LoggerManager.debug("finish download article id %s with progress %s", mCurrentDownload.getDownloadRequest().getArticleId(), percentDownloaded);
						EventBus.getDefault().post(new NitroEvent("download_finish"));
						onDownloadHalted(mResponseCode);
					} else if ((int) percentDownloaded >= (mPreviousPercentDownloaded + 1)) {
						final FileDownloadingProgressEvent event = new FileDownloadingProgressEvent((int) percentDownloaded,mCurrentDownload.getDownloadRequest().getArticleId(),totalBytesEstimated, bytesDownloaded);
						final String downloadNotificationText = LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadService_notification_install_download_inProgress);
						mBuilder.setContentText(downloadNotificationText).setProgress(100, (int) percentDownloaded, false);
						mNotificationManager.notify(NOTIFICATION_FOREGROUND_SERVICE, mBuilder.build());
						EventBus.getDefault().post(event);
					}
					mPreviousPercentDownloaded = (int) percentDownloaded;
				}
			});
		} catch (IOException e) {
			// A failure that follows a cancel is not reported as a download failure.
			if (!mShouldCancel)
			{
				proceedDownloadFailure(-1);
			}
			e.printStackTrace();
		} catch (InterruptedException e) {
			// An interrupted download is only logged, and the service is not finished here.
			e.printStackTrace();
		} catch (Exception e) {
			if (!mShouldCancel)
			{
				proceedDownloadFailure(-1);
			}
			e.printStackTrace();
		}
	}

}

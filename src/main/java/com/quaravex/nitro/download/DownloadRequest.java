/*
 * A serializable description of one download: article data, source URL, storage choice, result
 * callback, notification settings, content type and an optional post-download step. The three
 * public factories and the Builder all fill a key/value map. The private createDownloadRequest
 * reads known keys out of that map, removing most as it goes, and turns any leftover values into
 * call parameters. Two requests are equal when their articles share the same "id".
 */
package com.quaravex.nitro.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.tools.NotificationUtils;
import com.quaravex.nitro.tools.NotificationUtils.NOTIFICATION_ID;

import java.io.Serializable;
import java.util.HashMap;

public class DownloadRequest implements Serializable
{
	/**
	 * Its "id" entry drives equals, hashCode and getArticleId, and the factories read its
	 * "fullDeliveryUrl" entry.
	 */
	private HashMap<String, Object> mArticleData;
	private FileExtension mFileExtension;
	private boolean mSavedExternal;
	private String mUrl;

	/**
	 * Indicates the service name actually used
	 */
	private String mServiceName;

	/**
	 * Indicates the service type actually used
	 */
	private String mServiceType;

	private APIManager.ApiManagerCallback mCallback;
	/**
	 * For the dynamic-URL service this holds only the URL. Otherwise it holds the map values left
	 * over after parsing.
	 */
	private Object[] mParams;
	private boolean mResume;
	private ContentType mContentType;
	private NOTIFICATION_ID mNotification;
	private String mNotificationTitle;
	private PostDownloadProcessor postDownloadProcessor;
	private String destinationFilePath;

	private final static String ARTICLE_DATA_KEY = "articleData";
	private final static String SERVICE_TYPE_KEY = "serviceType";
	private final static String SERVICE_NAME_KEY = "serviceName";
	private final static String FULL_URL_KEY = "fullURL";
	private final static String SAVED_EXTERNAL_KEY = "saveExternal";
	private final static String FILE_EXTENSION_KEY = "fileExtension";
	private final static String CALL_BACK_KEY = "callBack";
	private final static String POST_DOWNLOAD_PROCESSOR_KEY = "postDownloadProcessor";
	private final static String DESTINATION_FILE_PATH_KEY = "destinationFilePath";
	private final static String CONTENT_TYPE_KEY = "contentType";


	/**
	 * Uses the NORMAL_DOWNLOAD notification and no title.
	 */
	public static DownloadRequest createDownloadRequest(@NonNull HashMap<String, Object> articleData, APIManager.ApiManagerCallback callback)
	{
		return createDownloadRequest(articleData, callback, NOTIFICATION_ID.NORMAL_DOWNLOAD, null);
	}

	/**
	 * Leaves the saved-external key absent, so the request defaults to external storage. It always
	 * uses the APK extension and sets no content type.
	 */
	public static DownloadRequest createDownloadRequest(@NonNull HashMap<String, Object> articleData, APIManager.ApiManagerCallback callback
			, NOTIFICATION_ID notification, String notificationTitle)
	{

		HashMap<String, Object> params = new HashMap<>();
		params.put(FULL_URL_KEY, articleData.get("fullDeliveryUrl"));
		params.put(CALL_BACK_KEY, callback);
		params.put(ARTICLE_DATA_KEY, articleData);
		params.put(FILE_EXTENSION_KEY, FileExtension.APK);

		return createDownloadRequest(params, notification, notificationTitle);
	}

	/**
	 * VIDEO requests get no file extension, and every other content type gets APK.
	 */
	public static DownloadRequest createDownloadRequest(@NonNull HashMap<String, Object> articleData, APIManager.ApiManagerCallback callback, @Nullable NotificationUtils.NOTIFICATION_ID notification
			, String notificationTitle, ContentType type)
	{
		HashMap<String, Object> params = new HashMap<>();
		params.put(FULL_URL_KEY, articleData.get("fullDeliveryUrl"));
		params.put(CALL_BACK_KEY, callback);
		params.put(ARTICLE_DATA_KEY, articleData);
		params.put(CONTENT_TYPE_KEY, type);
		if(!ContentType.VIDEO.equals(type)){
			params.put(FILE_EXTENSION_KEY, FileExtension.APK);
		}

		return createDownloadRequest(params, notification, notificationTitle);
	}

	/**
	 * The order of steps matters because each recognised key is removed once read. What remains in
	 * the map becomes the call parameters, unless the dynamic-URL service is chosen.
	 */
	private static DownloadRequest createDownloadRequest(@NonNull final HashMap<String, Object> params, NOTIFICATION_ID notification, String notificationTitle)
	{
		DownloadRequest downloadRequest = new DownloadRequest();
		downloadRequest.setContentType((ContentType) params.get(CONTENT_TYPE_KEY));
		downloadRequest.setFileExtension((FileExtension) params.get(FILE_EXTENSION_KEY));

		// Now remove the values from map
		params.remove(FILE_EXTENSION_KEY);

		downloadRequest.setArticleData((HashMap<String, Object>) params.get(ARTICLE_DATA_KEY));
		params.remove(ARTICLE_DATA_KEY);

		downloadRequest.setCallback((APIManager.ApiManagerCallback) params.get(CALL_BACK_KEY));
		params.remove(CALL_BACK_KEY);

		// Defaults to "download" unless the map names a service type.
		String serviceType = "download";
		if (params.containsKey(SERVICE_TYPE_KEY))
		{
			serviceType = (String) params.get(SERVICE_TYPE_KEY);
			params.remove(SERVICE_TYPE_KEY);
		}
		downloadRequest.setServiceType(serviceType);

		String serviceName = null;
		// An explicit service name wins. Otherwise the presence of the full-URL key, even with a
		// null value, stores the URL and selects "downloadFileUsingDynamicURL". The Builder always
		// inserts that key, so a Builder without setFullDeliveryUrl gets this service with a null
		// URL.
		if (params.containsKey(SERVICE_NAME_KEY))
		{
			serviceName = (String) params.get(SERVICE_NAME_KEY);
			params.remove(SERVICE_NAME_KEY);
		} else if (params.containsKey(FULL_URL_KEY))
		{   // Use this flag if you want to download files from any URL
			downloadRequest.setUrl((String) params.get(FULL_URL_KEY));
			params.remove(FULL_URL_KEY);
			serviceName = "downloadFileUsingDynamicURL";
		}
		downloadRequest.setServiceName(serviceName);

		// The Builder always inserts this key, defaulting to false, so Builder requests save
		// internally unless told otherwise. The factories omit the key and get external storage.
		if (params.containsKey(SAVED_EXTERNAL_KEY))
		{
			downloadRequest.setSavedExternal((boolean) params.get(SAVED_EXTERNAL_KEY));
			params.remove(SAVED_EXTERNAL_KEY);
		} else
		{
			// Save to external by default
			downloadRequest.setSavedExternal(true);
		}

		// Extra params to pass to call
		if ("downloadFileUsingDynamicURL".equals(downloadRequest.getServiceName()))
		{
			downloadRequest.setParams(downloadRequest.getUrl());
		} else if (params.values() != null && !params.values().isEmpty())
		{
			// Leftover values are passed in HashMap iteration order, which does not follow
			// insertion order.
			downloadRequest.setParams(params.values().toArray());
		}

		// A null notification id falls back to NORMAL_DOWNLOAD.
		if (notification == null)
		{
			notification = NOTIFICATION_ID.NORMAL_DOWNLOAD;
		}

		// Only the Builder supplies these keys. A null value set here just leaves the field null.
		if (params.containsKey(POST_DOWNLOAD_PROCESSOR_KEY)) {
			downloadRequest.setPostDownloadProcessor((PostDownloadProcessor) params.get(POST_DOWNLOAD_PROCESSOR_KEY));
		}
		if (params.containsKey(DESTINATION_FILE_PATH_KEY)) {
			downloadRequest.setDestinationFilePath((String) params.get(DESTINATION_FILE_PATH_KEY));
		}

		downloadRequest.setNotification(notification);
		downloadRequest.setNotificationTitle(notificationTitle);

		return downloadRequest;
	}

	public HashMap<String, Object> getArticleData()
	{
		return mArticleData;
	}

	public void setArticleData(HashMap<String, Object> articleData)
	{
		mArticleData = articleData;
	}

	public String getDestinationFilePath() {
		return destinationFilePath;
	}

	public void setDestinationFilePath(String destinationFilePath) {
		this.destinationFilePath = destinationFilePath;
	}

	public FileExtension getFileExtension()
	{
		return mFileExtension;
	}

	public void setFileExtension(FileExtension fileExtension)
	{
		mFileExtension = fileExtension;
	}

	public boolean isSavedExternal()
	{
		return mSavedExternal;
	}

	public void setSavedExternal(boolean savedExternal)
	{
		mSavedExternal = savedExternal;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public String getServiceName()
	{
		return mServiceName;
	}

	public void setServiceName(String serviceName)
	{
		mServiceName = serviceName;
	}

	public String getServiceType()
	{
		return mServiceType;
	}

	public void setServiceType(String serviceType)
	{
		mServiceType = serviceType;
	}

	public APIManager.ApiManagerCallback getCallback()
	{
		return mCallback;
	}

	public void setCallback(APIManager.ApiManagerCallback callback)
	{
		mCallback = callback;
	}

	public void setParams(Object ... params)
	{
		mParams = params;
	}

	public Object[] getParams()
	{
		return mParams;
	}

	public boolean isResume()
	{
		return mResume;
	}

	public void setResume(boolean resume)
	{
		mResume = resume;
	}

	public NOTIFICATION_ID getNotification()
	{
		return mNotification;
	}

	public void setNotification(NOTIFICATION_ID notification)
	{
		mNotification = notification;
	}

	public String getNotificationTitle()
	{
		return mNotificationTitle;
	}

	public void setNotificationTitle(String notificationTitle)
	{
		mNotificationTitle = notificationTitle;
	}

	public ContentType getContentType() { return mContentType; }

	public void setContentType(ContentType contentType)
	{
		mContentType = contentType;
	}

	public PostDownloadProcessor getPostDownloadProcessor() {
		return postDownloadProcessor;
	}

	public void setPostDownloadProcessor(PostDownloadProcessor postDownloadProcessor) {
		this.postDownloadProcessor = postDownloadProcessor;
	}


	/**
	 * A map without an "id" entry yields the string "null", not null, so two such requests compare
	 * equal.
	 */
	public String getArticleId(){
		if(mArticleData == null){
			return null;
		}
		return String.valueOf(mArticleData.get("id"));
	}

	/**
	 * When article data is null, equality falls back to identity. Anything that is not a
	 * DownloadRequest uses Object.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof DownloadRequest){
			DownloadRequest down = (DownloadRequest)o;
			String articleId = getArticleId();
			return articleId != null ? articleId.equals(down.getArticleId()) : this == down;
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		String articleId = getArticleId();
		return articleId != null ? articleId.hashCode() : super.hashCode();
	}

	/**
	 * Collects optional settings and feeds them through the same map parsing as the factories.
	 * Unlike the two factories that take no content type, it does not default the file extension
	 * to APK, and it never sets a content type.
	 */
	public static class Builder {
		private final HashMap<String, Object> articleData;
		private NOTIFICATION_ID notificationId;
		private String notificationTitle;
		private APIManager.ApiManagerCallback apiManagerCallback;
		private FileExtension fileExtension;
		private PostDownloadProcessor postDownloadProcessor;
		private String destinationFilePath;
		private String fullDeliveryUrl;
		private boolean savedExternal;

		public Builder(HashMap<String,Object> articleData) {
			this.articleData = articleData;
		}

		public Builder setNotificationId(@Nullable NOTIFICATION_ID notificationId) {
			this.notificationId = notificationId;
			return this;
		}

		public Builder setNotificationTitle(@Nullable String notificationTitle) {
			this.notificationTitle = notificationTitle;
			return this;
		}

		public Builder setResultCallback(@Nullable APIManager.ApiManagerCallback apiManagerCallback) {
			this.apiManagerCallback = apiManagerCallback;
			return this;
		}

		public Builder setFileExtension(@Nullable FileExtension fileExtension) {
			this.fileExtension = fileExtension;
			return this;
		}

		public Builder setPostDownloadProcessor(@Nullable PostDownloadProcessor postDownloadProcessor) {
			this.postDownloadProcessor = postDownloadProcessor;
			return this;
		}

		public Builder setDestinationFilePath(@Nullable String destinationFilePath) {
			this.destinationFilePath = destinationFilePath;
			return this;
		}

		public Builder setSavedExternal(boolean savedExternal) {
			this.savedExternal = savedExternal;
			return this;
		}

		public Builder setFullDeliveryUrl(String fullDeliveryUrl) {
			this.fullDeliveryUrl = fullDeliveryUrl;
			return this;
		}

		public DownloadRequest build() {
			return createDownloadRequest(createDownloadRequestData(), notificationId, notificationTitle);
		}

		private HashMap<String, Object> createDownloadRequestData() {
			// Every key is inserted even when its value is null, which is what makes the
			// containsKey checks in createDownloadRequest take their branches.
			return new HashMap<String, Object>() {{
				put(DownloadRequest.ARTICLE_DATA_KEY, articleData);
				put(DownloadRequest.POST_DOWNLOAD_PROCESSOR_KEY, postDownloadProcessor);
				put(DownloadRequest.CALL_BACK_KEY, apiManagerCallback);
				put(DownloadRequest.FILE_EXTENSION_KEY, fileExtension);
				put(DownloadRequest.DESTINATION_FILE_PATH_KEY, destinationFilePath);
				put(DownloadRequest.SAVED_EXTERNAL_KEY, savedExternal);
				put(DownloadRequest.FULL_URL_KEY, fullDeliveryUrl);
			}};
		}
	}

	public static enum FileExtension
	{
		APK,
		MP3,
		ZIP;

		/**
		 * Returns the lowercase form of the constant.
		 */
		@Override
		public String toString()
		{
			String value = null;
			switch (this)
			{
			case APK:
				value = "apk";
				break;
			case ZIP:
				value = "zip";
				break;
			case MP3:
				value = "mp3";
			}

			return value;
		}
	}

	public enum DownloadError{
		NULL_GATEWAY_KEY,
		NULL_WALLET_ARTICLE_ID,
		NULL_DEVICE_ID
	}

	public enum DownloadOperation{
		START,
		PAUSE,
		RESUME,
		CANCEL
	}

	/**
	 * createDownloadRequest with a content type gives VIDEO requests no file extension. In the
	 * service, a non-empty VIDEO_URL selects the HLS path.
	 */
	public enum ContentType
	{
		GAME,
		VIDEO
	}
}

/*
 * Turns a JSON API config into one Retrofit service proxy per entry of its services object, all
 * sharing a single OkHttp client that adds headers, retries once after a token refresh on 401, and
 * optionally pins certificates. Callers name a service key and an operation; the matching proxy
 * method is found by reflection, configured default params are appended as a trailing argument,
 * and the call is run either asynchronously with timeout retries or synchronously in a loop.
 * Downloads go through the same reflective lookup but only one runs at a time: others wait in a
 * shared queue, and the pause and cancel flags are checked before the request starts and while
 * bytes are copied to the file. Every download outcome, whether finished, paused, cancelled or
 * failed, ends in onDownloadFinished, which clears the shared state and starts the oldest queued
 * request. Static helpers read service, request and default-param sections of the same config.
 */
package com.quaravex.nitro.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.download.DownloadForegroundService;
import com.quaravex.nitro.download.DownloadRequest;
import com.quaravex.nitro.download.FileDownloadingProgressEvent;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.templates.RenderableWebView;
import com.quaravex.nitro.templates.WebViewClientDelegate;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Process-wide singleton that owns the service proxies, the download queue and the state of the
 * single active download.
 */
public class APIManager {

    /**
     * Created eagerly when the class loads, so the API config must already hold a services object;
     * the constructor reads it without null checks and a failure there surfaces as a class
     * initialization error.
     */
    private static APIManager ourInstance = new APIManager();


    /**
     * Keys of the API config JSON; the public ones are visible to other classes, the private ones
     * are read only here.
     */
    public static final String KEY_SERVICES = "services";
    public static final String KEY_BASE_URL = "baseURL";
    public static final String KEY_REQUEST_PARAMETERS = "requestParams";
    public static final String KEY_LANGUAGE = "lang";
    public static final String KEY_QUERY = "query";
    public static final String KEY_ERROR = "error";
    public static final String KEY_LOGIN_PARAMS = "loginParams";
    public static final String KEY_HTTP_STATUS_CODE = "httpStatusCode";
    public static final String KEY_INCLUDE_CONTENT_TYPES = "inclContTypes";
    private static final String KEY_DEFAULT_PARAMS = "defaultParams";
    private static final String KEY_CERTIFICATES = "certificates";
    private static final String KEY_HOST = "host";
    private static final String KEY_ISSUER_NAME = "issuer";
    private static final String KEY_NUMBER_OF_RETRIES = "numberOfRetries";
    private static final String KEY_PINNED_CERTIFICATES = "pinnedCertificates";
    private static final String KEY_RESPONSE_ON_BACKGROUND_THREAD = "responseOnBackgroundThread";
    private static final String KEY_PATH_PREFIX = "pathPrefix";

    /**
     * The amount of bytes to be read from the InputStream while downloading the file
     */
    private static final int DATA_SIZE = 4096;
    /**
     * Service key to its proxy and retry count, filled once in the constructor and read by
     * getCall, getMethodToInvoke, getService and getNumberOfRetries; a key whose interface class
     * was not found has no entry.
     */
    private HashMap<String, ServiceLookup> mServiceLookUp = new HashMap<>();
    /**
     * Body of the active download's successful response, set in the download callback and cleared
     * by onDownloadFinished.
     */
    private ResponseBody mDownloadResponseBody;
    /**
     * The one download being worked on; while it is non-null, enqueueDownload for a different
     * article only queues the request.
     */
    private DownloadOperation mCurrentDownload;
    /**
     * Pending work per call type, created lazily by getQueue; each LinkedHashSet keeps insertion
     * order, so popQueueItem at index 0 yields the oldest request, and an equal request added
     * twice is stored once.
     */
    private Hashtable<CALL_TYPE, LinkedHashSet<Object>> mQueue;
    private Gson mGson = new Gson();
    /**
     * Pause and cancel requests for the active download; both are reset together by
     * onDownloadFinished and by the pre-start check in enqueueDownload.
     */
    private boolean mShouldPause;
    private boolean mShouldCancel;

    /**
     * For each service, the base URL is baseURL followed by the optional pathPrefix, e.g. "A/" and
     * "b/" give "A/b/"; Retrofit requires the result to end with a slash or build() throws.
     */
    private APIManager() {
        final OkHttpClient client = buildOkHttpClient();
        JsonObject apiConfig = SettingsManager.getInstance().getAPIConfig();
        JsonObject serviceKeys = apiConfig.get(KEY_SERVICES).getAsJsonObject();
        for (String key : serviceKeys.keySet()) {
            JsonObject service = serviceKeys.get(key).getAsJsonObject();
            Class<Retrofit> serviceType = getRetrofitClass(key, service);
            // A service whose interface class cannot be loaded gets no lookup entry, so later
            // calls with that key fail in getCall and are reported with code -2.
            if (serviceType == null) {
                continue;
            }
            String pathPrefix = null;
            if (service.has(KEY_PATH_PREFIX)) {
                pathPrefix = service.get(KEY_PATH_PREFIX).getAsString();
            }

            String serviceURL = String.format("%s%s", service.get(KEY_BASE_URL).getAsString(), pathPrefix == null ? "" : pathPrefix);
            // Absent means false, leaving callbacks on Retrofit's default executor, which on
            // Android is the main thread.
            boolean isResponseOnBackgroundThread =  (service.has(KEY_RESPONSE_ON_BACKGROUND_THREAD) && service.get(KEY_RESPONSE_ON_BACKGROUND_THREAD).getAsBoolean());
            // Absent means 0, and shouldRetry then never allows a second attempt.
            int numberOfRetries = (service.has(KEY_NUMBER_OF_RETRIES) ? service.get(KEY_NUMBER_OF_RETRIES).getAsInt() : 0);
            LoggerManager.debug("Service %s: %s", key, serviceURL);

            Retrofit.Builder builder = new Retrofit.Builder().client(client)
                    .baseUrl(serviceURL)
                    .addConverterFactory(GsonConverterFactory.create());

            if (isResponseOnBackgroundThread) {
                // Each such service gets its own single-thread executor, so its callbacks run one
                // after another off the main thread.
                builder = builder.callbackExecutor(Executors.newSingleThreadExecutor());
            }

            Retrofit retrofit = builder.build();
            // The proxy created here is the object on which getMethodToInvoke looks up declared
            // methods and getCall invokes them.
            Object retrofitService = retrofit.create(serviceType);
            ServiceLookup serviceLookup = new ServiceLookup(retrofitService);
            serviceLookup.setNumberOfRetries(numberOfRetries);
            mServiceLookUp.put(key, serviceLookup);
        }
    }

    /**
     * One client serves every service; HttpInterceptor is added first, so it runs before the
     * issuer check, timeouts are 30 seconds for connect and read, and cache(null) leaves the
     * client without an HTTP response cache.
     */
    private OkHttpClient buildOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new HttpInterceptor())
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(null);

        // Pinning and the issuer check are added only when pinnedCertificates is a non-empty
        // array.
        if (shouldVerifyCertificates()) {
            builder.addInterceptor(buildCertificateIssuerVerificationInterceptor())
                    .certificatePinner(buildHttpsCertificatePinner());
        }

        return builder.build();
    }

    /**
     * Maps each pinned host to its expected issuer name; entries without an issuer element or with
     * an empty host are left out of the builder.
     */
    private Interceptor buildCertificateIssuerVerificationInterceptor() {
        CertificateIssuerVerificationInterceptor.Builder builder = new CertificateIssuerVerificationInterceptor.Builder();
        JsonArray certificatesArray = NitroApplication.getInstance().getSettingsManager().getAPIConfig().getAsJsonArray(KEY_PINNED_CERTIFICATES);
        for (JsonElement certificateEntry : certificatesArray) {
            String host = certificateEntry.getAsJsonObject().get(KEY_HOST).getAsString();
            JsonElement issuerElement = certificateEntry.getAsJsonObject().get(KEY_ISSUER_NAME);
            if(issuerElement != null && !TextUtils.isEmpty(host)){
                builder.add(host,issuerElement.getAsString());
            }
        }
        return builder.build();
    }

    /**
     * True only when the pinnedCertificates array exists and has at least one entry.
     */
    private boolean shouldVerifyCertificates() {
        JsonArray certificatesArray = NitroApplication.getInstance().getSettingsManager().getAPIConfig().getAsJsonArray(KEY_PINNED_CERTIFICATES);
        return certificatesArray != null && certificatesArray.size() > 0;
    }

    /**
     * Every string in a host's certificates array is added as a pin for that host, and an entry
     * whose certificates array is missing or empty adds nothing; with no array at all the default
     * pinner, which pins nothing, is returned.
     */
    @NonNull
    private CertificatePinner buildHttpsCertificatePinner() {
        CertificatePinner certificatePinner;
        JsonArray pinnedCertificatesArray = NitroApplication.getInstance().getSettingsManager().getAPIConfig().getAsJsonArray(KEY_PINNED_CERTIFICATES);
        if (pinnedCertificatesArray == null || pinnedCertificatesArray.size() == 0) {
            return CertificatePinner.DEFAULT;
        }
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        for (JsonElement pinnedCertificateEntry : pinnedCertificatesArray) {
            String host = pinnedCertificateEntry.getAsJsonObject().get(KEY_HOST).getAsString();
            JsonArray certificatesArray = pinnedCertificateEntry.getAsJsonObject().getAsJsonArray(KEY_CERTIFICATES);
            if (certificatesArray != null && certificatesArray.size() != 0) {
                for (JsonElement certificateElement : certificatesArray) {
                    builder.add(host, certificateElement.getAsString());
                }
            }
        }

        certificatePinner = builder.build();
        return certificatePinner;
    }

    /**
     * The interface name is derived from the key: the first character is upper-cased and "Service"
     * appended, so key "content" becomes "ContentService", prefixed by packageName if given,
     * otherwise by this package; the prefix is concatenated directly and so must end with a dot.
     * The class is loaded without being initialized, and null is returned after logging when it is
     * not found.
     */
    private Class<Retrofit> getRetrofitClass(String pKey, JsonObject jsonObject) {
        String className = pKey.substring(0, 1).toUpperCase() + pKey.substring(1) + "Service";

        JsonElement packagePrefixElement = jsonObject.get("packageName");
        String packagePrefix = "com.quaravex.nitro.api.";
        if(packagePrefixElement != null) packagePrefix = packagePrefixElement.getAsString();

        Class retrofitClass = null;
        try {
            final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            String packageName = packagePrefix + className;
            retrofitClass = Class.forName(packageName, false,
                    classLoader);
        } catch (ClassNotFoundException ex) {
            LoggerManager.error(ex, ex.getMessage());
        }
        return retrofitClass;
    }

    /**
     * For each key-path to custom-name entry, the value found at that path in the structure is
     * stored as a string under the custom name; for example, a path that resolves to the integer 5
     * with custom name "x" gives "x" mapped to "5". Paths that resolve to null are skipped, and
     * null arguments give an empty map.
     */
    public static HashMap<String, String> generateStructureCustomParams(HashMap<String, String> jsonPathToCustomKeyMap, HashMap<String, Object> structure) {
        HashMap<String, String> customParamsMap = new HashMap<>();

        if (jsonPathToCustomKeyMap == null || structure == null) {
            return customParamsMap;
        }

        for (Map.Entry<String, String> onParam : jsonPathToCustomKeyMap.entrySet()) {
            Object customParamValue = Utils.getObjectForKeyPath(structure, onParam.getKey());
            if (customParamValue != null) {
                customParamsMap.put(onParam.getValue(), customParamValue.toString());
            }
        }
        return customParamsMap;
    }

    /**
     * Convenient method to get a Map with default params from config object and the ones from API
     *
     * @param pKey              key to retrieve params from the API config
     * @param additionalParams  Map of key/string values containing the parameters needed to use in call
     * @return                  The returned map may have different size than provided + default params
     */
    public static HashMap<String, String> getCustomParamsForService(String pKey, @NonNull HashMap<String, String> additionalParams)  {
        // Defaults go in first and the additional params second, so on a shared key the caller's
        // value wins; default country A with additional country B yields B.
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> defaultParams = getDefaultParamsForService(pKey);
        if (defaultParams != null) {
            params.putAll(defaultParams);
        }
        params.putAll(additionalParams);
        return params;
    }

    /**Some APIs require default parameters to be send like country, so we provide a generic method for all API
     * just fill in the defaultParams key in the API config file and on the API call pass the default params map
     *
     * @param pKey key for API in config file
     * @return returns map of key values
     */
    public static HashMap<String, String> getDefaultParamsForService(String pKey)
    {
        // An unknown service key yields an empty map, but a known service without defaultParams
        // yields null; getCall appends only a non-null result, so an unknown key still gets an
        // empty map appended.
        JsonObject apiConfig = NitroApplication.getInstance().getSettingsManager().getAPIConfig();
        JsonObject serviceKeys = apiConfig.get(KEY_SERVICES).getAsJsonObject();
        if(!serviceKeys.has(pKey)) return new HashMap<>();
        JsonElement service = serviceKeys.get(pKey);
        if(service.getAsJsonObject().has(KEY_DEFAULT_PARAMS)) {
            return getDefaultParamsForService(pKey,KEY_DEFAULT_PARAMS);
        }else {
            return null;
        }
    }

    /**
     * Same lookup for any section name, with the same empty-versus-null outcome; the section must
     * be a JSON object, which Utils.toMap turns into string pairs.
     */
    public static HashMap<String, String> getDefaultParamsForService(String pKey,String pParamsKey)
    {
        JsonObject apiConfig = NitroApplication.getInstance().getSettingsManager().getAPIConfig();
        JsonObject serviceKeys = apiConfig.get(KEY_SERVICES).getAsJsonObject();
        if(!serviceKeys.has(pKey)) return new HashMap<>();
        JsonObject service = serviceKeys.get(pKey).getAsJsonObject();
        if(service.has(pParamsKey)) {
           return Utils.toMap(service.get(pParamsKey).getAsJsonObject());
        }else {
            return null;
        }
    }


    /**
     * this method is used to find the config object for a certain service key
     * @param key  service key
     * @return json containing all service params and so on
     */
    @Nullable
    public static JsonObject getServiceConfig(@NonNull String key)
    {
        // Returns null when the services section is missing or holds no member for the key.
        JsonObject apiConfig = NitroApplication.getInstance().getSettingsManager().getAPIConfig();
        JsonObject serviceKeys = apiConfig.getAsJsonObject(KEY_SERVICES);
        if(serviceKeys == null) return null;
        JsonObject service = serviceKeys.getAsJsonObject(key);
        return  service;
    }

    /**
     * return the request config object for service call
     * @param pkey service name
     * @param pmethod name of the method for request.
     * @return the request json object or null if not valid parameters found
     */
    @Nullable
    public static JsonObject getRequestConfig(String pkey,String pmethod){
        // Walks services, then the service key, then requestParams, then the method name, and
        // returns null at the first missing level.
        JsonObject apiConfig = NitroApplication.getInstance().getSettingsManager().getAPIConfig();
        JsonObject services = apiConfig.getAsJsonObject(KEY_SERVICES);
        if(services == null) return null;
        JsonObject service = services.getAsJsonObject(pkey);
        if(service == null) return null;
        JsonObject requestParams = service.getAsJsonObject(KEY_REQUEST_PARAMETERS);
        if(requestParams == null ) return null;
        return requestParams.getAsJsonObject(pmethod);
    }

    /**
     * The application instance serves as the context for starting the download service.
     */
    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    public static APIManager getInstance() {
        return ourInstance;
    }

    @NonNull
    private HashMap<String, String> convertResponseHeadersToMap(Headers pHeadersObj) {
        HashMap<String, String> headers = new HashMap<>();
        if (pHeadersObj == null || pHeadersObj.size() == 0) return headers;
        for (int index = 0; index < pHeadersObj.size(); index++) {
            headers.put(pHeadersObj.name(index), pHeadersObj.value(index));
        }
        return headers;
    }

    /**
     * Returns the first call object, or null when it could not be built, in which case the
     * callback has already received code -2; retries run on clones, so cancelling the returned
     * call does not stop an attempt already re-enqueued.
     */
    public Call<?> performCall(final String service, final String operation, final ApiManagerCallback callback, final Object... params) {
        final Call<?> call = getCall(service, operation, callback, params);
        if (call != null) {
            //noinspection unchecked
            Call<ResponseBody> responseBodyCall = (Call<ResponseBody>) call;
            responseBodyCall.enqueue(new Callback<ResponseBody>() {

                // The same callback instance is re-enqueued on each clone, so this counter tracks
                // every attempt of one performCall.
                int numberOfRetries = 0;

                @Override
                public void onResponse(Call<ResponseBody> pCall, @SuppressWarnings("NullableProblems") Response<ResponseBody> pResponse) {

                    try {
                        // A 408 or 504 is retried while the incremented count stays below the
                        // configured retries; with 2 configured, the first timeout makes the count
                        // 1, and 1 < 2 allows a second attempt, whose timeout makes the count 2
                        // and is delivered, so attempts total the configured number, with a
                        // minimum of one.
                        if (pResponse != null && ApiManagerCallback.isTimeOut(pResponse.code())) {
                            if(shouldRetry(++numberOfRetries, service)){
                                responseBodyCall.clone().enqueue(this);
                                return;
                            }
                        }

                        // A non-2xx response has no body, so the error body is parsed instead; a
                        // content length of 0 skips parsing, while an unknown length of -1 is
                        // still read.
                        ResponseBody responseBody = pResponse.body() != null ? pResponse.body() : pResponse.errorBody();
                        Object jsonResponse = null;
                        if (responseBody != null && responseBody.contentLength() != 0) {
                            // string() consumes the body, so it can be read only here; malformed
                            // text that makes nextValue throw ends in the generic catch below with
                            // the HTTP code.
                            JSONTokener tokener = new JSONTokener(responseBody.string());
                            jsonResponse = tokener.nextValue();
                        }
                        // Logged with the parsed value because the body stream has already been
                        // consumed.
                        logResponse(pCall, pResponse, jsonResponse);
                        Object result = null;
                        // Only JSON objects and arrays become Gson trees; a bare string or number
                        // leaves the result null.
                        if (jsonResponse instanceof JSONObject) {
                            result = mGson.fromJson(jsonResponse.toString(), JsonObject.class);
                        } else if (jsonResponse instanceof JSONArray) {
                            result = mGson.fromJson(jsonResponse.toString(), JsonArray.class);
                        }
                        // Status comes from the raw OkHttp response, so the callback sees the real
                        // HTTP code for both success and error bodies.
                        callback.onResult(pCall, convertResponseHeadersToMap(pResponse.headers()), result, null, pResponse.raw().code());

                    } catch (IOException ioExc) {
                        LoggerManager.error(ioExc, ioExc.getMessage());
                        if (isTimeOutException(ioExc) && shouldRetry(++numberOfRetries, service)) {
                            responseBodyCall.clone().enqueue(this);
                            return;
                        }
                        callback.onResult(pCall, convertResponseHeadersToMap(pResponse.headers()), null, ioExc, pResponse.raw().code());
                    } catch (Exception exc) {
                        LoggerManager.error(exc, exc.getMessage());
                        if(isTimeOutException(exc)){
                            if(shouldRetry(++numberOfRetries, service))
                                responseBodyCall.clone().enqueue(this);
                            else
                                callback.onResult(pCall, convertResponseHeadersToMap(pResponse.headers()), null, exc, pResponse.raw().code());
                        }else {
                            callback.onResult(pCall, convertResponseHeadersToMap(pResponse.headers()), null, exc, pResponse.raw().code());
                        }
                    }
                }

                // Transport failures have no response, so the callback gets an empty header map
                // and status -1; timeout-type failures are retried first, as above.
                @Override
                public void onFailure(Call<ResponseBody> pCall, Throwable pThrowable) {
                    if (pThrowable != null) {
                        LoggerManager.error(pThrowable, pThrowable.getMessage());
                    }
                    if(isTimeOutException(pThrowable)){

                        if(shouldRetry(++numberOfRetries, service)){
                            responseBodyCall.clone().enqueue(this);
                        }else {
                            callback.onResult(pCall, new HashMap<String, String>(), null, pThrowable, -1);
                        }
                    }else {
                        callback.onResult(pCall, new HashMap<String, String>(), null, pThrowable, -1);
                    }

                }
            });
        }

        return call;
    }

    /**
     * The count passed in is the number of attempts made so far; an unknown service has a limit of
     * 0, so it is never retried.
     */
    private boolean shouldRetry(int numberOfRetries, String service) {
        LoggerManager.info("number of Retries for Service %s is %s", service, numberOfRetries);
        return numberOfRetries < getNumberOfRetries(service) ;
    }

    /*
    * This method is used only to perform synchronous call without using the call back method
    */
    public Response<ResponseBody> performCall(String service, String operation, Object... params) {
        //noinspection unchecked
        Call<ResponseBody> call = getCall(service, operation, null, params);
        // Stays null when the call cannot be built, since getCall reports nothing without a
        // callback; when attempts end on exceptions it keeps the last response received. With 3
        // configured retries, indexes 0, 1 and 2 run, and index 3 fails 3 < 3, so there are three
        // attempts. execute() blocks, so this overload must run off the main thread.
        Response<ResponseBody> responseBody = null;
        if (call != null) {
            // The first attempt always runs, and later attempts run while the index is below the
            // service's configured retry count. A 408/504 moves on to a cloned call, because a
            // Retrofit Call can be executed only once.
            for(int index = 0; index == 0 || shouldRetry(index, service); index++) {
                // Attempts after the first use a fresh clone, because a Retrofit call object can
                // be executed only once.
                if (index != 0) {
                    call = call.clone();
                }
                try {
                    responseBody = call.execute();

                    if(responseBody == null) { break; }

                    // A timeout status leaves the decision to the loop condition; when no retries
                    // remain, this timeout response is what is returned.
                    if (ApiManagerCallback.isTimeOut(responseBody.code())) { continue; }

                    break;

                } catch (Exception e) {
                    LoggerManager.error(e, e.getMessage());
                    // Any other exception ends the loop, returning the response of an earlier
                    // attempt if there was one, or null.
                    if(!isTimeOutException(e)) {
                        break;
                    }
                }
            }
        }
        return responseBody;
    }

    /**
     * A failed host lookup is grouped with real timeouts, so it is retried under the same limit.
     */
    public static boolean isTimeOutException(Throwable pThrowable) {
        return pThrowable instanceof SocketTimeoutException || pThrowable instanceof TimeoutException || pThrowable instanceof UnknownHostException;
    }

    private int getNumberOfRetries(String service) {
        ServiceLookup serviceLookup = mServiceLookUp.get(service);
        return serviceLookup != null ? serviceLookup.getNumberOfRetries() : 0;
    }

    /**
     * Defaults are appended as one extra trailing argument only when the last argument is not
     * already a HashMap, so ("id") becomes ("id", defaults) and the proxy method must declare that
     * trailing map parameter; a caller passing its own map gets no merge. Any failure, such as an
     * unknown service, no matching method or an invocation error, is logged, reported to a
     * non-null callback with code -2, and yields null.
     */
    private Call<ResponseBody> getCall(String service, String operation, final ApiManagerCallback callback, Object... params) {
        Call<ResponseBody> call = null;
        Method method;
        try {
            ServiceLookup serviceLookup = mServiceLookUp.get(service);
            // Append the default params unless the last param is already a params map
            if(params.length == 0 || !(params[params.length-1] instanceof HashMap)){
                HashMap<String, String> defaultParamsForService = getDefaultParamsForService(service);
                // Add default params if exist
                if(defaultParamsForService != null){
                    // copyOf grows the array by one empty slot, which the next line fills.
                    params = Arrays.copyOf(params, params.length+1);
                    params[params.length-1] = defaultParamsForService;
                }
            }
            method = getMethodToInvoke(false, operation, service, params);

            // The log line joins each argument's toString, including the appended defaults map.
            String methodName = service + "/" + operation + "(" + TextUtils.join(",", params) + ")";
            LoggerManager.debug("Call " + methodName);
            // Invoking the proxy method only builds the Retrofit call; nothing is sent until
            // execute or enqueue.
            call = (Call<ResponseBody>) method.invoke(serviceLookup.getService(), params);
        } catch (Exception e) {
            LoggerManager.error(e, e.getMessage());
            if (callback != null) {
                callback.onResult(null, new HashMap<String, String>(), null, e, -2);
            }
        }
        return call;
    }


    /**
     * Created on first use, so every caller, including onDownloadFinished, receives a non-null
     * table.
     */
    public Hashtable<CALL_TYPE, LinkedHashSet<Object>> getQueue() {
        if (mQueue == null) {
            mQueue = new Hashtable<>();
        }
        return mQueue;
    }

    public ResponseBody getDownloadResponseBody() {
        return mDownloadResponseBody;
    }

    public DownloadOperation getCurrentDownload() {
        return mCurrentDownload;
    }

    /**
     * A fresh download ignores any partial file on disk, because shouldRemoveCached is true.
     */
    public void enqueueDownload(DownloadRequest pDownloadRequest) {
        enqueueDownload(pDownloadRequest, true);
    }

    /**
     * Argument types are derived from the values; for downloads the type array is one slot longer
     * and its last slot is set to String, matching the Range argument that enqueueDownload
     * appends. A method cached under the operation name is used as is; otherwise getDeclaredMethod
     * needs an exact parameter-type match on the proxy class, and a null array is treated as no
     * parameters.
     */
    private Method getMethodToInvoke(boolean isDownloading, String operation, String service, Object... params) throws NoSuchMethodException {
        Class<?>[] paramsTypes = params != null ? Utils.getParamsTypes(isDownloading ? params.length + 1 : params.length, params) : null;
        if (isDownloading) {
            if (paramsTypes == null) {
                paramsTypes = new Class[1];
            }
            paramsTypes[paramsTypes.length - 1] = String.class;
        }

        ServiceLookup serviceLookup = mServiceLookUp.get(service);
        Method method = serviceLookup.getMethodCache().get(operation);
        if (method == null) {
            method = serviceLookup.getService().getClass().getDeclaredMethod(operation, paramsTypes);
        }
        return method;
    }

    /**
     * With a download already active, a request for a different article is queued and marked
     * DOWNLOADING, and a request for the same article is dropped. Otherwise a Range value is built
     * from any partial file: 1000 bytes on disk with shouldRemoveCached false gives "bytes=1000-",
     * and the one-element array lets the callback read that offset. Setup errors are reported with
     * code -2.
     */
    public void enqueueDownload(final DownloadRequest pDownloadRequest, boolean shouldRemoveCached) {
        LoggerManager.debug(" start Download");
        if (mCurrentDownload != null) {
            // there is a download in progress.
            if (!mCurrentDownload.downloadRequest.getArticleId().equals(pDownloadRequest.getArticleId())) {
                LinkedHashSet<Object> downloadQueue = getQueue().get(CALL_TYPE.DOWNLOAD);
                if (downloadQueue == null) {
                    downloadQueue = new LinkedHashSet<>();
                }
                downloadQueue.add(pDownloadRequest);
                getQueue().put(CALL_TYPE.DOWNLOAD, downloadQueue);
                LoggerManager.debug("Queue Download for article id %s", pDownloadRequest.getArticleId());
                Library.getStateManager().startOperation(pDownloadRequest.getArticleData(), ArticleState.DOWNLOADING);
            }
            return;
        }
        try {
            LoggerManager.debug("start Download for article id %s", pDownloadRequest.getArticleId());
            Library.getStateManager().startOperation(pDownloadRequest.getArticleData(), ArticleState.DOWNLOADING);
            final long[] totalSize = new long[1];
            File destinationFile = FileUtils.createDownloadFile(pDownloadRequest);
            String bytesRangeString = null;

            // Resuming needs a non-empty file and permission to keep it; otherwise the range stays
            // null and the download starts from byte zero.
            boolean downloadFromBytes = (destinationFile.exists() && destinationFile.length() > 0 && !shouldRemoveCached);

            if (downloadFromBytes) {
                totalSize[0] = destinationFile.length();
                bytesRangeString = "bytes=" + totalSize[0] + "-";
            }

            Method method = getMethodToInvoke(true, pDownloadRequest.getServiceName(), pDownloadRequest.getServiceType(), pDownloadRequest.getParams());

            LoggerManager.debug("start Download %s with range %s", pDownloadRequest.getArticleId(), bytesRangeString);

            // The request params are copied with one extra slot so the range can be passed as the
            // last argument.
            Object[] newParams = (pDownloadRequest.getParams() == null) ? new Object[1] : new Object[pDownloadRequest.getParams().length + 1];
            if (pDownloadRequest.getParams() != null) {
                System.arraycopy(pDownloadRequest.getParams(), 0, newParams, 0, pDownloadRequest.getParams().length);
            }

            // last param should be string response header range i.e Range: bytes=200-
            newParams[newParams.length - 1] = bytesRangeString;
            ServiceLookup serviceLookup = mServiceLookUp.get(pDownloadRequest.getServiceType());

            // The active operation is recorded before the call is enqueued, so a concurrent
            // enqueueDownload queues behind it and pause or cancel can find it.
            mCurrentDownload = new DownloadOperation();
            mCurrentDownload.downloadRequest = pDownloadRequest;
            mCurrentDownload.call = (Call<ResponseBody>) method.invoke(serviceLookup.getService(), newParams);

            // A pause or cancel that arrived before the call was enqueued stops it here; both
            // flags are cleared and the request is reported as failed with code 200, which also
            // starts the next queued request.
            if (mShouldCancel || mShouldPause) {//again check before start downloading
                mShouldCancel = mShouldPause = false;
                onDownloadFailed(null, "Download Cancelled Or Paused", pDownloadRequest, 200);
                return;
            }

            mCurrentDownload.call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> pCall, @SuppressWarnings("NullableProblems") Response<ResponseBody> pResponse) {
                    try {
                        // On success the body is kept and the operation marked in progress, then
                        // the download service is started with the HTTP code plus either the
                        // request URL for video or the byte offset already on disk for other
                        // content.
                        if (pResponse.isSuccessful()) {
                            mDownloadResponseBody = pResponse.body() != null ? pResponse.body() : pResponse.errorBody();
                            mCurrentDownload.downloadInProgress = true;
                            if(DownloadRequest.ContentType.VIDEO.equals(pDownloadRequest.getContentType())){
                                DownloadForegroundService.startDownloadService(getApplicationContext(), pResponse.raw().code(), String.valueOf(mCurrentDownload.downloadRequest.getUrl()),DownloadForegroundService.DOWNLOAD_ACTION);
                            }else{
                                DownloadForegroundService.startDownloadService(getApplicationContext(), pResponse.raw().code(), totalSize[0], DownloadForegroundService.DOWNLOAD_ACTION);
                            }
                        } else {
                            // The error body is expected to be JSON with error and message fields;
                            // text that is not JSON throws and is reported through the catch below
                            // with the same HTTP code.
                            JSONObject jObjError = new JSONObject(pResponse.errorBody().string());
                            String errorMessage = String.format("Download failed for articleId %s, with error: %s and message: %s", pDownloadRequest.getArticleId(), jObjError.optString(KEY_ERROR), jObjError.opt("message"));
                            onDownloadFailed(pCall, errorMessage, pDownloadRequest, pResponse.raw().code());
                        }

                    } catch (Exception e) {
                        onDownloadFailed(null, e, pDownloadRequest, pResponse.raw().code());
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> pCall, Throwable t) {
                    // a cancelled request is reported with code 200
                    if (pCall.isCanceled()) {
                        LoggerManager.debug("request was cancelled for article id %s", pDownloadRequest.getArticleId());
                        onDownloadFailed(pCall, t, pDownloadRequest, 200);
                        return;
                    }
                    // Transport failures that are not cancellations are reported with -1.
                    onDownloadFailed(pCall, t, pDownloadRequest, -1);
                }
            });
        } catch (Exception pE) {
            onDownloadFailed(null, pE, pDownloadRequest, -2);
        }
    }

    /**
     * A request that is not the active one is only marked paused and removed from the queue. For
     * the active one, a call not yet executed and not yet streaming is cancelled and dropped; the
     * pausing caller's callback replaces the stored one so that it receives the outcome, and the
     * flag plus the service's pause action stop the transfer.
     */
    public void pauseDownload(DownloadRequest pDownloadRequest) {
        if (mCurrentDownload == null || pDownloadRequest == null) {
            return;
        }
        Library.getStateManager().pauseOperation(pDownloadRequest.getArticleData() ,ArticleState.DOWNLOADING);
        if (!mCurrentDownload.downloadRequest.getArticleId().equals(pDownloadRequest.getArticleId())) {
            LoggerManager.debug("pause Download with article id %s by removing from queue", pDownloadRequest.getArticleId());
            removeDownloadItemFromQueue(pDownloadRequest);
            return;
        }
        LoggerManager.debug("pause Download with article id %s", pDownloadRequest.getArticleId());
        if (!mCurrentDownload.downloadInProgress && mCurrentDownload.call != null && !mCurrentDownload.call.isExecuted()) {
            if (mCurrentDownload.call != null)
                mCurrentDownload.call.cancel();
            mCurrentDownload.call = null;
            LoggerManager.debug("pause Download not started with article id %s",pDownloadRequest.getArticleId());
        }
        //pause
        mCurrentDownload.downloadRequest.setCallback(pDownloadRequest.getCallback());
        // The flag is checked per chunk in downloadFile and again in enqueueDownload before a call
        // starts.
        mShouldPause = true;
        DownloadForegroundService.startDownloadService(getApplicationContext(), -1, 0L, DownloadForegroundService.PAUSE_ACTION);
    }

    /**
     * Marks the article cancelled; for the active download the caller's callback is adopted, the
     * flag is set and the service is sent the cancel action, with the URL for video or a zero
     * offset otherwise, while a queued request is simply removed and notified.
     */
    public void cancelDownload(DownloadRequest pDownloadRequest) {
        if (pDownloadRequest == null){
            LoggerManager.debug("cancel Download with null download request");
            return;
        }
        LoggerManager.debug("cancel download article id %s", pDownloadRequest.getArticleId());
        Library.getStateManager().cancelOperation(pDownloadRequest.getArticleData(), ArticleState.DOWNLOADING);
        if (mCurrentDownload != null && mCurrentDownload.downloadRequest.getArticleId().equals(pDownloadRequest.getArticleId())) {
            if (!mCurrentDownload.downloadInProgress && mCurrentDownload.call != null && !mCurrentDownload.call.isExecuted()) {
                if (mCurrentDownload.call != null)
                    mCurrentDownload.call.cancel();
            }
            LoggerManager.debug("cancel download article id %s", pDownloadRequest.getArticleId());
            //cancel download
            mCurrentDownload.downloadRequest.setCallback(pDownloadRequest.getCallback());
            mShouldCancel = true;
            if(DownloadRequest.ContentType.VIDEO.equals(pDownloadRequest.getContentType())){
                DownloadForegroundService.startDownloadService(getApplicationContext(), -1, String.valueOf(mCurrentDownload.downloadRequest.getUrl()),DownloadForegroundService.CANCEL_ACTION);
            }else{
                DownloadForegroundService.startDownloadService(getApplicationContext(), -1, 0L, DownloadForegroundService.CANCEL_ACTION);
            }
        } else {
            //remove from queue
            LoggerManager.debug("cancel download remove from Queue article id %s", pDownloadRequest.getArticleId());
            removeDownloadItemFromQueue(pDownloadRequest);
        }
    }

    /**
     * Enqueues with shouldRemoveCached false, so an existing partial file is continued with a
     * Range header; the resume mark also keeps the file when the request waits in the queue and
     * onDownloadFinished starts it later.
     */
    public void resumeDownload(DownloadRequest pDownloadRequest) {
        LoggerManager.debug("resume Download for article id %s", pDownloadRequest.getArticleId());
        pDownloadRequest.setResume(true);
        enqueueDownload(pDownloadRequest, false);
    }

    /**
     * Forwards a result to the request's own callback without headers, and does nothing when the
     * request or its callback is null.
     */
    public void notifyCallback(DownloadRequest pDownloadRequest, Call<?> pCall, Object pResult, Object pError, int pCode) {
        if (pDownloadRequest == null || pDownloadRequest.getCallback() == null) {
            return;
        }
        pDownloadRequest.getCallback().onResult(pCall, null, pResult, pError, pCode);
    }

    /**
     * totalSize is the byte count already on disk and the expected total adds the body length:
     * 1000 bytes on disk and a 3000-byte body give a total of 4000, so progress starts at 25%. A
     * read or write exception propagates to the caller, skipping the close and halt steps below.
     */
    private void downloadFile(ResponseBody body, Response pResponse, long totalSize) throws IOException {

        byte dataBuffer[] = new byte[DATA_SIZE];
        long total = totalSize + body.contentLength();
        InputStream is = new BufferedInputStream(body.byteStream(), DATA_SIZE);
        File destinationFile = FileUtils.createDownloadFile(mCurrentDownload.downloadRequest);
        LoggerManager.debug("Download to file : %s", destinationFile.getAbsolutePath());

        // A non-zero starting size opens the file in append mode, continuing a ranged download;
        // zero truncates it.
        OutputStream output = new FileOutputStream(destinationFile, (totalSize != 0));
        int count, totalProgress, iterator = 1;
        long currentTime = System.currentTimeMillis();
        totalProgress = (int) ((totalSize * 100) / total);
        // One event object is mutated and posted again on each update rather than allocated per
        // update.
        FileDownloadingProgressEvent progressEvent = new FileDownloadingProgressEvent(totalProgress, mCurrentDownload.downloadRequest.getArticleId(), total, totalSize);

        while ((count = is.read(dataBuffer)) != -1) {
            // Flags are checked after each read but before the write, so the chunk in hand is
            // dropped and a paused file holds only whole written chunks, whose length becomes the
            // next Range start.
            if (mShouldCancel || mShouldPause) {
                break;
            }
            totalSize += count;
            //update download progress.
            totalProgress = (int) ((totalSize * 100) / total);
            LoggerManager.debug("Download article id %s with progress %s", mCurrentDownload.downloadRequest.getArticleId(), totalProgress);
            long timeSpent = System.currentTimeMillis() - currentTime;
            // Posts at most one progress event per elapsed second: the first once more than 1000
            // ms have passed, the next after 2000 ms, and so on.
            if (timeSpent > 1000 * iterator) {
                progressEvent.setProgress(totalProgress);
                progressEvent.setCurrentSize(totalSize);
                EventBus.getDefault().post(progressEvent);
                iterator++;
            }
            output.write(dataBuffer, 0, count);
        }
        output.flush();
        output.close();
        is.close();
        // Cancel removes the partial file, while pause keeps it for a later resume.
        if (mShouldCancel) {
            //cancel
            destinationFile.delete();
        }
        onDownloadHalted(pResponse);
    }

    /**
     * A normal finish marks the article state finished and reports the HTTP code; a pause or
     * cancel leaves the state as set by those methods and reports 200. Either way the active
     * operation is then cleared and the queue advanced.
     */
    private void onDownloadHalted(Response pResponse) {
        int code = pResponse.raw().code();
        if (!mShouldCancel && !mShouldPause) {//download finished successfully
            Library.getStateManager().finishOperation(mCurrentDownload.downloadRequest.getArticleData(), ArticleState.DOWNLOADING);
        }else {//cancel or pause
            code = 200;
        }

        notifyCallback(mCurrentDownload.downloadRequest, mCurrentDownload.call, null, null,code);
        onDownloadFinished();
    }

    /**
     * Logs the throwable, if any, before the shared failure path.
     */
    public void onDownloadFailed(Call<?> pCall, Throwable pError, DownloadRequest pDownloadRequest, int pCode) {
        if (pError != null) {
            LoggerManager.error(pError, pError.getMessage());
        }

        notifyDownloadFailed(pCall, pError, pDownloadRequest, pCode);
    }

    /**
     * Logs a non-empty message before the shared failure path.
     */
    public void onDownloadFailed(Call<?> pCall, String pErrorMessage, DownloadRequest pDownloadRequest, int pCode) {
        if (!TextUtils.isEmpty(pErrorMessage)) {
            LoggerManager.error(pErrorMessage);
        }
        notifyDownloadFailed(pCall, pErrorMessage, pDownloadRequest, pCode);
    }

    /**
     * Marks the article's download failed, tells its callback, and moves on to the next queued
     * request.
     */
    private void notifyDownloadFailed(Call<?> pCall, Object pError, DownloadRequest pDownloadRequest, int pCode) {

        Library.getStateManager().failOperation(pDownloadRequest.getArticleData(), ArticleState.DOWNLOADING);
        notifyCallback(pDownloadRequest, pCall, null, pError, pCode);
        onDownloadFinished();
    }

    /**
     * Clears the active operation, both flags and the kept body before starting the oldest queued
     * request; a queued request marked as resumed keeps its partial file, and any other starts
     * from zero.
     */
    public void onDownloadFinished() {
        mCurrentDownload = null;
        mShouldPause = mShouldCancel = false;
        mDownloadResponseBody = null;

        if (getQueue() == null || getQueue().isEmpty() || getQueue().get(CALL_TYPE.DOWNLOAD) == null || getQueue().get(CALL_TYPE.DOWNLOAD).isEmpty()) {
            return;
        }
        //fire up another job if any in queue
        DownloadRequest pDownloadRequest = (DownloadRequest) popQueueItem(CALL_TYPE.DOWNLOAD, 0);
        enqueueDownload(pDownloadRequest, !pDownloadRequest.isResume());
    }


    /**
     * The set is copied into a list to reach an element by index, and that element is then removed
     * from the live set; a null type or an index past the end yields null. A set must exist for
     * the type, since it is copied without a null check.
     */
    public Object popQueueItem(CALL_TYPE pCallType, int pIndex) {
        if (pCallType == null) return null;

        LinkedHashSet<Object> callTypeObject = getQueue().get(pCallType);
        List<Object> callObjectList = new ArrayList<>(callTypeObject);

        if (pIndex < callObjectList.size()) {
            Object element = callObjectList.get(pIndex);
            callTypeObject.remove(element);
            return element;
        }
        return null;
    }

    /**
     * Removes the first queued request with the same article id, breaking right after the removal,
     * since continuing to iterate the set after modifying it would throw
     * ConcurrentModificationException; the callback is told 200 even when nothing matched.
     */
    private void removeDownloadItemFromQueue(DownloadRequest pDownloadRequest) {
        LinkedHashSet<Object> downloadQueue = getQueue().get(CALL_TYPE.DOWNLOAD);
        if (downloadQueue != null && !downloadQueue.isEmpty()) {
            for (Object downloadObj : downloadQueue) {
                DownloadRequest download = (DownloadRequest) downloadObj;
                if (download.getArticleId().equals(pDownloadRequest.getArticleId())) {
                    downloadQueue.remove(download);
                    break;
                }
            }
        }

        //still call back the content type
        notifyCallback(pDownloadRequest, null, null, null,200);
    }

    /**
     * The queue is copied and emptied before any callback runs, so callbacks see an empty queue;
     * each removed request is marked cancelled and notified with 200.
     */
    private void clearDownloadQueue() {
        LinkedHashSet<Object> downloadQueue = getQueue().get(CALL_TYPE.DOWNLOAD);
        if (downloadQueue != null && !downloadQueue.isEmpty()) {
            List<Object> queuedDownloads = new ArrayList<>(downloadQueue);
            downloadQueue.clear();
            for (Object downloadObj : queuedDownloads) {
                DownloadRequest download = (DownloadRequest) downloadObj;
                Library.getStateManager().cancelOperation(download.getArticleData(), ArticleState.DOWNLOADING);
                notifyCallback(download, null, null, null, 200);
            }
        }
    }

    /**
     * Acts only when the id matches the active download; queued requests with that id are left in
     * place.
     */
    public void cancelDownload(String pArticleId) {
        if (mCurrentDownload == null) {
            return;
        }
        if (mCurrentDownload.downloadRequest.getArticleId().equals(pArticleId)) {
            cancelDownload(mCurrentDownload.downloadRequest);
        }
    }

    /**
     * The active download is cancelled first and the queue cleared after, so when the cancelled
     * transfer reaches onDownloadFinished there is nothing left to start; with no active download,
     * the queue is left untouched.
     */
    public void cancelAllDownloads() {
        if (mCurrentDownload == null) {
            return;
        }
        cancelDownload(mCurrentDownload.downloadRequest);
        clearDownloadQueue();
    }

    /**
     * Returns the Retrofit proxy for the key, or null for an unknown key or one whose interface
     * was not loaded.
     */
    public Object getService(String pKey) {
        ServiceLookup serviceLookup = mServiceLookUp.get(pKey);
        return serviceLookup != null ? serviceLookup.getService() : null;
    }

    /**
     * An empty token adds nothing. Otherwise a Bearer Authorization header replaces any existing
     * one, unless the original request carries a gateway key header and the resource flag
     * disallows combining the two.
     */
    public static void setAuthHeader(Request.Builder pRequestBuilder, String pAccessToken, Request pOriginRequest) {

        if (TextUtils.isEmpty(pAccessToken)) {
            return;
        }
        boolean shouldUseAuthKeyHeader = NitroApplication.getInstance().getResources().getBoolean(R.bool.can_use_token_with_gateway_key);
        boolean hasGatewayHeader = pOriginRequest.headers().get("X-MM-GATEWAY-KEY") != null;
        if(shouldUseAuthKeyHeader || !hasGatewayHeader){
            pRequestBuilder.header("Authorization", String.format("Bearer %s", pAccessToken));
        }

    }

    /**
     * Adds the settings manager's headers to every request and, on a 401, refreshes the token
     * under a lock and resends the request once.
     */
    private class HttpInterceptor implements Interceptor {

        /**
         * Synchronizing on this interned string literal makes every interceptor instance share one
         * lock, so 401 handling runs one thread at a time.
         */
        private static final String sync = "SYNC";
        private Gson mGson = new Gson();

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request.Builder requestBuilder = originalRequest.newBuilder();
            // The token in use when the request was sent is kept, so that after a 401 it can be
            // compared with the current token.
            String currentAuthToken = NitroApplication.getInstance().getSettingsManager().accessToken.value();
            NitroApplication.getInstance().getSettingsManager().buildHeaders(requestBuilder, originalRequest);
            HttpUrl originalUrl = originalRequest.url();
            requestBuilder.url(originalUrl);
            originalRequest = requestBuilder.build();
            logRequest(originalRequest);
            okhttp3.Response response = chain.proceed(originalRequest);
            // Only a 401 triggers the refresh path; every other status is returned untouched.
            if (response.code() == 401) {
                synchronized (sync) {
                    //the "if" condition is to handle that case that auth token was invalid but 1 request only hit 401 so after token refresh success then re run the current request
                    String accessTokenAfterRefreshing = NitroApplication.getInstance().getSettingsManager().accessToken.value();
                    int refreshResultCode;
                    // Refreshes only when the token is empty or still the one this request used;
                    // if another thread already replaced it, the request is resent with the new
                    // token without a second refresh.
                    if (TextUtils.isEmpty(accessTokenAfterRefreshing) || accessTokenAfterRefreshing.equals(currentAuthToken)) {

                        refreshResultCode = refreshToken();

                        // Integer division groups the result by class: 2xx continues to the
                        // resend; 4xx logs the user out and then falls through to return the
                        // original 401; 5xx and anything else return the 401 unchanged.
                        switch (refreshResultCode / 100) {
                            case 2: // response OK
                                break;
                            case 4: // failed to refresh
                                logout();
                            case 5: // backend issue or no connection

                            default:
                                return response;
                        }
                    }
                    accessTokenAfterRefreshing = NitroApplication.getInstance().getSettingsManager().accessToken.value();
                    // The request is resent once with the new token; a second 401 is returned as
                    // it is.
                    if (!TextUtils.isEmpty(accessTokenAfterRefreshing)) {
                        setAuthHeader(requestBuilder, accessTokenAfterRefreshing, originalRequest);
                        originalRequest = requestBuilder.build();
                        // OkHttp takes a new request only once the previous response is closed
                        response.close();
                        response = chain.proceed(originalRequest);
                    }
                }
            }
            return response;
        }

        /**
         * Blocks the interceptor thread while a new token is fetched, and returns the HTTP status
         * of that fetch.
         */
        private int refreshToken() {
            return NitroApplication.getInstance().getFlavorDelegate().getClientTokenSync();
        }

        /**
         * Reached when the refresh is rejected with a 4xx; it signs the user out and records the
         * session expiry.
         */
        private void logout() {
            NitroApplication.getInstance().getUserManager().userLogout();
            NitroApplication.getInstance().getAnalyticsManager().trackLogoutSessionExpired();
        }
    }

    /**
     * Logs a copy of the headers with the Authorization and gateway key values masked, so the
     * request itself keeps the real values.
     */
    private void logRequest(Request original) {
        if (original == null) {
            return;
        }
        // keep credentials out of the log
        Headers.Builder loggedHeaders = original.headers().newBuilder();
        if (loggedHeaders.get("Authorization") != null) {
            loggedHeaders.set("Authorization", "<redacted>");
        }
        if (loggedHeaders.get("X-MM-GATEWAY-KEY") != null) {
            loggedHeaders.set("X-MM-GATEWAY-KEY", "<redacted>");
        }
        LoggerManager.debug(String.format("HTTP-Request-%1s: %2$s \n-- Headers: \n%3$s\n-- Body: \n%4$s\n", original.method(), original.url().toString(), loggedHeaders.build().toString(), getRequestBody(original.body())));
    }

    /**
     * Writes the body into an in-memory buffer to read it as UTF-8, returning "Empty Body" when
     * there is no body or writing fails.
     */
    private String getRequestBody(RequestBody pRequestBodyObj) {

        if (pRequestBodyObj == null) {
            return "Empty Body";
        }
        try {
            final Buffer buffer = new Buffer();
            pRequestBodyObj.writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            return "Empty Body";
        }
    }

    /**
     * Logs the already-parsed body value, since the response stream has been consumed, and skips
     * logging when the call or response is null.
     */
    private void logResponse(Call<ResponseBody> pCall, Response<ResponseBody> pResponse, Object pResponseBody) {
        if (pCall == null || pResponse == null) {
            return;
        }
        LoggerManager.debug(String.format("HTTP-Response: %1$s \n-- Status Code: %2$s \n-- Headers: \n%3$s\n-- Body: \n%4$s\n", pCall.request().url(), pResponse.raw().code(), pResponse.headers(), pResponseBody == null ? "Empty Body" : pResponseBody));
    }

    /**
     * Builds an OAuth2 token request body: a refresh-token grant with that token when one is
     * given, otherwise a client-credentials grant, both with the configured client id and secret.
     */
    public HashMap<String, Object> getRequestBodyHashMap(String pRefreshToken) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("grant_type", pRefreshToken != null ? "refresh_token" : "client_credentials");
        body.put("client_id", NitroApplication.getInstance().getSettingsManager().clientId.value());
        body.put("client_secret", NitroApplication.getInstance().getSettingsManager().clientSecret.value());
        if (pRefreshToken != null)
            body.put("refresh_token", pRefreshToken);
        return body;
    }

    /**
     * Keys of the queue table; DOWNLOAD is the only one.
     */
    public enum CALL_TYPE {
        DOWNLOAD;
    }

    /**
     * State of the active download: the Retrofit call, the request it serves, and whether a
     * successful response has arrived and bytes are streaming.
     */
    public class DownloadOperation implements Serializable {

        private Call<ResponseBody> call;
        private DownloadRequest downloadRequest;
        private boolean downloadInProgress;

        public Call<ResponseBody> getCall() {
            return call;
        }

        public void setCall(Call<ResponseBody> call) {
            this.call = call;
        }

        public DownloadRequest getDownloadRequest() {
            return downloadRequest;
        }

        public void setDownloadRequest(DownloadRequest downloadRequest) {
            this.downloadRequest = downloadRequest;
        }

        public boolean isDownloadInProgress() {
            return downloadInProgress;
        }

        public void setDownloadInProgress(boolean downloadInProgress) {
            this.downloadInProgress = downloadInProgress;
        }
    }

    /**
     * Wraps the caller's delegate in a forwarding one set on the web view, then leaves the actual
     * loading of the URL to the flavor delegate.
     */
    public void performWebViewCall(RenderableWebView pWebView, String pUrl, final WebViewClientDelegate pDelegate) {
        pWebView.setDelegate(new WebViewClientDelegate() {
            @Override
            public void onSuccess(String pUrl, HashMap<String, Object> pJsonData) {
                pDelegate.onSuccess(pUrl, pJsonData);
            }

            @Override
            public void onCanceled(String pUrl, HashMap<String, Object> pJsonData) {
                pDelegate.onCanceled(pUrl, pJsonData);
            }

            @Override
            public void onFailed(String pUrl, HashMap<String, Object> pJsonData) {
                pDelegate.onFailed(pUrl, pJsonData);
            }
        });
        NitroApplication.getInstance().getFlavorDelegate().loadRenderableWebView(pWebView, pUrl);
    }

    /**
     * Result contract shared by API calls and downloads; status codes are HTTP values or local
     * ones: -1 for transport failure, -2 when a call could not be built or started, and the
     * storage codes below.
     */
    public interface ApiManagerCallback extends Serializable {

        /**
         * Local codes for storage problems; they are outside the ranges checked by isFailed and
         * isOK.
         */
        int NO_ENOUGH_DISK_SPACE = -10;
        int EXTERNAL_STORAGE_NOT_WRITABLE = -20;

        /**
         * True for 200 through 299, using integer division by 100.
         */
        static boolean isOK(int statusCode) {
            return ((statusCode / 100) == 2);
        }

        /**
         * Counts 4xx, 5xx and -1 as failures; -2 divides to 0, so a setup failure is not counted
         * here.
         */
        static boolean isFailed(int pCode) {
            return (pCode / 100) == 4 || (pCode / 100) == 5 || pCode == -1;
        }

        /**
         * Also fails when no data came back, for example a 200 whose body was empty or was not a
         * JSON object or array.
         */
        static boolean isFailed(int pCode, Object pData) {
            return isFailed(pCode) || pData == null;
        }

        static boolean isRedirect(int statusCode) {
            return ((statusCode / 100) == 3);
        }

        static boolean isArticleNotFound(int statusCode) {
            return (statusCode == 404);
        }

        static boolean isAuthorizationProblem(int statusCode) {
            return (statusCode == 401);
        }

        static boolean isNoValidLicense(int statusCode) {
            return (statusCode == 402);
        }

        static boolean isNotFound(int statusCode) {
            return (statusCode == 404);
        }

        /**
         * The two statuses, 408 and 504, that make both performCall variants try again.
         */
        static boolean isTimeOut(int pStatusCode) {
            return (pStatusCode == 408 || pStatusCode == 504);
        }

        /**
         * Called with the outcome of a call.
         *
         * @param pCall            the call, or null if it could not be created
         * @param pResponseHeaders the response headers
         * @param pResult          the parsed response body, if any
         * @param pError           the error, if any
         * @param pStatusCode      the HTTP status code, or a negative value on local failure
         */
        void onResult(Call<?> pCall, HashMap<String, String> pResponseHeaders, Object pResult, Object pError, int pStatusCode);

    }

    /**
     * Per-service holder of the proxy, its configured retry count, and a method cache that
     * getMethodToInvoke reads by operation name.
     */
    protected class ServiceLookup {
        private Object service;
        private int numberOfRetries;
        private HashMap<String, Method> methodCache;

        ServiceLookup(Object service) {
            this.service = service;
            methodCache = new HashMap<>();

        }

        public Object getService() {
            return service;
        }

        public void setService(Object service) {
            this.service = service;
        }

        public int getNumberOfRetries() {
            return numberOfRetries;
        }

        public void setNumberOfRetries(int numberOfRetries) {
            this.numberOfRetries = numberOfRetries;
        }

        public HashMap<String, Method> getMethodCache() {
            return methodCache;
        }

        public void setMethodCache(HashMap<String, Method> methodCache) {
            this.methodCache = methodCache;
        }
    }
}

/*
 * Retrofit interface that streams a file from a full URL given by the caller; the Range header
 * value lets the caller ask for only a span of bytes.
 */
package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {

    String DOWNLOAD_SERVICE = "download";
    String DOWNLOAD_FILE_USING_DYNAMIC_URL = "downloadFileUsingDynamicURL";

    String RANGE = "Range";

    @Streaming
    @GET
    Call<ResponseBody> downloadFileUsingDynamicURL(@Url String fileUrl, @Header(RANGE) String byteRange);
}

package com.alnolia.common.network;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit client on the same OkHttpClient as {@link DownloadManager}, for callers that run and
 * cancel a raw call themselves.
 */
public class NetworkApi {

    /**
     * Requests of the Retrofit client; each takes a full URL.
     */
    public interface DownloadService {
        /**
         * Streams the body of a GET, for large files.
         */
        @Streaming
        @GET
        Call<ResponseBody> downloadFile(@Url String url);
    }

    private final DownloadService service;

    NetworkApi(OkHttpClient client) {
        // Every request passes a full URL, which replaces this base.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .build();
        service = retrofit.create(DownloadService.class);
    }

    public DownloadService getService() {
        return service;
    }
}

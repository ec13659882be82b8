/*
 * Wraps one shared OkHttpClient so callers get HTTP results as RxJava Observables. Each text
 * method hands a RequestFactory to execute, which builds the Request only at subscription, runs
 * the call synchronously and emits the body text. request adds the io and main-thread schedulers,
 * and fetchEntity puts a Gson parse step before them. download streams the body straight to a file
 * and emits progress events instead of text. Headers live in an immutable map on each instance,
 * newRequest puts them on every request, and withAuth and withHeaders make new instances that
 * share the client and the Retrofit wrapper.
 */
package com.alnolia.common.network;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alnolia.common.network.entity.DownloadInfoEntity;
import com.alnolia.common.util.CloseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's HTTP client on OkHttp. Every request runs when the returned Observable is subscribed,
 * on the io scheduler, and its result arrives on the Android main thread: the response body (or
 * the parsed entity) once, then completion. A transport failure or a non-2xx status goes to
 * onError. Disposing cancels the call.
 *
 * <p>{@link #withAuth} and {@link #withHeaders} return a copy for one request; the shared instance
 * never keeps them.
 */
public class DownloadManager {

    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    /**
     * Used for every file part in multipartBody, whatever the file holds.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final String HEADER_COOKIE = "Cookie";
    /**
     * Minimum gap between two progress events in download, measured with SystemClock.uptimeMillis.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Volatile so a thread that sees a non-null value in the unlocked check of getInstance also
     * sees a fully built object.
     */
    private static volatile DownloadManager instance;

    /**
     * Shared by every copy made through withAuth or withHeaders and by networkApi, so they all use
     * the same connection pool and timeouts.
     */
    private final OkHttpClient client;
    private final NetworkApi networkApi;
    /**
     * Headers that newRequest sets on every request of this instance; the shared instance has
     * none.
     */
    private final Map<String, String> headers;

    private DownloadManager(OkHttpClient client, NetworkApi networkApi, Map<String, String> headers) {
        this.client = client;
        this.networkApi = networkApi;
        // Each constructor caller passes a freshly built LinkedHashMap that no other object keeps,
        // and the wrapper stops later changes through this field.
        this.headers = Collections.unmodifiableMap(headers);
    }

    public static DownloadManager getInstance() {
        // The first check skips the lock once the instance exists; the second keeps two threads
        // that both saw null from building two clients.
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    // These timeouts hold for every request of every copy, downloads included;
                    // readTimeout bounds each read, not the whole transfer.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();
                    instance = new DownloadManager(client, new NetworkApi(client),
                            new LinkedHashMap<String, String>());
                }
            }
        }
        return instance;
    }

    /**
     * @return a copy for one request that carries the login session: the auth text (as
     * UserSessionManager.getAuthInfo() gives it, e.g. "userid=1; sessionid=abc") is sent as the
     * Cookie header. Null or empty text (logged out) sends nothing.
     */
    public DownloadManager withAuth(String authInfo) {
        // Starts from this instance's headers, so a copy made by withHeaders keeps its headers
        // when auth is added, and the receiver stays unchanged.
        Map<String, String> copy = new LinkedHashMap<>(headers);
        if (!TextUtils.isEmpty(authInfo)) {
            // put replaces any Cookie already in the map, so chaining withAuth twice keeps only
            // the last text.
            copy.put(HEADER_COOKIE, authInfo);
        }
        return new DownloadManager(client, networkApi, copy);
    }

    /**
     * @param url the URL of the request these headers are for
     * @return a copy for one request that also sends the given headers
     */
    public DownloadManager withHeaders(String url, Map<String, String> extraHeaders) {
        // putAll lets extraHeaders override same-named headers of this instance, such as a Cookie
        // from withAuth; null gives a plain copy.
        Map<String, String> copy = new LinkedHashMap<>(headers);
        if (extraHeaders != null) {
            copy.putAll(extraHeaders);
        }
        return new DownloadManager(client, networkApi, copy);
    }

    /**
     * @return the Retrofit client built on the same OkHttpClient
     */
    public NetworkApi getClient() {
        return networkApi;
    }

    /**
     * GET with the URL exactly as given.
     */
    public Observable<String> get(final String url) {
        // The factory runs only at subscription, so a bad URL comes out as onError rather than as
        // an exception from this method.
        return request(new RequestFactory() {
            @Override
            public Request create() {
                return newRequest(url).get().build();
            }
        });
    }

    /**
     * GET with params in the query string.
     */
    public Observable<String> get(final String url, final Map<String, String> params) {
        return request(new RequestFactory() {
            @Override
            public Request create() {
                // withQuery throws IllegalArgumentException for a URL HttpUrl cannot parse, and
                // execute turns it into onError.
                return newRequest(withQuery(url, params)).get().build();
            }
        });
    }

    /**
     * POST with params as an urlencoded form body.
     */
    public Observable<String> post(final String url, final Map<String, String> params) {
        return request(new RequestFactory() {
            @Override
            public Request create() {
                return newRequest(url).post(formBody(params)).build();
            }
        });
    }

    /**
     * POST with the text as the whole body (text/plain, UTF-8).
     */
    public Observable<String> post(final String url, final String body) {
        return request(new RequestFactory() {
            @Override
            public Request create() {
                // A null body is sent as empty text instead of failing.
                return newRequest(url).post(RequestBody.create(TEXT, body == null ? "" : body)).build();
            }
        });
    }

    /**
     * POST with params as an urlencoded form body.
     */
    public Observable<String> postForm(String url, Map<String, String> params) {
        return post(url, params);
    }

    /**
     * DELETE with params in the query string.
     */
    public Observable<String> delete(final String url, final Map<String, String> params) {
        return request(new RequestFactory() {
            @Override
            public Request create() {
                return newRequest(withQuery(url, params)).delete().build();
            }
        });
    }

    /**
     * Multipart POST: params as text parts, each file as a file part named by its key.
     */
    public Observable<String> upload(final String url, final Map<String, String> params,
                                     final Map<String, File> files) {
        return request(new RequestFactory() {
            @Override
            public Request create() {
                // multipartBody throws IllegalArgumentException when no part survives the null
                // checks; execute reports it through onError.
                return newRequest(url).post(multipartBody(params, files)).build();
            }
        });
    }

    /**
     * Multipart POST of file parts only.
     */
    public Observable<String> uploadFiles(String url, Map<String, File> files) {
        // With params null the request works only if at least one file entry has a non-null key
        // and a non-null file.
        return upload(url, null, files);
    }

    /**
     * GET with params in the query string; the whole body is parsed with Gson into type.
     */
    public <T> Observable<T> fetchEntity(final String url, final Map<String, String> params, final Class<T> type) {
        // execute is used without request's schedulers so that the map step below also runs on the
        // io thread, before results move to the main thread.
        return execute(new RequestFactory() {
            @Override
            public Request create() {
                return newRequest(withQuery(url, params)).get().build();
            }
        }).map(new Function<String, T>() {
            @Override
            public T apply(String body) throws Exception {
                // Gson gives null for empty text, turned into an IOException below; malformed JSON
                // throws JsonSyntaxException, which map passes on to onError.
                T entity = JsonParser.fromJson(body, type);
                if (entity == null) {
                    throw new IOException("empty response body");
                }
                return entity;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Downloads url into savePath (parent folders are created). Emits a start event (0), progress
     * events when the percentage rises (at most every 500 ms), then a last event with progress 100
     * and isDownloadEnd() true, and completes. On failure or disposal the partial file is removed.
     */
    public Observable<DownloadInfoEntity> download(final String url, final String savePath) {
        return Observable.create(new ObservableOnSubscribe<DownloadInfoEntity>() {
            @Override
            public void subscribe(ObservableEmitter<DownloadInfoEntity> emitter) throws Exception {
                File file = new File(savePath);
                // The Call exists before the cancellable is set, so disposal at any later point,
                // during connect or while streaming, can cancel it.
                final Call call = client.newCall(newRequest(url).get().build());
                // Cancelling makes the blocked execute or read throw an IOException, which reaches
                // the catch below; done is still false, so finally deletes the file.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        call.cancel();
                    }
                });
                Response response = null;
                InputStream in = null;
                OutputStream out = null;
                // Becomes true only after the file is fully written and closed; finally deletes
                // the file whenever it stays false.
                boolean done = false;
                try {
                    response = call.execute();
                    if (!response.isSuccessful()) {
                        // A non-2xx response fails before the file is opened, so an error page is
                        // never written to savePath.
                        throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + url);
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new IOException("empty response body for " + url);
                    }
                    File parent = file.getParentFile();
                    // A missing parent that mkdirs cannot create fails with IOException before the
                    // file is opened.
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("cannot create folder " + parent);
                    }
                    // contentLength is -1 when the server sends no length; then the loop emits no
                    // progress events and the caller sees only 0 and then 100.
                    long total = body.contentLength();
                    emitter.onNext(new DownloadInfoEntity(0, false));
                    in = body.byteStream();
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    int lastProgress = 0;
                    // Starting the clock here means the first progress event comes at least 500 ms
                    // after the start event, even when the percentage rises sooner.
                    long lastTime = SystemClock.uptimeMillis();
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        written += len;
                        if (total > 0) {
                            // Long math, capped at 99 so only the end event shows 100: with total
                            // 2,000,000, written 1,000,000 gives 50, and written 2,000,000 gives
                            // 100, capped to 99. A body longer than total also stays at 99.
                            int progress = (int) Math.min(99, written * 100 / total);
                            long now = SystemClock.uptimeMillis();
                            // Both must hold; a rise inside the interval is skipped, and the next
                            // event after the interval reports the newer percentage.
                            if (progress > lastProgress && now - lastTime >= PROGRESS_INTERVAL_MS) {
                                lastProgress = progress;
                                lastTime = now;
                                emitter.onNext(new DownloadInfoEntity(progress, false));
                            }
                        }
                    }
                    out.flush();
                    // Closing inside the try makes a failed close a failed download; out is then
                    // nulled so finally does not close it again.
                    out.close();
                    out = null;
                    done = true;
                    // The end event and onComplete come only after the file is closed, so a
                    // subscriber can open the file as soon as it sees 100.
                    emitter.onNext(new DownloadInfoEntity(100, true));
                    emitter.onComplete();
                } catch (IOException e) {
                    // tryOnError drops the error when the stream is already disposed, as after a
                    // cancel, instead of sending it to RxJavaPlugins' global error handler.
                    emitter.tryOnError(e);
                } finally {
                    // Runs on success, failure and cancellation; closing the response releases its
                    // connection.
                    CloseUtils.closeQuietly(in, out);
                    if (response != null) {
                        response.close();
                    }
                    // Any run that did not reach done deletes the file at savePath, including
                    // failures before the file was opened.
                    if (!done) {
                        file.delete();
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Defers building the Request until subscription, so URL parsing, headers and body building
     * run on the subscribing thread and their exceptions can reach onError.
     */
    private interface RequestFactory {
        Request create();
    }

    /**
     * subscribeOn io keeps execute's blocking call off the main thread; observeOn delivers the
     * body and any error on the main thread.
     */
    private Observable<String> request(RequestFactory factory) {
        return execute(factory).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The call itself, on whatever thread subscribes.
     */
    private Observable<String> execute(final RequestFactory factory) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                Request request;
                try {
                    // IllegalArgumentException from withQuery, multipartBody or OkHttp's URL check
                    // ends the stream here, before any call exists.
                    request = factory.create();
                } catch (IllegalArgumentException e) {
                    // e.g. a malformed URL
                    emitter.tryOnError(e);
                    return;
                }
                final Call call = client.newCall(request);
                // Disposal cancels the call, which makes execute or body.string throw an
                // IOException, handled below with tryOnError.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        call.cancel();
                    }
                });
                Response response = null;
                try {
                    response = call.execute();
                    // isSuccessful means a 2xx code; any other status becomes an IOException with
                    // code, message and URL, and its body is discarded.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message()
                                + " for " + request.url());
                    }
                    ResponseBody body = response.body();
                    // string buffers the whole body in memory, unlike download, which streams to
                    // disk; a null body becomes empty text.
                    String text = body == null ? "" : body.string();
                    emitter.onNext(text);
                    emitter.onComplete();
                } catch (IOException e) {
                    emitter.tryOnError(e);
                } finally {
                    if (response != null) {
                        // Closing in finally releases the connection even when the status check
                        // threw.
                        response.close();
                    }
                }
            }
        });
    }

    /**
     * Request.Builder.url throws IllegalArgumentException for a malformed URL; header() replaces
     * rather than adds, so each name is sent once, and entries with a null key or value are
     * skipped.
     */
    private Request.Builder newRequest(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        return builder;
    }

    private static String withQuery(String url, Map<String, String> params) {
        HttpUrl parsed = HttpUrl.parse(url);
        // HttpUrl.parse returns null for text it cannot parse and for schemes other than http and
        // https.
        if (parsed == null) {
            throw new IllegalArgumentException("malformed URL: " + url);
        }
        // Even without params the parsed form is returned, so the URL is normalised the same way
        // in both cases.
        if (params == null || params.isEmpty()) {
            return parsed.toString();
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey() != null) {
                builder.addQueryParameter(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Null params, or only null keys, give a form with no fields that is still sent; null values
     * go as empty strings.
     */
    private static RequestBody formBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() != null) {
                    builder.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
                }
            }
        }
        return builder.build();
    }

    private static RequestBody multipartBody(Map<String, String> params, Map<String, File> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // MultipartBody.Builder.build throws IllegalStateException with zero parts; checking first
        // and throwing IllegalArgumentException lets execute turn it into onError.
        boolean empty = true;
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey() != null) {
                    builder.addFormDataPart(param.getKey(), param.getValue() == null ? "" : param.getValue());
                    empty = false;
                }
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> part : files.entrySet()) {
                File file = part.getValue();
                if (part.getKey() != null && file != null) {
                    // The filename is the file's own name, and the content is read from disk when
                    // the body is written, so the file must still exist when the call runs.
                    builder.addFormDataPart(part.getKey(), file.getName(), RequestBody.create(OCTET_STREAM, file));
                    empty = false;
                }
            }
        }
        if (empty) {
            throw new IllegalArgumentException("multipart request without parts");
        }
        return builder.build();
    }
}

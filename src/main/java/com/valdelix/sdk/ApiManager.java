/*
 * Sends the SDK's HTTP requests through one lazily created Retrofit client and returns each result
 * as a jdeferred Promise. The constructor builds Gson, an OkHttp client and the ApiInterface
 * proxy. Each public endpoint method passes its Retrofit Call to createRequest, which enqueues it
 * asynchronously. Every request then runs through the OkHttp interceptors in the order they were
 * added: the connectivity check, then gzip compression of any body, then the logging interceptor.
 */
package com.valdelix.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdelix.sdk.model.App;
import com.valdelix.sdk.model.Behavior;
import com.valdelix.sdk.model.Device;
import com.valdelix.sdk.model.ServerResponse;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.jdeferred2.Deferred;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Api manager.
 */
final class ApiManager {

    private static final String TAG = "API";

    // API
    private static ApiManager mInstance = null;
    /**
     * Retrofit requires a base URL ending in "/". The relative paths in ApiInterface, such as
     * "app" or "test/{queryid}", resolve beneath it. The system property valdelix.api.url points
     * it at another backend.
     */
    private final String url = System.getProperty("valdelix.api.url", "https://api.sdk.example/");
    private Retrofit retrofit;
    private ApiInterface api;
    /**
     * Used by the Retrofit converter. It skips final, transient and static fields in both
     * directions, so a final field on a model class is neither sent nor filled from a response.
     */
    private Gson gson;

    /**
     * Synchronized so that concurrent first calls create only one instance. Every later caller
     * shares the same client, timeouts and interceptors.
     */
    static synchronized ApiManager shared() {
        if (ApiManager.mInstance == null) {
            ApiManager.mInstance = new ApiManager();
        }
        return ApiManager.mInstance;
    }

    /**
     * Everything is built inside one try block, and any exception is only logged under TAG, so
     * construction itself never throws.
     */
    private ApiManager() {

        try {

            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }
                }
            };

            // Initialise an SSL context with the all-trusting trust manager (not installed in the HTTP client)
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            sslContext.getSocketFactory();

            // Routes OkHttp's log lines to the SDK Logger at info level.
            final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(final String message) {
                    Logger.shared().i(TAG, message);
                }
            });

            // With Level.NONE this interceptor logs nothing. It is added after
            // GzipRequestInterceptor, so at a higher level it would log the already compressed
            // body and headers.
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            // GsonBuilder excluding final, transient and static fields
            gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
                                                                                  Modifier.STATIC)
                                    .create();

            // OKHttp Client
            final OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(ConfigManager.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(ConfigManager.READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(ConfigManager.WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .addInterceptor(new ConnectivityInterceptor())
                    .addInterceptor(new GzipRequestInterceptor())
                    .addInterceptor(interceptor)
                    .build();

            // Retrofit instance
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            // Api interface instance
            api = retrofit.create(ApiInterface.class);

        } catch (final Exception e) {
            Logger.shared().e(TAG, "Exception in the api manager: " + e.getMessage());
        }
    }

    private interface ApiInterface {

        /**
         * The key goes out as a query parameter. A GET has no body, so the gzip interceptor passes
         * it through.
         */
        @GET("app")
        Call<App> appGet(@Query("key") String key);

        @PUT("device")
        Call<Device> devicePut(@Body Device device);

        @PATCH("device")
        Call<Device> devicePatch(@Body Device device);

        @PUT("behavior")
        Call<ServerResponse.Message> behaviorPut(@Body Behavior behavior);

        @POST("check")
        Call<ServerResponse.Check> checkPost(@Body Behavior behavior);

        /**
         * The Object[] body is written as a JSON array, and Gson serialises each element by its
         * runtime class.
         */
        @POST("train")
        Call<ServerResponse.Message> trainPost(@Body Object[] body);

        /**
         * flag is sent as an HTTP header named flag, and queryId fills the {queryid} path segment.
         */
        @GET("test/{queryid}")
        Call<ServerResponse.Message> testGet(@Header("flag") String flag, @Path("queryid") String queryId);
    }

    /**
     * Each public method only builds the Call and hands it to createRequest, so none of them
     * blocks the caller.
     */
    public Promise<App, Throwable, Void> appGet(final String appKey) {
        return createRequest(api.appGet(appKey));
    }

    public Promise<Device, Throwable, Void> devicePut(final Device device) {
        return createRequest(api.devicePut(device));
    }

    public Promise<Device, Throwable, Void> devicePatch(final Device device) {
        return createRequest(api.devicePatch(device));
    }

    public Promise<ServerResponse.Message, Throwable, Void> behaviorPut(final Behavior behavior) {
        return createRequest(api.behaviorPut(behavior));
    }

    public Promise<ServerResponse.Check, Throwable, Void> checkPost(final Behavior behavior) {
        return createRequest(api.checkPost(behavior));
    }

    public Promise<ServerResponse.Message, Throwable, Void> trainPost(final Object[] events) {
        return createRequest(api.trainPost(events));
    }

    public Promise<ServerResponse.Message, Throwable, Void> testGet(final String flag, final String queryId) {
        return createRequest(api.testGet(flag, queryId));
    }

    /**
     * Bridges Retrofit's callback to a Deferred. onResponse fires for any HTTP status, and
     * Retrofit's body() is null for a non-2xx status, so callers get a resolved promise with a
     * null value rather than a rejection. Transport errors, including NoConnectivityException, and
     * conversion errors reach onFailure and reject the promise.
     */
    private <T> Promise<T, Throwable, Void> createRequest(final Call<T> request) {

        final Deferred<T, Throwable, Void> deferred = new DeferredObject<>();

        request.enqueue(new Callback<T>() {

            @Override
            public void onResponse(final Call<T> call, final Response<T> response) {
                deferred.resolve(response.body());
            }

            @Override
            public void onFailure(final Call<T> call, final Throwable t) {
                deferred.reject(t);
            }
        });

        // Returned before the call completes. A jdeferred promise that has already settled still
        // runs callbacks attached later.
        return deferred.promise();
    }

    /**
     * Added first, so an offline device is refused before any compression or network work happens.
     */
    class ConnectivityInterceptor implements Interceptor {

        public ConnectivityInterceptor() {
        }

        @Override
        public okhttp3.Response intercept(final Chain chain) throws IOException {

            if (!valdeLix.shared().isOnline()) {
                // Because this is an IOException, Retrofit reports it through onFailure, and the
                // promise is rejected with it.
                throw new NoConnectivityException();
            }

            final Request request = chain.request();
            // newBuilder().build() produces a copy of the original request with nothing changed.
            final Request.Builder builder = request.newBuilder();

            return chain.proceed(builder.build());
        }

        /**
         * An inner class, not a static one, so each instance holds a reference to its enclosing
         * interceptor. Its message is fixed.
         */
        public class NoConnectivityException extends IOException {

            @Override
            public String getMessage() {
                return "No connectivity exception";
            }
        }
    }

    static class GzipRequestInterceptor implements Interceptor {

        @Override
        public okhttp3.Response intercept(final Chain chain) throws IOException {

            final Request originalRequest = chain.request();

            // Requests with no body, such as the GET endpoints, go out untouched. So do requests
            // that already carry Content-Encoding, which keeps a body from being compressed twice.
            if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest);
            }

            // The p header carries the ordinal of ConfigManager's payloadSize, so its third
            // constant sends "p: 2" and reordering that enum changes what is sent. gzip returns a
            // body of unknown length, and forceContentLength wraps it so that a fixed length can
            // be sent.
            final Request compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .header("p", "" + ConfigManager.shared().payloadSize.ordinal())
                    .method(originalRequest.method(), forceContentLength(gzip(originalRequest.body())))
                    .build();

            return chain.proceed(compressedRequest);
        }

        /**
         * Calls writeTo once into memory, which for a gzip body performs the compression right
         * here. The returned body reports the exact byte count, e.g. 312 compressed bytes gives
         * Content-Length 312.
         */
        private RequestBody forceContentLength(final RequestBody requestBody) throws IOException {

            final Buffer buffer = new Buffer();

            requestBody.writeTo(buffer);

            return new RequestBody() {

                @Override
                public MediaType contentType() {
                    return requestBody.contentType();
                }

                @Override
                public long contentLength() {
                    return buffer.size();
                }

                @Override
                public void writeTo(final BufferedSink sink) throws IOException {
                    // snapshot copies the bytes without draining the buffer, so writeTo can run
                    // again, for example on a retry, and sends the same bytes.
                    sink.write(buffer.snapshot());
                }
            };
        }

        /**
         * A lazy wrapper: nothing is compressed until writeTo is called.
         */
        private RequestBody gzip(final RequestBody body) {
            return new RequestBody() {

                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    // -1 tells OkHttp that the length is not known in advance.
                    return -1;
                }

                @Override
                public void writeTo(final BufferedSink sink) throws IOException {

                    final BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));

                    body.writeTo(gzipSink);
                    // Closing flushes the deflater and writes the gzip trailer. It also closes the
                    // sink passed in, which here is forceContentLength's buffer.
                    gzipSink.close();

                    // This logs the uncompressed length of the original body, not the compressed
                    // size.
                    Logger.shared().d(TAG, "LENGTH: " + body.contentLength());
                }
            };
        }
    }
}

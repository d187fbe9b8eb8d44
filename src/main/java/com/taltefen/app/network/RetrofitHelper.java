/*
 * Builds Retrofit service interfaces whose calls return response bodies as raw strings, wrapped in
 * RxJava 1 Observables. Every service gets its client from one lazily built OkHttpClient through
 * newBuilder, so all share its logging interceptor, connection pool and dispatcher, while each
 * sets its own timeouts. The two-argument create uses DEFAULT_TIMEOUT.
 */
package com.taltefen.app.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 创建 Retrofit 接口：返回体以 String 交给 RxJava 1 的 Observable，请求和返回经 HttpLogger 打印
 */
public class RetrofitHelper {

    /**
     * 默认的连接、读、写超时（秒）
     */
    private static final int DEFAULT_TIMEOUT = 15;

    /**
     * Built once by getOkHttpClient and used only as the template for each service's client.
     */
    private static OkHttpClient okHttpClient;

    public static <T> T create(String baseUrl, Class<T> service) {
        return create(baseUrl, service, DEFAULT_TIMEOUT);
    }

    /**
     * @param timeout 连接、读、写的超时秒数。开机界面传 3：网络慢时不久等，按联网失败直接进入主界面
     */
    public static <T> T create(String baseUrl, Class<T> service, int timeout) {
        // newBuilder keeps the shared interceptor and pools and changes only the three timeouts;
        // for example, timeout 3 gives 3 s each for connect, read and write.
        OkHttpClient client = getOkHttpClient().newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
        // Only the scalars converter is registered, so service methods must declare String (or
        // another scalar) bodies, and JSON must be parsed by the caller.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(service);
    }

    /**
     * 所有接口共用一个连接池和线程池
     */
    private static synchronized OkHttpClient getOkHttpClient() {
        // The method is synchronized, so concurrent first calls still build only one client.
        if (okHttpClient == null) {
            HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(new HttpLogger());
            // BODY level sends the headers and full body of every request and response to
            // HttpLogger.
            logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(logInterceptor)
                    .build();
        }
        return okHttpClient;
    }
}

/*
 * Downloads a file through its own Retrofit client and copies the body to disk on an IO thread.
 * downloadAPK chains the request, writeFile and delivery. The body is copied in 8 KB chunks, with
 * a progress callback after each chunk and a final callback with done=true after the copy. The
 * File is then passed to the caller's Subscriber on the main thread. The listener is therefore
 * called on the IO thread.
 */
package com.taltefen.app.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 流式下载文件：边读边写入文件，每读一段就把进度报给 DownloadProgressListener，
 * 文件写完后再报一次 done，最后在主线程结束给调用者的 Subscriber
 */
public class DownloadAPI {

    private static final int DEFAULT_TIMEOUT = 15;

    private DownloadStore downloadStore;
    private DownloadProgressListener listener;

    public DownloadAPI(String baseUrl, DownloadProgressListener listener) {
        this.listener = listener;
        // This client is separate from RetrofitHelper's: it has no logging interceptor and sets
        // connect and read timeouts only, so OkHttp's default write timeout applies.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .build();
        // No converter factory is added; this works because Retrofit handles ResponseBody return
        // types by itself.
        downloadStore = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(DownloadStore.class);
    }

    public void downloadAPK(String url, final File file, Subscriber subscriber) {
        downloadStore.download(url)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, File>() {
                    @Override
                    public File call(ResponseBody responseBody) {
                        try {
                            writeFile(responseBody, file);
                        } catch (IOException e) {
                            // propagate wraps the checked IOException, so it reaches the
                            // Subscriber's onError instead of being thrown out of map.
                            throw Exceptions.propagate(e);
                        }
                        return file;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    private void writeFile(ResponseBody responseBody, File file) throws IOException {
        // contentLength is -1 when the server sends no length, and that -1 is passed to the
        // listener as the total.
        long contentLength = responseBody.contentLength();
        long bytesRead = 0;
        InputStream in = responseBody.byteStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                bytesRead += len;
                // Progress is cumulative; for a 20000-byte body read in full 8192-byte chunks, the
                // calls report 8192, 16384 and then 20000.
                listener.update(bytesRead, contentLength, false);
            }
        } finally {
            // The finally block closes the file and the body even when a read or write fails;
            // closing the body also releases its byte stream.
            out.close();
            responseBody.close();
        }
        // This is reached only after a successful copy; on an IOException the listener never gets
        // done=true.
        listener.update(bytesRead, contentLength, true);
    }
}

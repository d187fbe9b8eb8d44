/*
 * Passes each line the OkHttp logging interceptor emits to LogUtil.e, tagged HttpLogInfo.
 */
package com.taltefen.app.network;

import com.taltefen.library.util.LogUtil;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger {

    @Override
    public void log(String message) {
        LogUtil.e("HttpLogInfo", message);
    }
}

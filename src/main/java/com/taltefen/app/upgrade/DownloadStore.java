/*
 * Retrofit endpoints: a streaming GET of any full URL for downloading, and a form POST carrying
 * the encrypted parameters as data plus the key for the version check.
 */
package com.taltefen.app.upgrade;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface DownloadStore {
    @Streaming
    @GET
    Observable<ResponseBody> download(@Url String url);

    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> getAppVersion(@Field("data") String data, @Field("key") String key);

    String getVersion="GetVersionByTypev2";
}

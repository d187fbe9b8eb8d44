/*
 * Declares form-POST calls for a Retrofit client, each returning an RxJava 1 Observable of the raw
 * response body as a String. Every call sends exactly two form fields, data and key, so all
 * request content is built by the caller before the method is invoked. The calls split between two
 * server paths, TDO.aspx and TDO20.aspx, and each method's annotation fixes which one it uses. The
 * string constants name server methods, but nothing in this interface ties a constant to a call.
 */
package com.taltefen.app.network;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface ApiClient2 {
    /**
     * These string values differ in spelling and case from the constant names, for example
     * AddRsUserOpinion, send_code and LockUpdateDirection.
     */
    public static final String Method_UpdateKeyPermission = "updateLockDateTime";
    /**
     * Like every interface field these are implicitly public, static and final, and changing a
     * value affects no annotation or signature in this interface.
     */
    public static final String Method_DeleteKeyPermission = "deleteLockByAccessid";
    public static final String Method_Mac = "macEncryption";
    public static final String Method_GetToken = "getToken";
    public static final String Method_Make_Key = "createKeyv2";
    public static final String Method_SendCode = "send_code";
    public static final String Method_Regist = "register";
    public static final String Method_Login = "login";
    public static final String Method_FindPwd = "findpwd";
    public static final String Method_CheckMobileRegist = "checkMobile";
    public static final String Method_AttachKeyList = "getLockByMainLockv2";
    public static final String Method_MainKeyList = "getLockByUserv2";
    public static final String Method_AccessKeyList = "getLockOpenv2";
    public static final String Method_AddKey = "addMainLockv2";
    public static final String Method_DeleteKey = "deleteLock";
    public static final String Method_AddKeyPermission = "addViceLockv2";
    public static final String Method_ChangeKeyName = "updateLockName";
    public static final String Method_AddRsUserOpinion = "AddRsUserOpinion";
    public static final String Method_ChangeKeyDirection = "LockUpdateDirection";
    
    /**
     * Later constants mix naming styles such as METHOD_ prefixes and Add_LockOpenLog, so match a
     * server method by the string value and not by the constant name.
     */
    public static final String METHOD_REGISTERV2 = "registerv2";
    public static final String METHOD_LOGINV2 = "loginv2";
    public static final String METHOD_UPDATELOCKNAMECOLORV2 = "updateLockNameColorv2";
    public static final String Method_CheckMobile2Regist = "checkMobilev2";
    public static final String Add_LockOpenLog = "addLockOpenLog";
    public static final String METHOD_SENDCODEV2 = "send_codev2";
    public static final String METHOD_BACKUPSEND_CODEV2 = "backupSend_codev2";
    public static final String METHOD_BACKUPLOGINV2 = "backupLoginv2";

    /**
     * FormUrlEncoded sends the Field parameters as an application/x-www-form-urlencoded body, and
     * Retrofit leaves a null data or key out of the body instead of sending it empty. Because the
     * path starts with a slash, it is resolved against the host of the base URL, replacing any
     * path the base URL carries. With the RxJava 1 call adapter the request is made only when the
     * Observable is subscribed, and again on each new subscription.
     */
    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> updateKeyPermission(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> delKeyPermission(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> getBleMac(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> getToken(@Field("data") String str, @Field("key") String key);

    /**
     * This is the first call sent to TDO20.aspx; twelve methods here use that path and fifteen use
     * TDO.aspx, so check the annotation rather than the method name when moving a call.
     */
    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> makeBleKey(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> getSMSCode(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> regist(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> login(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> findPwd(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> checkMobilev2(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> getAttachKeyList(@Field("data") String str, @Field("key") String key);

    /**
     * getMainKeyList posts to TDO.aspx, while its neighbours getAttachKeyList and getAccessKeyList
     * post to TDO20.aspx.
     */
    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> getMainKeyList(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> getAccessKeyList(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> addKey(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> delKey(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> addKeyPermission(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> changeKeyName(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> changeKeyDirection(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> addRsUserOpinion(@Field("data") String str, @Field("key") String key);

    /**
     * registerv2 and loginv2 have the same two-field signature as regist and login; only the path
     * differs between the two versions.
     */
    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> registerv2(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> loginv2(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> updateLockNameColorv2(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> checkPhonePermission(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO.aspx")
    Observable<String> addLockOpenLog(@Field("data") String str, @Field("key") String key);

    /**
     * send_codev2 and backupSend_codev2 use the same path and the same fields, so from the client
     * side the two requests differ only in what data and key carry.
     */
    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> send_codev2(@Field("data") String str, @Field("key") String key);


    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> backupSend_codev2(@Field("data") String str, @Field("key") String key);

    @FormUrlEncoded
    @POST("/apirs/TDO20.aspx")
    Observable<String> backupLoginv2(@Field("data") String str, @Field("key") String key);

}

/*
 * A Retrofit interface declaring the app server's HTTP endpoints. Each method returns a
 * Call<ServerResponses> that sends nothing until it is executed or enqueued, and the reply body is
 * converted to ServerResponses. Most endpoints are form-encoded: each @Field becomes one
 * name=value pair, and @FieldMap sends every entry of the map. The image upload is multipart
 * instead. Every path starts with "/", so Retrofit resolves it against the host of the base URL
 * and drops any path that URL carries.
 */
package osi.crew.boocard.serverconnection;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import osi.crew.boocard.models.ServerResponses;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;

public interface APIService {

//  USER

    @FormUrlEncoded
    @POST("/boocard/boouser-login")
    Call<ServerResponses> postUserDataWithCredentials(@FieldMap Map<String, String> userLogin);

    @FormUrlEncoded
    @POST("/boocard/boouser-googleSign")
    Call<ServerResponses> postGoogleLogin(@Field("token") String token);

    @FormUrlEncoded
    @POST("/boocard/boouser-email")
    Call<ServerResponses> postGetCodeForRegister(@Field("email") String email);

    @FormUrlEncoded
    @POST("/boocard/gsm-verifyCode")
    Call<ServerResponses> postGsmForCode(@Field("gsm") String gsm);

    /**
     * Uses PUT with a form body sending _id, gsm, gsmCC and code, whereas postGsmForCode sends
     * only the gsm field.
     */
    @FormUrlEncoded
    @PUT("/boocard/gsm-verify")
    Call<ServerResponses> postGsmForVerify(@Field("_id") String oid, @Field("gsm") String gsm, @Field("gsmCC") String gsmCC, @Field("code") String code);

    /**
     * Each map key becomes a form field name. Retrofit rejects a map that holds a null key or
     * value by throwing before the request is sent.
     */
    @FormUrlEncoded
    @POST("/boocard/boouser-create")
    Call<ServerResponses> postRegister(@FieldMap Map<String, String> newRegister);

//  SETTINGS

    @FormUrlEncoded
    @POST("/boocard/boouser-delete")
    Call<ServerResponses> postMainAccountDelete(@Field("_id") String oid, @Field("password") String password);

    /**
     * Sends only the account id, with no password, unlike postMainAccountDelete.
     */
    @FormUrlEncoded
    @PUT("/boocard/boouser-freeze")
    Call<ServerResponses> postDeactivateAccount(@Field("_id") String oid);

//  SUB SETTINGS

    @FormUrlEncoded
    @POST("/boocard/account-post")
    Call<ServerResponses> postNewDataCompBank(@FieldMap Map<String, String> newData);

//  IMAGE

    @Multipart
    @POST("/booimage/booimage-post")
    Call<ServerResponses> postImage(@Part MultipartBody.Part data, @Part("upload") RequestBody upload);

//  DELETE ACTIVE ACCOUNT

    @FormUrlEncoded
    @POST("/boocard/booacc-delete")
    Call<ServerResponses> postActiveAccountDelete(@Field("accId") String oid);

//  PASSWORD
    @FormUrlEncoded
    @POST("/boocard-password/boopasswordcode-post")
    Call<ServerResponses> postCodeToGetNewPassword(@Field("email") String email);

    /**
     * Sends email, password and code together as PUT form fields. The email field name matches the
     * one used by postCodeToGetNewPassword.
     */
    @FormUrlEncoded
    @PUT("/boocard-password/boopassword-put")
    Call<ServerResponses> putNewPassword(@Field("email") String email, @Field("password") String pass, @Field("code") String code);

//    CONTACT

    @FormUrlEncoded
    @POST("/boocontact/contact-get")
    Call<ServerResponses> booGetContact(@Field("_id") String oid, @Field("cid") String gcid);

    /**
     * Sends only the contact id under the name cid.
     */
    @FormUrlEncoded
    @POST("/boocontact/contactname-get")
    Call<ServerResponses> booContactGetName(@Field("cid") String cid);

    @FormUrlEncoded
    @POST("/boocontact/contact-post")
    Call<ServerResponses> booContactAdd(@Field("_id") String oid, @Field("cid") String cid, @Field("controlNotif") String controlNotif, @Field("contactNotifId") String contactNotifId, @Field("myNotifId") String myNotifId);

    @FormUrlEncoded
    @POST("/boocontact/contact-delete")
    Call<ServerResponses> postContactDelete(@Field("_id") String oid, @Field("cid") String cid);

//  NOTIFICATIONS
    @FormUrlEncoded
    @POST("/boonotification/notification-get")
    Call<ServerResponses> getNotifications(@Field("accId") String _id);

    /**
     * Sends three form fields: accId, cid and notifId.
     */
    @FormUrlEncoded
    @POST("/boonotification/send-request")
    Call<ServerResponses> postNotificationApproveContact(@Field("accId") String _id, @Field("cid") String cid, @Field("notifId") String notifId);

    @FormUrlEncoded
    @POST("/boonotification/notifAll-delete")
    Call<ServerResponses> deleteAllNotifs(@Field("accId") String _id);

    /**
     * Takes the same single accId field as deleteAllNotifs, and the two differ only in their path.
     */
    @FormUrlEncoded
    @POST("/boonotification/notif-delete")
    Call<ServerResponses> deleteOneNotif(@Field("accId") String _id);

}

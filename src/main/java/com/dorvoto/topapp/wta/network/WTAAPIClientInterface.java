/*
 * Declares the server endpoints as a Retrofit interface, where each method becomes a form-encoded
 * POST whose path is resolved against the base URL of the Retrofit object from
 * WTAAPIClient.getWTAClient. Every method returns a Call of raw ResponseBody, so nothing is sent
 * until the caller runs execute() or enqueue(), and the caller must parse the reply. Most requests
 * identify the device by imei, and several also carry a token_type and token pair.
 */
package com.dorvoto.topapp.wta.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

// Interface to define method names and return types to model "Form URL-Encoded" request
public interface WTAAPIClientInterface {

    /**
     * The field names param1 to param3 go on the wire as they stand, and Retrofit omits a field
     * whose value is null rather than sending it empty.
     */
    @FormUrlEncoded
    @POST("login")
    Call<ResponseBody> login(@Field("param1") String param1, @Field("param2") String param2, @Field("param3") String param3);

    /**
     * Sends only the device identity fields, with no token pair.
     */
    @FormUrlEncoded
    @POST("device_new")
    Call<ResponseBody> registerDevice(@Field("imei") String imei, @Field("os") String os, @Field("wta_version") String wta_version, @Field("model") String model);

    /**
     * All twelve parameters are Strings, so arguments passed in the wrong order still compile and
     * are sent under the wrong field names; the call order must match this declaration exactly.
     */
    @FormUrlEncoded
    @POST("msisdn_new")
    Call<ResponseBody> verifyMSISDN(@Field("preferred_currency") String preferred_currency, @Field("destination_msisdn") String destination_msisdn, @Field("imei") String imei, @Field("token_type") String token_type, @Field("token") String token, @Field("loc_lat") String loc_lat, @Field("loc_long") String loc_long, @Field("loc_iso") String loc_iso, @Field("loc_name") String loc_name, @Field("reg_id") String reg_id, @Field("wta_id") String wta_id, @Field("ppp_wall_status") String ppp_wall_status);

    // check_admin request
    @FormUrlEncoded
    @POST("check_admin_new")
    Call<ResponseBody> checkAdmin(@Field("imei") String imei, @Field("token_type") String token_type, @Field("token") String token);

    // SEND EMAIL request
    @FormUrlEncoded
    @POST("send_email_new")
    Call<ResponseBody> sendEmailMessage(@Field("imei") String imei, @Field("id") String id, @Field("title") String title, @Field("message") String message, @Field("holiday_wish") String holiday_wish, @Field("token_type") String token_type, @Field("token") String token);

    // SEND NOTIFICATION request
    @FormUrlEncoded
    @POST("send_notification_new")
    Call<ResponseBody> sendNotificationMessage(@Field("target_devices") String target_devices, @Field("imei") String imei, @Field("id") String id, @Field("title") String title, @Field("message") String message, @Field("token_type") String token_type, @Field("token") String token);

    @FormUrlEncoded
    @POST("countrylist")
    Call<ResponseBody> getCountryList(@Field("imei") String imei);

    /**
     * The country ID is sent as a String, so a caller holding a numeric ID must convert it first.
     */
    @FormUrlEncoded
    @POST("operatorlist")
    Call<ResponseBody> getOperatorList(@Field("countryid") String countryid);

    @FormUrlEncoded
    @POST("search_wta_id_new")
    Call<ResponseBody> searchWtaId(@Field("search_wta_id") String search_wta_id, @Field("imei") String imei, @Field("token_type") String token_type, @Field("token") String token);

    @FormUrlEncoded
    @POST("fcm_reg_id_new")
    Call<ResponseBody> setFcmRegistrationId(@Field("imei") String imei, @Field("reg_id") String reg_id);
    
    @FormUrlEncoded
    @POST("report_error_new")
    Call<ResponseBody> reportError(@Field("imei") String imei, @Field("error") String error);

    /**
     * The dates and the num_tr count are sent as plain text in whatever format the caller
     * supplies, with no check here.
     */
    @FormUrlEncoded
    @POST("transactions_new")
    Call<ResponseBody> getTransactions(@Field("imei") String imei, @Field("token_type") String token_type, @Field("token") String token, @Field("start_date") String start_date, @Field("end_date") String end_date, @Field("num_tr") String num_tr, @Field("wta_id") String wta_id);

    /**
     * Takes twenty String parameters that are sent as form fields in this order, so a swapped pair
     * compiles silently; the amount also goes as text, so its decimal format is set by the caller.
     */
    @FormUrlEncoded
    @POST("topup_new")
    Call<ResponseBody> startTopup(@Field("paymentid") String paymentid, @Field("amount") String amount, @Field("currency") String currency, @Field("imei") String imei, @Field("transferto_code") String transferto_code, @Field("sender_msisdn") String sender_msisdn, @Field("destination_msisdn") String destination_msisdn, @Field("selected_product") String selected_product, @Field("selected_product_currency") String selected_product_currency, @Field("recipient_sms") String recipient_sms, @Field("action") String action, @Field("token_type") String token_type, @Field("token") String token, @Field("loc_lat") String loc_lat, @Field("loc_long") String loc_long, @Field("loc_iso") String loc_iso, @Field("loc_name") String loc_name, @Field("ppp_payment") String ppp_payment, @Field("operatorid") String operatorid, @Field("wta_id") String wta_id);

    @FormUrlEncoded
    @POST("send_topup_receipt_new")
    Call<ResponseBody> sendTopupReceipt(@Field("imei") String imei, @Field("id") String id, @Field("currency") String currency, @Field("amount") String amount, @Field("phone") String phone, @Field("token_type") String token_type, @Field("token") String token);

}

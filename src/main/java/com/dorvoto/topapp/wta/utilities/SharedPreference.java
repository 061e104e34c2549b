/*
 * Stores app settings and user data as key-value pairs in one private SharedPreferences file whose
 * name comes from a string resource. Each setter writes a single key through the shared editor and
 * commits at once, and each getter reads one key and supplies a default when that key is absent,
 * mostly the empty string. The preference and editor fields are public, and TopUp and TopUpStyle
 * use them directly for the "prefix", "suffix" and "topUpStyle" keys, which have no setters or
 * getters here. Instances made from any Context read and write the same file.
 */
package com.dorvoto.topapp.wta.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvoto.topapp.wta.R;

public class SharedPreference {

    /**
     * Key of the boolean flag written by initializeApp and read by isNewVersionInitialized; it is
     * static but not final.
     */
    private static String INIT_APP_VERSION = "app_version_1.3.12.initialized";

    /**
     * One Editor is taken here and reused by every setter, and because each setter commits
     * immediately, no change waits in the editor between calls.
     */
    public SharedPreference(Context context) {
        preference = context.getSharedPreferences(context.getString(R.string.share_preferences_file), Context.MODE_PRIVATE);
        editor = preference.edit();
    }

    public SharedPreferences preference;
    public SharedPreferences.Editor editor;

    /**
     * Like every setter below, this calls commit(), which writes to storage on the calling thread
     * and returns a success flag that is discarded here.
     */
    public void setPage(String page) {
        editor.putString("page", page);
        editor.commit();
    }

    public void initializeApp(Boolean status) {
        editor.putBoolean(INIT_APP_VERSION, status);
        editor.commit();
    }

    public void setSenderPhoneNumber(String phonenumberSender) {
        editor.putString("phonenumber_sender", phonenumberSender);
        editor.commit();
    }

    public void setVersionName(String versionName) {
        editor.putString("version_name", versionName);
        editor.commit();
    }

    public void setVersionCode(int versionCode) {
        editor.putInt("version_code", versionCode);
        editor.commit();
    }

    public void setPreferredCurrency(String preferredCurrency) {
        editor.putString("preferred_currency", preferredCurrency);
        editor.commit();
    }

    public void setSupportedCurrencies(String supportedCurrencies) {
        editor.putString("supported_currencies", supportedCurrencies);
        editor.commit();
    }

    public void setPreferredPayment(String preferredPayment) {
        editor.putString("preferred_payment", preferredPayment);
        editor.commit();
    }

    public void setSupportedPayments(String supportedPayments) {
        editor.putString("supported_payments", supportedPayments);
        editor.commit();
    }

    public void setDeviceID(String deviceID) {
        editor.putString("device_id", deviceID);
        editor.commit();
    }

    public void setWtaID(String wtaId) {
        editor.putString("wta_id", wtaId);
        editor.commit();
    }

    public void setLoginId(String user_id) {
        editor.putString("login_id", user_id);
        editor.commit();
    }

    public void setProfileUserName(String name) {
        editor.putString("profile_user_name", name);
        editor.commit();
    }

    public void setProfileUserEmail(String email) {
        editor.putString("profile_user_email", email);
        editor.commit();
    }

    public void setProfileUserGender(String gender) {
        editor.putString("profile_user_gender", gender);
        editor.commit();
    }

    public void setProfileUserPhonenumber(String phone) {
        editor.putString("profile_user_phonenumber", phone);
        editor.commit();
    }

    public void setProfileUserHomeAddress(String address) {
        editor.putString("profile_user_address", address);
        editor.commit();
    }

    public void setCountryList(String countryList) {
        editor.putString("country_list", countryList);
        editor.commit();
    }

    public void setClid(String clid) {
        editor.putString("clid", clid);
        editor.commit();
    }

    public void setClidMode(int clid_mode) {
        editor.putInt("clid_mode", clid_mode);
        editor.commit();
    }

    public void setWbUrl(String wb_url) {
        editor.putString("wburl", wb_url);
        editor.commit();
    }

    /**
     * Coordinates are kept as strings, and an empty string stands for no stored location, matching
     * the getters' default.
     */
    public void setULongt(String longt) {
        editor.putString("longt", longt);
        editor.commit();
    }

    public void setULat(String lat) {
        editor.putString("lat", lat);
        editor.commit();
    }

    public void setUCtry(String ctry) {
        editor.putString("ctry", ctry);
        editor.commit();
    }

    public void setUCtryIso(String ctry_iso) {
        editor.putString("ctry_iso", ctry_iso);
        editor.commit();
    }

    /**
     * Clears the four location values by storing empty strings, which equal the getters' defaults,
     * so readers cannot tell a cleared location from one that was never set; this runs four
     * separate commits.
     */
    public void reset_loc(){
        setULongt("");
        setULat("");
        setUCtry("");
        setUCtryIso("");
    }
    
    public void setRegId(String reg_id) {
        editor.putString("reg_id", reg_id);
        editor.commit();
    }

    public void setAdmin(boolean admin) {
        editor.putBoolean("admin", admin);
        editor.commit();
    }

    public void setSendEmailNotfDeviceId(String send_email_notf_dev_id) {
        editor.putString("send_email_notf_dev_id", send_email_notf_dev_id);
        editor.commit();
    }

    public void setSendEmailTitle(String send_email_title) {
        editor.putString("send_email_title", send_email_title);
        editor.commit();
    }

    public void setSendEmailMessage(String send_email_message) {
        editor.putString("send_email_message", send_email_message);
        editor.commit();
    }

    public void setHolidayWishList(String holiday_wish_list) {
        editor.putString("holiday_wish_list", holiday_wish_list);
        editor.commit();
    }

    /**
     * Stored as an int, but the request field of the same name in WTAAPIClientInterface takes a
     * String, so a conversion is needed between them.
     */
    public void setPPPWallStatus(int ppp_wall_status) {
        editor.putInt("ppp_wall_status", ppp_wall_status);
        editor.commit();
    }

    /**
     * Blanks the device ID, profile name, country list and sender phone number and sets a boolean
     * under "app_version_initialized" to false, all in one commit; every other key, such as wta_id
     * and login_id, keeps its value.
     */
    public void reset() {
        editor.putBoolean("app_version_initialized", false);
        editor.putString("device_id", "");
        editor.putString("profile_user_name", "");
        editor.putString("country_list", "");
        editor.putString("phonenumber_sender", "");
        editor.commit();
    }

    /**
     * Falls back to "home" when no page has been saved.
     */
    public String getPage() {
        return preference.getString("page", "home");
    }

    public String getSenderPhoneNumber() {
        return preference.getString("phonenumber_sender", "");
    }

    public String getVersionName() {
        return preference.getString("version_name", "");
    }

    /**
     * Returns 0 when no version code has been stored.
     */
    public int getVersionCode() {
        return preference.getInt("version_code", 0);
    }

    /**
     * Defaults to "EUR" when no currency has been chosen.
     */
    public String getPreferredCurrency() {
        return preference.getString("preferred_currency", "EUR");
    }

    public String getSupportedCurrencies() {
        return preference.getString("supported_currencies", "");
    }

    /**
     * Defaults to "CreditCard" when no payment method has been saved.
     */
    public String getPreferredPayment() {
        return preference.getString("preferred_payment", "CreditCard");
    }

    public String getSupportedPayments() {
        return preference.getString("supported_payments", "");
    }

    public String getDeviceID() {
        return preference.getString("device_id", "");
    }

    public String getWtaID() {
        return preference.getString("wta_id", "");
    }

    public String getCountryList() {
        return preference.getString("country_list", "");
    }

    /**
     * getBoolean returns a primitive that is autoboxed here, so the result is never null and is
     * false when the key is absent.
     */
    public Boolean isAppInitialized() {
        return preference.getBoolean("app_initialized", false);
    }

    public Boolean isNewVersionInitialized() {
        return preference.getBoolean(INIT_APP_VERSION, false);
    }

    public String getLoginId() {
        return preference.getString("login_id", "");
    }

    public String getProfileUserName() {
        return preference.getString("profile_user_name", "");
    }

    public String getProfileUserEmail() {
        return preference.getString("profile_user_email", "");
    }

    public String getProfileUserPhonenumber() {
        return preference.getString("profile_user_phonenumber", "");
    }

    public String getProfileUserHomeAddress() {
        return preference.getString("profile_user_address", "");
    }

    public String getClid() {
        return preference.getString("clid", "");
    }

    /**
     * The other int getters default to 0, but the clid mode defaults to 1 when it is unset.
     */
    public int getClidMode() {
        return preference.getInt("clid_mode", 1);
    }

    /**
     * Returns a fixed web address when no URL has been stored.
     */
    public String getWbUrl() {
        return preference.getString("wburl", "https://www.shop.example/shop/register/");
    }

    public String getULongt() {
        return preference.getString("longt", "");
    }

    public String getULat() {
        return preference.getString("lat", "");
    }

    public String getUCtry() {
        return preference.getString("ctry", "");
    }

    public String getUCtryIso() {
        return preference.getString("ctry_iso", "");
    }
    
    public String getRegId() {
        return preference.getString("reg_id", "");
    }

    /**
     * A missing key yields false, so the device counts as non-admin until setAdmin(true) has been
     * saved.
     */
    public Boolean getAdmin() {
        return preference.getBoolean("admin", false);
    }

    public String getSendEmailNotfDeviceId() {
        return preference.getString("send_email_notf_dev_id", "");
    }

    public String getSendEmailTitle() {
        return preference.getString("send_email_title", "");
    }

    public String getSendEmailMessage() {
        return preference.getString("send_email_message", "");
    }

    public String getHolidayWishList() {
        return preference.getString("holiday_wish_list", "");
    }

    public int getPPPWallStatus() {
        return preference.getInt("ppp_wall_status", 0);
    }

}

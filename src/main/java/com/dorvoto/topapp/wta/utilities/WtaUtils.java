/*
 * Static helpers for an Android app that ask for runtime permissions, register the device with a
 * web service and make its follow-up calls (country list, push token, admin login, error report),
 * and build a PayPal configuration. Registration stores the server's device ID and base URL in
 * SharedPreference. The other calls read them back, and the push-token and admin calls return
 * early until a non-empty device ID is stored. All requests are queued asynchronously with
 * Retrofit, and their callbacks share one static progress dialog, sDialog, which any callback may
 * dismiss whatever operation opened it. A static flag in WtaTransferFragment lets only one
 * registration run at a time.
 */
package com.dorvoto.topapp.wta.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.jaredrummler.android.device.DeviceName;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.network.WTAAPIClient;
import com.dorvoto.topapp.wta.network.WTAAPIClientInterface;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Silences the deprecated calls used below, such as Resources.getColor,
 * TelephonyManager.getDeviceId and PackageInfo.versionCode.
 */
@SuppressWarnings({"deprecation", "ConstantConditions"})
public class WtaUtils {

    private static PayPalConfiguration sPayPalConfiguration;
    // Request code handed back to the activity's onRequestPermissionsResult for the
    // four-permission request made by checkPermissions.
    public static final int MY_PERMISSIONS_REQUEST = 123;
    // Request code for the contacts request from askPermissions, which may also carry the
    // phone-state permission.
    public static final int REQUEST_READ_CONTACTS = 202;
    // Request code for the phone-state-only request, made only when contacts was already granted.
    public static final int REQUEST_READ_PHONE_STATE = 203;
    // The single progress dialog shared by every request. showProgress replaces it, and
    // hideProgress dismisses whichever dialog it currently holds.
    public static MaterialDialog sDialog;

    // Mutable, unlike the constants below, and starts equal to WTA_REQUEST_OTHERS.
    public static int WTA_ACTIVITY_REQUEST_CODE = 3;
    public static final int WTA_REQUEST_FB_LOGIN = 1;
    public static final int WTA_REQUEST_GOOGLE_LOGIN = 2;
    public static final int WTA_REQUEST_OTHERS = 3;

    // Stops at the first permission not yet granted, requests a fixed set of four (contacts, phone
    // state, coarse and fine location) under MY_PERMISSIONS_REQUEST, and returns false. It returns
    // true only if every listed permission is granted, including when none are passed. The context
    // must be an Activity, or the cast throws ClassCastException.
    public static boolean checkPermissions(Context activityContext, String... permissions) {
        for (String permission : permissions) {
            int result = ActivityCompat.checkSelfPermission(activityContext, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                // Both branches make the same request, so whether a rationale should be shown does
                // not change what happens.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) activityContext, permission)) {
                    ActivityCompat.requestPermissions((Activity) activityContext,
                            new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST);
                } else {
                    ActivityCompat.requestPermissions((Activity) activityContext,
                            new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST);
                }
                // The result is only known later in the activity's callback, so false means "not
                // yet granted", not "denied".
                return false;
            }
        }
        return true;
    }

    // Returns true only if both permissions were already granted when called. A missing contacts
    // permission is requested under its own request code, together with the phone one when that
    // is missing too: a second request while one is pending is refused.
    public static boolean askPermissions(Activity activity) {

        int contactsPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS);
        int phoneStatePermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE);

        boolean canContinue = true;

        // From here the int holds 1 for granted and 0 otherwise, and the branches below compare
        // against 1.
        if (contactsPermission != PackageManager.PERMISSION_GRANTED) {
            contactsPermission = 0;
        } else {
            contactsPermission = 1;
        }

        if (contactsPermission != 1) {
            // The phone permission rides along here when it is also missing. Example: contacts
            // denied and phone granted gives a request for READ_CONTACTS alone under code 202, and
            // the method returns false.
            ActivityCompat.requestPermissions(activity, phoneStatePermission != PackageManager.PERMISSION_GRANTED
                    ? new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE}
                    : new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }

        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            phoneStatePermission = 0;
        } else {
            phoneStatePermission = 1;
        }
        // Requires contacts already granted, because otherwise the phone permission was already
        // part of the contacts request above.
        if (phoneStatePermission != 1 && contactsPermission == 1) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        }
        if (contactsPermission == 1 && phoneStatePermission == 1) {
            canContinue = true;
        } else {
            canContinue = false;
        }
        return canContinue;
    }


    // Stores the response's country_list array, the shape registration stores. Read and parse
    // errors are dropped, and the stored list stays unchanged.
    private static void getCountryList(final SharedPreference sp) {
        // Uses the stored base URL and device ID, so it gives useful results only after
        // registration has stored them.
        WTAAPIClient.getWTAClient(sp.getWbUrl()).create(WTAAPIClientInterface.class)
                .getCountryList(sp.getDeviceID()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Dismisses the shared progress dialog even when the body is empty.
                hideProgress();
                if (response.body() == null) {
                    return;
                }
                BufferedSource bufferedSource = response.body().source();
                String responseString = null;
                if (bufferedSource != null) {
                    try {
                        // Loads the whole body into the source's buffer. Reading from a clone
                        // leaves that buffer itself unconsumed.
                        bufferedSource.request(Long.MAX_VALUE);
                        Buffer buffer = bufferedSource.buffer().clone();
                        responseString = buffer.readString(Charset.forName("UTF-8"));
                    } catch (IOException e) {
                    }
                }

                if (responseString != null) {
                    try {
                        hideProgress();
                        // The country_list array is serialized back to a JSON string. A missing
                        // key throws JSONException, and nothing is stored.
                        sp.setCountryList(new JSONObject(responseString).getJSONArray("country_list").toString());
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
            }
        });
    }

    public static void registerDeviceInfo(final Activity activity) {
        // Only one registration request runs at a time, with its progress dialog. The flag is
        // cleared when a response or a failure arrives.
        if (WtaTransferFragment.isDeviceRegistrationOngoing) {
            return;
        }
        // Opens the shared progress dialog. Only the response branches that dismiss it close it,
        // or a failure does.
        showProgress("Please wait whilst app is being setup ...", activity);
        // Set before the request is queued, so a call made while it is pending returns at once.
        if (!WtaTransferFragment.isDeviceRegistrationOngoing) {
            WtaTransferFragment.isDeviceRegistrationOngoing = true;
        }
        TelephonyManager telephonyManager =
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Stays empty when no telephony service exists, and that empty ID is what gets sent.
        String deviceID = "";
        if (telephonyManager != null) {
            // Needs READ_PHONE_STATE, which askPermissions requests, or Android throws
            // SecurityException. A null result falls back to the ANDROID_ID secure setting.
            deviceID = telephonyManager.getDeviceId();
            if (deviceID == null)
                deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        final SharedPreference sharedPreference = new SharedPreference(activity);
        int versionCode = 0;
        String versionName = "";
        // If the package lookup fails, version code 0 and an empty version name are sent, and
        // neither is stored.
        try {
            PackageInfo pInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
            sharedPreference.setVersionName(versionName);
            sharedPreference.setVersionCode(versionCode);
        } catch (Exception e) {
        }
        String manufacturer = Build.MANUFACTURER;
        String model = DeviceName.getDeviceName();
        // Example: manufacturer "Acme" and device name "X1" give "Acme X1".
        String deviceModel = manufacturer + " " + model;

        WTAAPIClient.getWTAClient(sharedPreference.getWbUrl()).create(WTAAPIClientInterface.class)
                .registerDevice(deviceID, "Android", versionName, deviceModel).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cleared first, so any response, even an unreadable one, lets a new registration
                // start.
                WtaTransferFragment.isDeviceRegistrationOngoing = false;
                if (response == null || response.body() == null) {
                    hideProgress();
                    return;
                }
                BufferedSource bufferedSource = response.body().source();
                String responseString = null;
                if (bufferedSource != null) {
                    try {
                        bufferedSource.request(Long.MAX_VALUE);
                        Buffer buffer = bufferedSource.buffer().clone();
                        responseString = buffer.readString(Charset.forName("UTF-8"));
                    } catch (IOException e) {
                    }
                }

                if (responseString != null) {
                    try {
                        // Every key is read before anything is stored. If any one is missing or of
                        // the wrong type, JSONException skips the rest and stores nothing, not
                        // even the country list.
                        JSONObject jsonObject = new JSONObject(responseString);
                        String wta_error = jsonObject.getString("wta_error");
                        String imei = jsonObject.getString("imei");
                        // Removes escaped slashes from the server's URL, so "a\/b" becomes "a/b".
                        String url = jsonObject.getString("url").replace("\\", "");
                        String currencies = jsonObject.getString("currencies");
                        String wta_id = jsonObject.getString("wta_id");
                        String infodump = jsonObject.getString("info_dump");
                        String payments = jsonObject.getString("payments");
                        JSONArray countryListFull = jsonObject.getJSONArray("country_list");
                        String countryListString = countryListFull.toString();
                        // Stored before the branches below, so the country list is kept even when
                        // an info_dump message or an unlisted error code stops the rest.
                        sharedPreference.setCountryList(countryListString);
                        // A non-empty info_dump takes priority: the message is shown, the progress
                        // dialog closes only when OK is tapped, and URL, ID, currencies and
                        // payments are not stored.
                        if (!infodump.equals("")) {
                            new MaterialDialog.Builder(activity)
                                    .theme(Theme.LIGHT)
                                    .title("Emergency Notifications From WTA")
                                    .titleGravity(GravityEnum.CENTER)
                                    .content(infodump)
                                    .contentGravity(GravityEnum.CENTER)
                                    .positiveText(R.string.OK)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                            hideProgress();
                                        }
                                    }).show();
                        } else if (Integer.parseInt(wta_error) == 10 || Integer.parseInt(wta_error) == 94) {
                            // An imei of the text "null" is also what getString returns for a JSON
                            // null. In that case nothing is stored and the progress dialog is left
                            // open.
                            if (!imei.trim().equals("null")) {
                                if (sDialog != null) {
                                    sDialog.dismiss();
                                }
                                // New base URL for later calls, with a static flag set on the
                                // client class right after.
                                sharedPreference.setWbUrl(url);
                                WTAAPIClient.urlUpdated = true;
                                sharedPreference.setDeviceID(imei.trim());
                                // Entries look like {"key":"value"}; keep only the values
                                String[] currencyList = currencies.isEmpty() ? new String[0] : currencies.split(",");
                                String currencyString = "";
                                for (int i = 0; i < currencyList.length; i++) {
                                    // Keeps only the text between the first and second colon, then
                                    // strips quotes and closing brackets. Example:
                                    // [{"c":"USD"},{"c":"EUR"}] splits into [{"c":"USD"} and
                                    // {"c":"EUR"}], and ends up as "USD,EUR".
                                    currencyString += currencyList[i].split(":")[1].replace("\"", "").replace("}", "").replace("]", "");
                                    if (i < currencyList.length - 1) {
                                        currencyString += ",";
                                    }
                                }
                                sharedPreference.setSupportedCurrencies(currencyString);
                                sharedPreference.setWtaID(wta_id);
                                // Same entry format and value extraction as the currencies, giving
                                // a comma-separated list of values.
                                String[] paymentsList = payments.isEmpty() ? new String[0] : payments.split(",");
                                String paymentsString = "";
                                for (int i = 0; i < paymentsList.length; i++) {
                                    paymentsString += paymentsList[i].split(":")[1].replace("\"", "").replace("}", "").replace("]", "");
                                    if (i < paymentsList.length - 1) {
                                        paymentsString += ",";
                                    }
                                }
                                sharedPreference.setSupportedPayments(paymentsString);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Clears the flag on network failure as well, so registration can be retried.
                WtaTransferFragment.isDeviceRegistrationOngoing = false;
                hideProgress();
            }
        });
    }

    // Without a stored device ID, that is before registration succeeds, nothing is sent and the
    // token is not kept for later.
    public static void setFcmRegistrationId(final Context context, String fcm_registration_id) {
        SharedPreference sharedPreference = new SharedPreference(context);
        if (sharedPreference.getDeviceID() == null) {
            return;
        }
        if (sharedPreference.getDeviceID().equals("")) {
            return;
        }
        WTAAPIClient.getWTAClient(sharedPreference.getWbUrl()).create(WTAAPIClientInterface.class)
                .setFcmRegistrationId(sharedPreference.getDeviceID(), fcm_registration_id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The response content is ignored. Either outcome just dismisses whatever progress
                // dialog sDialog holds.
                hideProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
            }
        });
    }

    // Sends the credentials with the stored device ID. When the server answers wta_admin 1 and no
    // error title, the admin setting is stored and a success dialog is shown.
    public static void checkAdmin(final Activity activity, String username, String password) {
        final SharedPreference sharedPreference = new SharedPreference(activity);
        // The client is built before the device ID check, so it is created even when the method
        // then returns early.
        final WTAAPIClientInterface wtaAPIClientInterface = WTAAPIClient.getWTAClient(sharedPreference.getWbUrl()).create(WTAAPIClientInterface.class);
        if (sharedPreference.getDeviceID() == null) {
            return;
        }
        if (sharedPreference.getDeviceID().equals("")) {
            return;
        }
        wtaAPIClientInterface.checkAdmin(sharedPreference.getDeviceID(), username, password).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // This callback never calls hideProgress. Only the failure path does.
                if (response == null || response.body() == null) {
                    return;
                }
                BufferedSource bufferedSource = response.body().source();
                String responseString = null;
                if (bufferedSource != null) {
                    try {
                        bufferedSource.request(Long.MAX_VALUE);
                        Buffer buffer = bufferedSource.buffer().clone();
                        responseString = buffer.readString(Charset.forName("UTF-8"));
                    } catch (IOException e) {
                    }
                }

                if (responseString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // Here wta_error is a nested object holding title and message, unlike the
                        // plain string in the registration response.
                        JSONObject wtaErrorContent = jsonObject.getJSONObject("wta_error");
                        String wta_admin = jsonObject.getString("wta_admin");
                        String infodump = jsonObject.getString("info_dump");
                        // The value is discarded. The read only makes a missing or non-numeric
                        // inner wta_error throw JSONException and skip every dialog.
                        wtaErrorContent.getInt("wta_error");
                        // An info_dump message replaces the login result entirely: the admin flag
                        // is not set.
                        if (!infodump.equals("")) {
                            new MaterialDialog.Builder(activity)
                                    .theme(Theme.LIGHT)
                                    .title("Emergency Notification From WTA")
                                    .titleGravity(GravityEnum.CENTER)
                                    .content(infodump)
                                    .contentGravity(GravityEnum.CENTER)
                                    .positiveText(R.string.OK)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            return;
                        }
                        String title = wtaErrorContent.getString("title");
                        String message = wtaErrorContent.getString("message");
                        // A non-empty error title means login failed: its message is shown and the
                        // admin check is skipped.
                        if (!title.equals("")) {
                            new MaterialDialog.Builder(activity)
                                    .theme(Theme.LIGHT)
                                    .title(title)
                                    .titleGravity(GravityEnum.CENTER)
                                    .content(message)
                                    .contentGravity(GravityEnum.CENTER)
                                    .positiveText(R.string.OK)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else if (!wta_admin.equals("") && Integer.parseInt(wta_admin) == 1) {
                            sharedPreference.setAdmin(true);
                            new MaterialDialog.Builder(activity)
                                    .theme(Theme.LIGHT)
                                    .title("Hurray")
                                    .titleGravity(GravityEnum.CENTER)
                                    .content("Successfully loggied in - " + wta_admin)
                                    .contentGravity(GravityEnum.CENTER)
                                    .positiveText(R.string.OK)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Dismisses the shared dialog, whichever operation opened it.
                hideProgress();
            }
        });
    }

    // Builds a new dialog each time and replaces sDialog with it.
    private static void showProgress(String title, final Activity activity) {
        // Indeterminate spinner on the primary colour, with white title and content.
        sDialog = new MaterialDialog.Builder(activity)
                .theme(Theme.DARK)
                .backgroundColor(activity.getResources().getColor(R.color.colorPrimary))
                .title(title)
                .titleColor(activity.getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(activity.getResources().getColor(R.color.colorWhite))
                .progress(true, 0)
                .build();
        // setTextSize without a unit is in scaled pixels, so the title is 15sp.
        sDialog.getTitleView().setTextSize(15);
        sDialog.show();
    }

    private static void hideProgress() {
        if (sDialog != null) {
            sDialog.dismiss();
        }
    }

    // Mode 0 selects the "mock" environment, and every other value selects "live". Card payments
    // are turned off either way.
    public static PayPalConfiguration WTAPaypalConfig(int mode, String clientId) {
        String environment = "live";
        if (mode == 0) {
            environment = "mock";
        }
        return new PayPalConfiguration()
                .environment(environment)
                .clientId(clientId)
                .acceptCreditCards(false)
                .merchantName("World TopApp");
    }

    // Unlike the push-token and admin calls, this one sends even when no device ID is stored.
    public static void sendError(Activity activity, String errorString) {
        final SharedPreference sharedPreference = new SharedPreference(activity);
        WTAAPIClient.getWTAClient(sharedPreference.getWbUrl()).create(WTAAPIClientInterface.class)
                .reportError(sharedPreference.getDeviceID(), errorString).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    return;
                }
                // The body is read into a string, but nothing uses it: the report's answer has no
                // effect.
                BufferedSource bufferedSource = response.body().source();
                String responseString = null;
                if (bufferedSource != null) {
                    try {
                        bufferedSource.request(Long.MAX_VALUE);
                        Buffer buffer = bufferedSource.buffer().clone();
                        responseString = buffer.readString(Charset.forName("UTF-8"));
                    } catch (IOException e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
            }
        });


    }
}

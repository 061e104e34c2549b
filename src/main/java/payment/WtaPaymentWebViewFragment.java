/*
 * Hosts a payment web page in a WebView and passes its outcome to the rest of the app through
 * local broadcasts. newInstance packs the order and login details into arguments, onCreate unpacks
 * them and builds a countdown, and onCreateView loads the payment URL with a JavaScript bridge and
 * custom page clients. The first page start shows a progress dialog and starts the countdown. When
 * a page from the payment URL's origin finishes, the order details are handed to its showPPPWall
 * function, and that page later reports back through the bridge. If the countdown runs out first,
 * a dialog offers PayPal instead.
 */
package payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

public class WtaPaymentWebViewFragment extends Fragment {

    /**
     * Progress dialog built by showProgress and kept so hideProgress can dismiss it from the page
     * clients, the bridge or onDestroyView; it stays null until the first page start.
     */
    public MaterialDialog mDialog;
    private WebView mWebView;
    /**
     * mUrl is loaded and also defines the origin that the page checks accept; the other values are
     * only sent to the page as showPPPWall parameters.
     */
    private String mUrl, mAmountToPay, mCurrency, mDescription, mFee, mActualPrice, mPhone, mProduct, mLoginToken, mLoginTokenType, mWtaVersion;
    /**
     * Seconds the countdown waits for the payment page. Values of 5 or less also turn on per-tick
     * counter toasts and leave the countdown running after the page finishes.
     */
    private Integer mPaymentWallWaitTmr;
    private SharedPreference mSharedPreference;
    /**
     * Static, so every instance shares it: newInstance clears it and the first onPageStarted sets
     * it, so the progress dialog and countdown start once per newInstance call, however many pages
     * load.
     */
    private static boolean showProgressDoneAlready;
    private CountDownTimer mCountDownTimer = null;
    /**
     * Countdown ticks seen so far, counted only when the wait is 5 seconds or less.
     */
    private int counter;
    // The page now in the web view, set on the main thread and read by the bridge's thread
    private volatile String mPageUrl;

    public WtaPaymentWebViewFragment() {
    }

    public static WtaPaymentWebViewFragment newInstance(String url, String amount_to_pay, String cur, String descr, String fee, String actual_price, String phone, String product, String accessToken, String tokenType, String wtaVersion, Integer paymentWallWaitTmr) {
        WtaPaymentWebViewFragment fragment = new WtaPaymentWebViewFragment();
        Bundle args = new Bundle();
        args.putString("WTA_PAYMENT_URL", url);
        args.putString("WTA_PAYMENT_AMT_TO_PAY", amount_to_pay);
        args.putString("WTA_PAYMENT_CUR", cur);
        args.putString("WTA_PAYMENT_DESCR", descr);
        args.putString("WTA_PAYMENT_FEE", fee);
        args.putString("WTA_PAYMENT_ACTUAL_PRICE", actual_price);
        args.putString("WTA_PAYMENT_PHONE", phone);
        args.putString("WTA_PAYMENT_PRODUCT", product);
        args.putString("WTA_LOGIN_TOKEN", accessToken);
        args.putString("WTA_LOGIN_TOKEN_TYPE", tokenType);
        args.putString("WTA_VERSION", wtaVersion);
        args.putInt("WTA_PAYMENT_WALL_WAIT_TMR", paymentWallWaitTmr);
        fragment.setArguments(args);
        // Clears the shared flag so this fragment's first page start shows progress and starts the
        // countdown again.
        WtaPaymentWebViewFragment.showProgressDoneAlready = false;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString("WTA_PAYMENT_URL");
            mAmountToPay = getArguments().getString("WTA_PAYMENT_AMT_TO_PAY");
            mCurrency = getArguments().getString("WTA_PAYMENT_CUR");
            mDescription = getArguments().getString("WTA_PAYMENT_DESCR");
            mFee = getArguments().getString("WTA_PAYMENT_FEE");
            mActualPrice = getArguments().getString("WTA_PAYMENT_ACTUAL_PRICE");
            mPhone = getArguments().getString("WTA_PAYMENT_PHONE");
            mProduct = getArguments().getString("WTA_PAYMENT_PRODUCT");
            mLoginToken = getArguments().getString("WTA_LOGIN_TOKEN");
            mLoginTokenType = getArguments().getString("WTA_LOGIN_TOKEN_TYPE");
            mWtaVersion = getArguments().getString("WTA_VERSION");
            mPaymentWallWaitTmr = getArguments().getInt("WTA_PAYMENT_WALL_WAIT_TMR");
        }
        // If the payment wall doesn't load in time, offer PayPal as a fallback
        mCountDownTimer = new CountDownTimer(mPaymentWallWaitTmr*1000, 1000) {
            // The countdown spans the wait times 1000 ms and ticks each second, so a wait of 10
            // gives 10000 ms. For waits of 5 or less, each tick bumps counter and toasts it as
            // Counter 1, Counter 2 and so on.
            public void onTick(long millisUntilFinished) {
                if (mPaymentWallWaitTmr <= 5)
                {
                    counter++;
                    Toast.makeText(getContext(), "Counter " + counter, Toast.LENGTH_LONG).show();
                }

            }

            // Runs only if nothing cancels the countdown first: a finished page with a wait above
            // 5, a load error, or onDestroyView. It records wall status 2, where a finished page
            // records 1, and mSharedPreference already exists because the countdown only starts
            // after onCreateView.
            public void onFinish() {
                mSharedPreference.setPPPWallStatus(2);
                new MaterialDialog.Builder(getActivity()).theme(Theme.LIGHT)
                        .title("Payment Options Failed To Load")
                        .titleGravity(GravityEnum.CENTER)
                        .content("Ooops! Your device failed to load the payment option. Please select the following to proceed. Alternatively, change payment method under \"Payment\" in the menu.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText("Pay with PayPal?")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // Same action and extra key that paymentStatus uses, so a single
                                // receiver gets both the page's reports and this fallback, in the
                                // same comma-separated form.
                                Intent intent = new Intent("WTA_PPP_PAYMENT_STATUS");
                                intent.putExtra("ppp_status", "ppp_failed,pay_with_pp");
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            }
                        })
                        .negativeText("Cancel")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Cancel only closes the dialog and sends no broadcast.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Created here rather than in onCreate. The countdown's onFinish and onPageFinished both
        // use it, and both can only run after a page has started loading in this view.
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("web_view_page");
        View v = inflater.inflate(R.layout.activity_webview, container, false);

        mWebView = v.findViewById(R.id.wta_web_view);
        mWebView.loadUrl(mUrl);
        // Exposes WebAppInterface to page scripts as window.AndroidInterface; paymentStatus checks
        // the current page's origin before acting.
        mWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "AndroidInterface");
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // No caching, together with clearCache after each finished page, makes every visit fetch
        // the payment page anew.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);
        // Hardware layers from KitKat on, software rendering on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }
        else
        {
            mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops onFinish from building a dialog for a fragment whose view is gone;
        // hideProgress dismisses any progress dialog still showing.
        mCountDownTimer.cancel();
        hideProgress();
    }

    /** Escapes a value for use inside a single-quoted JavaScript string literal */
    private static String jsEscape(String value) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; it's becomes it\'s. A null value yields the four letters null, which
        // the caller still wraps in quotes.
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /** Whether the given URL has the same scheme, host and port as the payment URL */
    private boolean isPaymentOrigin(String url) {
        // A missing URL on either side counts as a different origin, so paymentStatus ignores
        // reports until a page has started.
        if (url == null || mUrl == null) {
            return false;
        }
        Uri expected = Uri.parse(mUrl);
        Uri actual = Uri.parse(url);
        // Scheme and host compare case-insensitively and path or query are ignored. getPort
        // returns -1 when no port is written, so an https URL with an explicit :443 does not match
        // the same URL without it.
        return sameIgnoreCase(expected.getScheme(), actual.getScheme())
                && sameIgnoreCase(expected.getHost(), actual.getHost())
                && expected.getPort() == actual.getPort();
    }

    private static boolean sameIgnoreCase(String a, String b) {
        // Two nulls count as equal, so two URLs without a host can match.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Set first, so any bridge call made after this point is checked against the page now
            // loading.
            mPageUrl = url;
            if (!WtaPaymentWebViewFragment.showProgressDoneAlready)
            {
                WtaPaymentWebViewFragment.showProgressDoneAlready = true;
                showProgress("Loading Payment Options  ...", getActivity());
                mCountDownTimer.start();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only pages from the payment origin receive the order and login details; every page
            // still gets the cache clearing and countdown handling below.
            if (isPaymentOrigin(url)) {
            // Text values are escaped and single-quoted, while amount, fee and actual price go in
            // unquoted, so numeric text arrives as JavaScript numbers; currency EUR and amount
            // 9.99 start the list as 'EUR', 9.99. A constant 'Android' ends it.
            String params =
                    "'" + jsEscape(mCurrency) + "'" +
                            ", " + mAmountToPay +
                            ", '" + jsEscape(mDescription) + "'" +
                            "," + mFee +
                            ", " + mActualPrice +
                            ", '" + jsEscape(mPhone) + "'" +
                            ", '" + jsEscape(mProduct) + "'" +
                            ", '" + jsEscape(mLoginToken) + "'" +
                            ", '" + jsEscape(mLoginTokenType) + "'" +
                            ", '" + jsEscape(mWtaVersion) + "'" +
                            ", 'Android'";
            // A javascript: URL runs the call inside the loaded page, which has to define
            // showPPPWall.
            view.loadUrl("javascript:showPPPWall("+params+")");
            }
            view.clearCache(true);
            // With a wait above 5, a finished page stops the countdown and records wall status 1;
            // with 5 or less the countdown keeps running to onFinish and its fallback dialog.
            if (mPaymentWallWaitTmr > 5)
            {
                mCountDownTimer.cancel();
                mSharedPreference.setPPPWallStatus(1);
            }

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Hides the progress dialog and cancels the countdown, so the PayPal fallback dialog
            // does not follow.
            super.onReceivedError(view, request, error);
            hideProgress();
            mCountDownTimer.cancel();
        }
    }

    private class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.d("LogTag", message);
            result.confirm();
            return true;
        }
    }

    private class WebAppInterface {
        /**
         * Activity passed in from onCreateView, used for the toasts.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast and a result dialog from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            // Shows the text both as a short toast and as a dialog whose only button closes it.
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
            new MaterialDialog.Builder(getActivity()).theme(Theme.LIGHT)
                    .title("Result from PayPal PLUS")
                    .titleGravity(GravityEnum.CENTER)
                    .content(toast)
                    .contentGravity(GravityEnum.CENTER)
                    .positiveText(R.string.OK)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        @JavascriptInterface
        public void dismissProgress()
        {
            // Lets the page close the progress dialog once its own content is ready.
            hideProgress();
        }

        @JavascriptInterface
        public void paymentStatus(String status) {
            // Only the payment page may report a payment, not a page it navigated to
            if (!isPaymentOrigin(mPageUrl)) {
                return;
            }
            // The status is comma-separated and only a first part of login is acted on here;
            // login,ok hides the progress dialog and is then broadcast like any other status.
            String[] parts = status.split(",");
            if (parts[0].equals("login")) {
                hideProgress();
            }
            // Each accepted status is broadcast whole, under the same action and key as the PayPal
            // fallback in onFinish.
            Intent intent = new Intent("WTA_PPP_PAYMENT_STATUS");
            intent.putExtra("ppp_status", status);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        /** Return Android SDK version to JS */
        @JavascriptInterface
        public int getAndroidVersion() {
            // Lets page scripts branch on the device's API level.
            return Build.VERSION.SDK_INT;
        }

        /** Show Android SDK version from JS */
        @JavascriptInterface
        public void showAndroidVersion(String sdkVersion) {
            Toast.makeText(mContext, sdkVersion, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an indeterminate progress dialog in the app's colours and keeps it in mDialog,
     * replacing any earlier reference; the first page start calls it once per newInstance.
     */
    private void showProgress(String title, Activity context) {
        mDialog = new MaterialDialog.Builder(context)
                .theme(Theme.DARK)
                .backgroundColor(context.getResources().getColor(R.color.colorPrimary))
                .title(title)
                .titleColor(context.getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(context.getResources().getColor(R.color.colorWhite))
                .progress(true, 0)
                .build();
        mDialog.getTitleView().setTextSize(15);
        mDialog.show();
    }

    private void hideProgress() {
        // Does nothing until showProgress has run, since mDialog is null before then.
        if (mDialog != null)
            mDialog.dismiss();
    }

}

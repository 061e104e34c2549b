/*
 * Shows a web page whose URL is passed in when the fragment is created, and keeps every followed
 * link inside its own WebView. newInstance stores the URL in the arguments, onCreate reads it back
 * and onCreateView loads it. Each page start shows a progress dialog held in mDialog. A page
 * finish, a load error or the view's destruction dismisses that dialog, and onDestroyView also
 * destroys the WebView.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

public class WtaWebViewFragment extends Fragment {
    
    /**
     * Argument key under which newInstance stores the URL and onCreate reads it back.
     */
    private static final String WTA_URL = "WTA_URL";

    private String mUrl;
    private WebView mWebView;
    public MaterialDialog mDialog;
    private SharedPreference mSharedPreference;


    public WtaWebViewFragment() {

    }

    /**
     * Keeping the URL in the arguments rather than only in a field lets the system restore it when
     * it recreates the fragment.
     */
    public static WtaWebViewFragment newInstance(String url) {
        WtaWebViewFragment fragment = new WtaWebViewFragment();
        Bundle args = new Bundle();
        args.putString(WTA_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mUrl stays null, and that null is what onCreateView passes to loadUrl.
        if (getArguments() != null) {
            mUrl = getArguments().getString(WTA_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSharedPreference = new SharedPreference(getActivity());
        // Records this screen as the current page.
        mSharedPreference.setPage("web_view_page");

        View view = inflater.inflate(R.layout.activity_webview, container, false);

        mWebView = view.findViewById(R.id.wta_web_view);
        mWebView.loadUrl(mUrl);
        //Web view Settings
        mWebView.getSettings();
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs for every page start, including redirects, so the dialog of an earlier
                // start is dismissed before the new one replaces it in mDialog.
                hideProgress();
                // Left while the page was loading: there is no activity to show a dialog on
                if (getActivity() == null) {
                    return;
                }
                showProgress("Loading  ...", getActivity());
            }
            // Loads every link in this same WebView and returns true to mark the load as handled,
            // so links open inside the fragment rather than in another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return true;
            }
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished( view,  url);
                hideProgress();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                hideProgress();
            }
        });


        return view;
    }


    /**
     * Builds an indeterminate dialog in the app's colours, stores it in mDialog and shows it,
     * replacing any earlier reference.
     */
    private void showProgress(String title, Activity activity) {
        mDialog = new MaterialDialog.Builder(activity)
                .theme(Theme.DARK)
                .backgroundColor(activity.getResources().getColor(R.color.colorPrimary))
                .title(title)
                .titleColor(activity.getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(activity.getResources().getColor(R.color.colorWhite))
                .progress(true, 0)
                .build();

        mDialog.getTitleView().setTextSize(15);
        mDialog.show();
    }
    private void hideProgress() {
        // Null until the first page start shows a dialog
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A page may still be loading: its dialog and the web view go with the view
        hideProgress();
        mWebView.destroy();
    }
}

/*
 * Shows the first-run splash screen: a Get Started text button and a terms statement whose "Terms
 * & Conditions" and "Privacy Policy" phrases open their pages when tapped. Tapping Get Started
 * saves a TopUpStyle and checks four runtime permissions. Once they are in place, it registers
 * device info, tells the host activity through OnSplashScreenGetStartedClickedListener and marks
 * the app initialized in SharedPreference. The host activity must implement that listener:
 * onCreateView casts it into mCallback, which the click handler later uses.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.utilities.SharedPreference;
import com.dorvoto.topapp.wta.utilities.TopUpStyle;
import com.dorvoto.topapp.wta.utilities.WtaUtils;

public class WtaSplashScreenFragment extends Fragment {
    protected View mView;
    protected SharedPreference mSharedPreference;
    protected TopUpStyle mTopUpStyle;
    /**
     * The host activity, cast in onCreateView. The Get Started handler calls it, and it is set
     * before the view can receive a tap.
     */
    OnSplashScreenGetStartedClickedListener mCallback;
    private boolean mIsFirstTimeSplashShown=true;


    /**
     * Implemented by the host activity to move on from the splash screen. It is called only after
     * device info is registered, on either the already-granted path or the dialog path.
     */
    public interface OnSplashScreenGetStartedClickedListener {
        void onSplashScreenGetStartedClicked();
    }

    public WtaSplashScreenFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_splash_screen, container, false);
        // Created with each view and used only by the Get Started handler to mark the app
        // initialized.
        mSharedPreference = new SharedPreference(getActivity());

        TextView getStartedTextButton = mView.findViewById(R.id.getStarted);
         getStartedTextButton.setOnClickListener(getStartedClickListener);

        try {
            // The host must implement the listener. Otherwise the cast fails with a
            // ClassCastException naming the activity, so a wrong host shows up when the view is
            // created rather than on the first tap.
            mCallback = (OnSplashScreenGetStartedClickedListener) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnSplashScreenGetStartedClickedListener");
        }

        // The string resource must contain both exact phrases "Terms & Conditions" and "Privacy
        // Policy", because the spans are placed by searching the text for them.
        SpannableString ss = new SpannableString(getResources().getString(R.string.terms_conditions_statement));

//Clickable span for Terms and Conditions
        ClickableSpan clickableSpanTC = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                startwebview(getResources().getString(R.string.terms_conditions), getResources().getString(R.string.settings_terms_and_conditions_title));

            }
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                // super applies the link style first; the underline is then turned off, so the
                // phrases are set apart only by color.
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        //Clickable span for Privacy
        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                startwebview(getResources().getString(R.string.privacy_policy),getResources().getString(R.string.settings_privacy_title));

            }
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        //Span for Terms and Conditions
        int i1=ss.toString().indexOf("Terms & Conditions");
        // The end index is exclusive. If the text began "Read our Terms & Conditions", i1 would be
        // 9 and i2 would be 9 + 18 = 27, covering exactly the phrase.
        int i2=i1+"Terms & Conditions".length();

        ss.setSpan(clickableSpanTC, i1, i2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.CYAN), i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //Span for Privacy
        i1=ss.toString().indexOf("Privacy Policy");
        // Same search for the second phrase, 14 characters long, reusing i1 and i2.
        i2=i1+"Privacy Policy".length();

        ss.setSpan(clickableSpanPrivacy, i1, i2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.CYAN), i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        TextView tv = mView.findViewById(R.id.termsStatement);
        tv.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpans, so neither
        // phrase would open anything.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return mView;

    }

    /**
     * Saves a TopUpStyle built from three empty strings. It runs first on every Get Started tap,
     * before the permission check, so it is stored even when the user stops at the permission
     * dialog.
     */
    private void persistTopUpStyle() {
        mTopUpStyle = new TopUpStyle("", "", "");
        mTopUpStyle.saveTopUpStyle(getActivity());
    }

    View.OnClickListener getStartedClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            persistTopUpStyle();



            // Each check returns PERMISSION_GRANTED or PERMISSION_DENIED for this app. All four
            // must be granted to skip the dialog.
            int hasLocationPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int hasFineLocationPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            int hasContactPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
            int hasReadPhoneStatePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);

            if (hasContactPermission != PackageManager.PERMISSION_GRANTED ||
                    hasLocationPermission != PackageManager.PERMISSION_GRANTED ||
                    hasFineLocationPermission != PackageManager.PERMISSION_GRANTED ||
                    hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED
                    ) {

                // One missing permission is enough to show this dialog. The handler then returns,
                // so the three steps at the end run only when all four were already granted.
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .title("Allow All Permissions")
                        .titleGravity(GravityEnum.CENTER)
                        .content("In order to properly operate the app, please accept all the basic permission requests.")
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.OK)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();

                                // The outcome is left to WtaUtils.checkPermissions. When it
                                // returns false nothing else happens, and the user must tap Get
                                // Started again.
                                boolean permissionGranted = WtaUtils.checkPermissions(getActivity(), Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

                                if (permissionGranted) {
                                    // Same order as the granted path: device info is registered,
                                    // then the activity is told to move on, then the app is marked
                                    // initialized.
                                    WtaUtils.registerDeviceInfo(getActivity());
                                    mCallback.onSplashScreenGetStartedClicked();
                                    mSharedPreference.initializeApp(true);

                                }
                            }
                        })
                        .show();
                return;
            }
            WtaUtils.registerDeviceInfo(getActivity());
            mCallback.onSplashScreenGetStartedClicked();
            mSharedPreference.initializeApp(true);
        }
    };

    private void startwebview(String url,String header) {
        // Hands the URL to whichever app handles ACTION_VIEW for it, typically a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}

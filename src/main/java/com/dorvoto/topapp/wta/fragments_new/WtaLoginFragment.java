/*
 * Shows Facebook and Google sign-in buttons, saves the signed-in user's details in
 * SharedPreference and reports each outcome to the host activity through
 * OnLoginStatusChangedListener. For Facebook, the login result comes back through onActivityResult
 * into callbackManager, which runs the registered callback. On success, an asynchronous Graph "me"
 * request fetches id, name and email, stores them, and then notifies the host. For Google, a click
 * starts MainActivity's sign-in intent for a result. The public setGoogleToSignOut swaps the
 * buttons, stores the Google name and email, and reports success. The static
 * WtaUtils.WTA_ACTIVITY_REQUEST_CODE records which of the two flows was started last.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.SignInButton;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.activities.MainActivity;
import com.dorvoto.topapp.wta.utilities.SharedPreference;
import com.dorvoto.topapp.wta.utilities.WtaUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WtaLoginFragment extends Fragment {
    protected View mView;
    protected CallbackManager callbackManager;
    protected SharedPreference mSharedPreference;
    protected MaterialDialog.Builder mBuilder;
    /**
     * The host activity, cast in onCreateView. Every login outcome, success or error, is passed to
     * it.
     */
    OnLoginStatusChangedListener mCallback;
    private GoogleSignInClient mGoogleSignInClient;
    SignInButton mGoogleSignInButton;
    Button mGoogleSignOutButton;
    /**
     * Set together with mBuilder by showProgress and closed by hideProgress.
     */
    MaterialDialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_login, container, false);
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("login_page");
        // The manager is created before the button's callback is registered. It lives as long as
        // the fragment so that onActivityResult can route login results to that callback.
        callbackManager = CallbackManager.Factory.create();
        LoginButton faceBookLoginButton = mView.findViewById(R.id.fb_login_button);
        faceBookLoginButton.setReadPermissions("email");
        // Binding the button to this fragment makes the login result arrive in this fragment's
        // onActivityResult, which is what feeds callbackManager.
        faceBookLoginButton.setFragment(this);

        // Each time the view is built, the shared request code is reset to the Facebook flow. A
        // Google sign-in click overwrites it with the Google code.
        WtaUtils.WTA_ACTIVITY_REQUEST_CODE = WtaUtils.WTA_REQUEST_FB_LOGIN;
        try {
            // If the host does not implement the listener, the cast fails and a ClassCastException
            // naming the activity is thrown. The fragment cannot work without a listener.
            mCallback = (OnLoginStatusChangedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnSplashScreenGetStartedClickedListener");
        }

        faceBookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Google is signed out before the Facebook profile is fetched, so only one
                // provider stays signed in. The Google click does the reverse and logs out of
                // Facebook.
                MainActivity.GoogleSignOut(getActivity());
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // object is null when the Graph request fails. In that case
                                // nothing is stored and the listener is not called.
                                if (object != null) {
                                    try {
                                        String id = object.getString("id");
                                        String name = object.getString("name");
                                        // getString throws JSONException when a field is absent,
                                        // for example when the email was not granted. Because all
                                        // three reads come before any write, nothing at all is
                                        // stored in that case.
                                        String email = object.getString("email");

                                        mSharedPreference.setLoginId(id);

                                        mSharedPreference.setProfileUserName(name);
                                        mSharedPreference.setProfileUserEmail(email);
                                        // Gender is stored as an empty string on every Facebook
                                        // login.
                                        mSharedPreference.setProfileUserGender("");
                                        mCallback.OnLoginStatusChanged("Facebook", "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                // The request asks for five fields, but only id, name and email are read in the
                // callback.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                // This returns at once. onCompleted runs later, so the host is notified after
                // onSuccess has already returned.
                request.executeAsync();
            }

            // A cancelled login does nothing, and the listener is not told.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                // A non-empty errors string marks failure. It is the exception message and its
                // toString joined by a newline.
                mCallback.OnLoginStatusChanged("Facebook", exception.getMessage() + "\n" + exception.toString());
            }
        });

        mGoogleSignOutButton = mView.findViewById(R.id.gg_logout_button);
        mGoogleSignInButton = mView.findViewById(R.id.gg_login_button);

        // A single listener serves both buttons and picks its action by view id.
        mGoogleSignInButton.setOnClickListener(wtaGoogleLogin);
        mGoogleSignOutButton.setOnClickListener(wtaGoogleLogin);

        // The view starts in the signed-out state: sign-in is visible and sign-out is hidden.
        mGoogleSignInButton.setVisibility(View.VISIBLE);
        mGoogleSignOutButton.setVisibility(View.GONE);
        return mView;
    }

    /**
     * Needs onCreateView to have run first, because it uses the buttons, mSharedPreference and
     * mCallback. It reports "Google" with empty errors, which means success.
     */
    public void setGoogleToSignOut(String userName, String userEmail) {
        mGoogleSignOutButton.setVisibility(View.VISIBLE);
        mGoogleSignInButton.setVisibility(View.GONE);
        mSharedPreference.setProfileUserName(userName);
        mSharedPreference.setProfileUserEmail(userEmail);
        mCallback.OnLoginStatusChanged("Google", "");

    }

    View.OnClickListener wtaGoogleLogin = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.gg_login_button:
                    // The progress dialog stays up until hideProgress is called.
                    showProgress("Please wait ...");
                    LoginManager.getInstance().logOut();
                    WtaUtils.WTA_ACTIVITY_REQUEST_CODE = WtaUtils.WTA_REQUEST_GOOGLE_LOGIN;
                    Intent signInIntent = MainActivity.mGoogleSignInClient.getSignInIntent();
                    // The result comes back to this fragment's onActivityResult with request code
                    // WTA_REQUEST_GOOGLE_LOGIN.
                    startActivityForResult(signInIntent, WtaUtils.WTA_REQUEST_GOOGLE_LOGIN);
                    break;
                case R.id.gg_logout_button:
                    // This closes any progress dialog left over from sign-in before the
                    // confirmation dialog opens.
                    hideProgress();
                    new MaterialDialog.Builder(getActivity())
                            .theme(Theme.LIGHT)
                            .title("Google Log-Out").titleGravity(GravityEnum.CENTER)
                            .content("Are you sure you want to log-out?").contentGravity(GravityEnum.CENTER)
                            .positiveText("Yes, log me out")
                            .negativeText("Cancel")
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Confirming signs out through MainActivity and restores the
                                    // sign-in button. It does not notify the listener or clear the
                                    // stored name and email.
                                    MainActivity.GoogleSignOut(getActivity());
                                    mGoogleSignInButton.setVisibility(View.VISIBLE);
                                    mGoogleSignOutButton.setVisibility(View.GONE);
                                }
                            })
                            .show();
                    break;
            }
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the Facebook manager, including the Google result with code
        // WTA_REQUEST_GOOGLE_LOGIN.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public interface OnLoginStatusChangedListener {
        /**
         * loginType is "Facebook" or "Google"; errors is empty on success.
         */
        void OnLoginStatusChanged(String loginType, String errors);
    }

    private void showProgress(String displayed_msg) {
        // Each call builds a new builder and a new dialog and replaces both references. Only the
        // latest dialog can be dismissed by hideProgress.
        mBuilder = new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .backgroundColor(getResources().getColor(R.color.colorPrimary))
                .title(displayed_msg)
                .titleColor(getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(getResources().getColor(R.color.colorWhite))
                .progress(true, 0);
        mDialog = mBuilder.build();
        mDialog.getTitleView().setTextSize(15);
        mDialog.show();
    }

    public void hideProgress() {
        // mBuilder and mDialog are always assigned together, so a non-null builder means a dialog
        // exists. Before the first showProgress call, this does nothing.
        if (mBuilder != null) mDialog.dismiss();
    }
}

/*
 * Shows a Google sign-in button and starts the Google sign-in flow when it is tapped. onCreateView
 * records the page, stores the sign-in request code in the shared static WtaUtils field, and
 * builds a sign-in client that also asks for the user's email. The click listener launches the
 * client's sign-in intent for a result under that same request code.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.utilities.SharedPreference;
import com.dorvoto.topapp.wta.utilities.WtaUtils;

public class WtaGoogleLoginFragment extends Fragment {

    protected View mView;
    private GoogleSignInClient mGoogleSignInClient;
    protected SharedPreference mSharedPreference;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_login, container, false);

        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("login_page");
        //set wta activity request code
        WtaUtils.WTA_ACTIVITY_REQUEST_CODE = WtaUtils.WTA_REQUEST_GOOGLE_LOGIN;

        // Default sign-in options plus an email request.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // The client is created before the listener is attached, so a tap always finds it set.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        mView.findViewById(R.id.gg_login_button).setOnClickListener(wtaGoogleLogin);

        return mView;
    }
    View.OnClickListener wtaGoogleLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the login button's id is handled; clicks from any other view do nothing.
            switch (v.getId()) {
                case R.id.gg_login_button:
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    // Started from the fragment, so the result comes back to the fragment's
                    // onActivityResult with this request code.
                    startActivityForResult(signInIntent, WtaUtils.WTA_REQUEST_GOOGLE_LOGIN);
                    break;
            }
        }
    };
}

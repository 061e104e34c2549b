/*
 * Builds the home screen of top-up options and sends the user on to the chosen screen.
 * onCreateView inflates the layout and wires four tiles. It also records "topup_options_page" as
 * the current page and builds one transfer fragment and one PIN-scan fragment in advance. The
 * airtime and scan tiles put those prebuilt fragments into the activity's R.id.frame container
 * through loadFragment; the other two tiles only show a "Coming Soon" dialog. reloadfragment and
 * loadfragment let other code open the same two screens by action name, each time with a fresh
 * fragment instance.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.activities.MainActivity;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

public class WtaTopAppFragment extends Fragment {
    private View mView;
    private Fragment mTransferFragment;
    private Fragment mPinScanFragment;

    private SharedPreference mSharedPreference;

    public static WtaTopAppFragment newInstance() {
        return new WtaTopAppFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view has to exist before setEventListeners runs, because that method looks up every
        // tile with mView.findViewById.
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        setEventListeners();

        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("topup_options_page");

        // These two instances are what the tile listeners load, and they are reused on every tap
        // until reloadfragment or loadfragment assign new ones. Clicks can only arrive after
        // onCreateView returns, so the fields are set by then.
        mTransferFragment = new WtaTransferFragment();
        mPinScanFragment = new WtaPinSnapFragment();

        return mView;
    }

    private void setEventListeners() {
        View topup_mobile_airtime = mView.findViewById(R.id.topup_mobile_airtime);
        topup_mobile_airtime.setOnClickListener(topupMobileAirTime);

        View send_mobile_money = mView.findViewById(R.id.send_mobile_money);
        send_mobile_money.setOnClickListener(sendMobileMoney);

        View scan_pin = mView.findViewById(R.id.scan_pin);
        scan_pin.setOnClickListener(scanPin);

        View pay_utilities = mView.findViewById(R.id.pay_utilities);
        pay_utilities.setOnClickListener(payUtilities);
    }

    /**
     * Sets the action bar title through a cast to AppCompatActivity, so the host must be one. It
     * then replaces whatever is in the container and pushes the change on the back stack, so Back
     * returns here. commitAllowingStateLoss lets the commit go through even after the activity
     * state was saved; the transaction may then be lost if the activity is restored.
     */
    private void loadFragment(int container, Fragment fragment, String title) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(title);

        getActivity().getSupportFragmentManager().beginTransaction().replace(container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Only "send_airtime" and "scan_pin" do anything; any other string is ignored, and a null
     * action throws NullPointerException. "send_airtime" also shows MainActivity's floating action
     * button. "scan_pin" records "pin_scan_page" before loading.
     */
    public void reloadfragment(String action) {
        if (action.equals("send_airtime")) {
            mTransferFragment = new WtaTransferFragment();
            loadFragment(R.id.frame, mTransferFragment, "Send Airtime");

            MainActivity activity = (MainActivity) getActivity();
            activity.showFab();
        } else if (action.equals("scan_pin")) {
            mSharedPreference.setPage("pin_scan_page");
            mPinScanFragment = new WtaPinSnapFragment();
            loadFragment(R.id.frame, mPinScanFragment, "Scan PIN");
        }
    }

    /**
     * Same branches and effects as reloadfragment, one new fragment per call.
     */
    public void loadfragment(String action) {
        if (action.equals("send_airtime")) {
            mTransferFragment = new WtaTransferFragment();
            loadFragment(R.id.frame, mTransferFragment, "Send Airtime");

            MainActivity activity = (MainActivity) getActivity();
            activity.showFab();
        } else if (action.equals("scan_pin")) {
            mSharedPreference.setPage("pin_scan_page");
            mPinScanFragment = new WtaPinSnapFragment();
            loadFragment(R.id.frame, mPinScanFragment, "Scan PIN");
        }
    }

    /**
     * Loads the transfer fragment built in onCreateView, then shows the floating action button;
     * the cast makes this fail with ClassCastException under any host other than MainActivity.
     */
    View.OnClickListener topupMobileAirTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WtaTopAppFragment.this.loadFragment(R.id.frame, mTransferFragment, "Send Airtime");
            MainActivity activity = (MainActivity) getActivity();
            activity.showFab();
        }
    };

    /**
     * Opens no screen; shows a light, centred notice whose OK button just dismisses it.
     */
    View.OnClickListener sendMobileMoney = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MaterialDialog.Builder(getActivity())
                    .theme(Theme.LIGHT)
                    .title("Send Mobile Money")
                    .titleGravity(GravityEnum.CENTER)
                    .content("Coming Soon!!")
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
    };

    /**
     * Loads the prebuilt PIN-scan fragment; unlike reloadfragment, it records no page change in
     * preferences.
     */
    View.OnClickListener scanPin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadFragment(R.id.frame, mPinScanFragment, "Scan PIN");
        }
    };

    /**
     * Same notice dialog as sendMobileMoney, under the title "Other Utilities".
     */
    View.OnClickListener payUtilities = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MaterialDialog.Builder(getActivity())
                    .theme(Theme.LIGHT)
                    .title("Other Utilities")
                    .titleGravity(GravityEnum.CENTER)
                    .content("Coming Soon!!")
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
    };
}

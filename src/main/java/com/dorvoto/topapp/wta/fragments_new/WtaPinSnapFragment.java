/*
 * A pin-entry screen with two taps. The scan image opens WtaSnapperFragment, but only once the
 * camera permission is held. The settings icon opens WtaConfirmTopUpStyleFragment. Both go through
 * loadFragment, which shows whatever mFragment holds, so mFragment must be set before it is
 * called. When the permission is missing, prepareToLaunch requests it, and
 * onRequestPermissionsResult opens the snapper if the result arrives here as granted.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

public class WtaPinSnapFragment extends Fragment {
    protected View mView;
    protected SharedPreference mSharedPreference;
    protected Fragment mFragment;
    /**
     * This request code identifies the camera request in onRequestPermissionsResult.
     */
    private final int REQUEST_CAMERA_PERMISSION = 201;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSharedPreference = new SharedPreference(getActivity());
        mView = inflater.inflate(R.layout.fragment_pin_snap, container, false);
        mView.findViewById(R.id.scanImageView).setOnClickListener(snap);
        mView.findViewById(R.id.pin_scan_settings).setOnClickListener(scan_settings);
        return mView;
    }

    View.OnClickListener snap = new View.OnClickListener() {
        public void onClick(View v) {
            mFragment = new WtaSnapperFragment();
            prepareToLaunch();
        }
    };

    View.OnClickListener scan_settings = new View.OnClickListener() {
        public void onClick(View v) {
            mFragment = new WtaConfirmTopUpStyleFragment();
            loadFragment();
        }
    };

    private void prepareToLaunch() {
        if (ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted; request it whether or not a rationale would be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this.getActivity(),
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this.getActivity(),
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        } else {
            // The permission is already granted, so mFragment, set by the snap listener, is shown
            // straight away.
            loadFragment();
        }
    }

    private void loadFragment() {
        // Replaces the shared frame's content and adds the change to the back stack, so Back
        // returns to this screen. commitAllowingStateLoss lets the change go through even after
        // the activity's state has been saved, at the risk of losing it on restore.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, mFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // An empty result array means the request was interrupted. A denial leaves the
                // user on this screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mFragment = new WtaSnapperFragment();
                    loadFragment();
                }
                break;
        }
    }


    /**
     * Commits mFragment again, so an earlier tap must already have set it.
     */
    public void loadCurrentState() {
        loadFragment();
    }
}

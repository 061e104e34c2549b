/*
 * Shows the administrative menu screen and routes its three buttons to the email, notification and
 * receipt-resend screens. onCreateView sets the action bar title, records admin_main_page as the
 * current page in SharedPreference, inflates the layout and attaches the three listener fields.
 * Each listener changes the title and swaps its fragment into the activity's R.id.frame container.
 */
package com.dorvoto.topapp.wta.admin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

public class WtaAdminMainFragment extends Fragment {
    protected SharedPreference mSharedPreference;
    protected View mView;

    public static WtaAdminMainFragment newInstance() {
        return new WtaAdminMainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Administrative");
        // A new SharedPreference wrapper is built from the activity each time the view is created.
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("admin_main_page");
        mView = inflater.inflate(R.layout.fragment_wta_admin, container, false);
        // The listener fields are initialized when the fragment is constructed, so they are
        // already set when attached here.
        mView.findViewById(R.id.button_customer_email).setOnClickListener(sendCustomerEmail);
        mView.findViewById(R.id.button_devices_notification).setOnClickListener(sendNotifications);
        mView.findViewById(R.id.button_Resend_Receipt).setOnClickListener(sendTopupReceipt);

        return mView;
    }

    View.OnClickListener sendCustomerEmail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Send Email");
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Adding the change to the back stack lets Back return to this menu.
            // commitAllowingStateLoss commits even after the activity has saved its state instead
            // of throwing, at the cost that the change may be lost if that state is restored.
            fm.beginTransaction()
                    .replace(R.id.frame, WtaSendEmailFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    };

    View.OnClickListener sendNotifications = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Send Notifications");
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Same replace-and-back-stack pattern as the email button, opening the notifications
            // screen.
            fm.beginTransaction()
                    .replace(R.id.frame, WtaSendNotificiationsFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    };

    View.OnClickListener sendTopupReceipt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Resend Top-up Receipt");
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Same pattern again, opening the top-up receipt resend screen.
            fm.beginTransaction()
                    .replace(R.id.frame, WtaSendTopupReceiptFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    };

}

/*
 * Shows a scanned voucher code and its image passed in fragment arguments, lets the user correct
 * the code, and then submits it. The load button reads the stored top-up style and settings at
 * click time and either opens the dialer with a USSD string, opens the messaging app, or copies
 * the code to the clipboard. Missing settings produce a dialog instead. Other buttons share the
 * raw code by SMS or go back to the scanner.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.utilities.SharedPreference;
import com.dorvoto.topapp.wta.utilities.TopUp;

public class WtaConfirmVoucherCodeFragment extends Fragment {

    protected Fragment mFragment;

    protected SharedPreference mSharedPreference;
    protected String mTopUpStyle;
    protected Intent mIntent;
    protected View mView;
    protected String mVoucherCode;

    protected Bitmap mVoucherBitmap;
    protected ImageView mVoucherScanImage;
    protected EditText mVoucherTextField;
    protected Button mLoadCredit;
    protected Button mLoadForFriend;
    protected TextView mReScan;

    public WtaConfirmVoucherCodeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mIntent = new Intent();
        mSharedPreference = new SharedPreference(getActivity());
        // Records this page before the view is built.
        mSharedPreference.setPage("confirmVoucher_page");

        // Any exception during inflation or prepareView makes this return null, so the fragment
        // shows no UI instead of crashing.
        try {
            mView = inflater.inflate(R.layout.fragment_confirm_voucher_code, container, false);
            prepareView();
        } catch (Exception e) {
            return null;
        }

        return mView;
    }

    /**
     * Expects "voucherCode" and "voucherCodeImage" in the arguments; a null arguments bundle
     * throws, which onCreateView's catch absorbs.
     */
    private void prepareView() {
        //Initialize editText field
        mVoucherCode = getArguments().getString("voucherCode");
        mVoucherTextField = mView.findViewById(R.id.voucherCodeEditText);
        // Null checks guard layouts that lack these views; later listeners still assume the text
        // field exists.
        if (mVoucherTextField != null)
            mVoucherTextField.setText(mVoucherCode);

        //ImageView for scanned voucher code
        mVoucherBitmap = getArguments().getParcelable("voucherCodeImage");
        mVoucherScanImage = mView.findViewById(R.id.voucherScanImage);
        if (mVoucherScanImage != null)
            mVoucherScanImage.setImageBitmap(mVoucherBitmap);

        //load voucher code
        mView.findViewById(R.id.loadCredit).setOnClickListener(loadCredit);
        mView.findViewById(R.id.loadForFriend).setOnClickListener(loadForFriend);

        //rescan voucher code
        mView.findViewById(R.id.reScan).setOnClickListener(reScan);

        //tutorial instruction
        Toast.makeText(getActivity(), "If scanned PIN is too noisy and not correctly displayed, please enter the rest of it.", Toast.LENGTH_LONG).show();

    }

    /**
     * Sends the raw field text, not the TopUp-formatted code, and "sms:" names no recipient, so
     * the user picks one in the messaging app.
     */
    View.OnClickListener loadForFriend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //open the SMS app with the voucher code as message body
            mVoucherCode = mVoucherTextField.getText().toString();

            mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.setData(Uri.parse("sms:"));
            mIntent.putExtra("sms_body", mVoucherCode);
            getActivity().startActivity(mIntent);
        }
    };
    View.OnClickListener loadCredit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A TopUp is created per click, and its load result is computed below for every branch
            // even though the default branch does not use it.
            TopUp topUp = new TopUp(getActivity());

            // Read on each click so a style changed in settings takes effect without recreating
            // this fragment; "ussd" is the default when unset.
            mTopUpStyle = mSharedPreference.preference.getString("topUpStyle", "ussd");

            String code = topUp.load(mVoucherTextField.getText().toString());

            // These values are only checked for emptiness here; what gets dialed or sent is the
            // string returned by TopUp.load.
            String prefix = mSharedPreference.preference.getString("prefix", "");
            String suffix = mSharedPreference.preference.getString("suffix", "");

            switch (mTopUpStyle) {
                case "ussd":
                    // Either value being set is enough, so a prefix of "*134*" with an empty
                    // suffix still proceeds; ACTION_DIAL only pre-fills the dialer and does not
                    // place the call.
                    if ((!prefix.equals("")) || (!suffix.equals(""))) {
                        mIntent = new Intent(Intent.ACTION_DIAL);
                        mIntent.setData(Uri.parse("tel:" + code));
                        getActivity().startActivity(mIntent);
                    } else {
                        showNotification("USSD Settings Empty",
                                "Your USSD settings are empty. Please go to PIN Scanner settings and enter the correct USSD information");
                    }
                    break;
                case "sms":
                    // Only the prefix is checked for SMS; an empty number still opens the
                    // messaging app.
                    if (!prefix.equals("")) {
                        mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setData(Uri.parse("sms:"));
                        mIntent.putExtra("sms_body", code);
                        getActivity().startActivity(mIntent);
                    } else {
                        showNotification("SMS Settings Empty",
                                "Your SMS settings are empty. Please go to PIN Scanner settings and enter the correct SMS information");
                    }
                    break;
                default:
                    // Any unrecognised style copies the raw field text, not the formatted code, to
                    // the clipboard.
                    ClipboardManager clipboard = (ClipboardManager)
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("voucherCode", mVoucherTextField.getText().toString());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getActivity(), "Scanned PIN has been copied to clipboard. You can now send it to a friend", Toast.LENGTH_LONG).show();
                    break;
            }

        }
    };
    /**
     * Returns to the scanner by replacing this fragment, with a back stack entry.
     */
    View.OnClickListener reScan = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //hop over to voucher scanner page
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame, new WtaSnapperFragment())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    };

    /**
     * Shows a light, centred dialog whose OK button just dismisses it.
     */
    private void showNotification(String title, String content) {
        new MaterialDialog.Builder(getActivity())
                .theme(Theme.LIGHT)
                .title(title)
                .titleGravity(GravityEnum.CENTER)
                .content(content)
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


}

/*
 * Lets the user pick how a voucher is submitted (USSD, SMS or other) and edit the matching prefix
 * and suffix, starting from values kept in shared preferences. onCreateView wires the three radio
 * buttons and the save button, then populateFields restores the stored style and fills the fields.
 * The topUpStyle field is shared state: populateFields sets it first, a radio tap replaces it with
 * the tapped button's tag, and the save handler reads it to decide which fields to collect. On
 * save the choice is written through TopUpStyle, the app is marked initialized, and the PIN snap
 * page replaces this one.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.utilities.SharedPreference;
import com.dorvoto.topapp.wta.utilities.TopUpStyle;

public class WtaConfirmTopUpStyleFragment extends Fragment {

    protected Fragment mFragment;

    protected TopUpStyle mTopUpStyle;
    protected SharedPreference mSharedPreference;
    protected View mView;
    protected RadioGroup mRadioGroup;
    protected String topUpStyle;
    protected String prefix, suffix;
    protected Boolean mAppIsInitialized;

    public WtaConfirmTopUpStyleFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mSharedPreference = new SharedPreference(getActivity());
        // If setup has already been completed, the page is recorded as "base-settings"; on first
        // run the stored page is left unchanged.
        mAppIsInitialized = mSharedPreference.preference.getBoolean("app_initialized", false);
        if (mAppIsInitialized) {
            mSharedPreference.setPage("base-settings");
        }

        mView = inflater.inflate(R.layout.fragment_confirm_top_up_style, container, false);
        mView.findViewById(R.id.saveAndContinue).setOnClickListener(saveTopUpStyle);
        //to toggle radio button buttons
        mView.findViewById(R.id.radioUSSD).setOnClickListener(toggleRadioButtons);
        // All three radio buttons share one listener, which learns the chosen style from the
        // tapped view's tag rather than its id.
        mView.findViewById(R.id.radioSMS).setOnClickListener(toggleRadioButtons);
        mView.findViewById(R.id.radioOTHER).setOnClickListener(toggleRadioButtons);

        // This must be assigned before populateFields runs, because that method checks a button on
        // this group.
        mRadioGroup = mView.findViewById(R.id.rdTopUpStyle);

        populateFields();

        return mView;
    }

    //populate fields with default values
    //also, restore saved UssdSms settings
    private void populateFields() {

        // "ussd" is only the default when the key is absent; a stored empty string comes back
        // as-is and is handled just below.
        topUpStyle = mSharedPreference.preference.getString("topUpStyle", "ussd");

        // An empty stored style is replaced by "ussd" and written back at once, so later reads and
        // the save handler never see an empty value from this path.
        if (topUpStyle.equals("")) {
            topUpStyle = "ussd";
            persistTopUpStyle();
        }


        switch (topUpStyle) {
            case "ussd":
                // Both styles read the same "prefix" and "suffix" keys, so these defaults ("*134*"
                // and "#") apply only when nothing has been stored under either style.
                prefix = mSharedPreference.preference.getString("prefix", "*134*");
                suffix = mSharedPreference.preference.getString("suffix" , "#");

                mRadioGroup.check(mView.findViewById(R.id.radioUSSD).getId());

                EditText ussdPrefixTextField = mView.findViewById(R.id.ussdPrefix);
                EditText ussdSuffixTextField = mView.findViewById(R.id.ussdSuffix);

                ussdPrefixTextField.setText(prefix);
                ussdSuffixTextField.setText(suffix);

                break;
            case "sms":
                // For SMS the suffix holds the destination number and is shown in the number
                // field.
                prefix = mSharedPreference.preference.getString("prefix", "abc");
                suffix = mSharedPreference.preference.getString("suffix" , "123");

                mRadioGroup.check(mView.findViewById(R.id.radioSMS).getId());

                EditText smsPrefixTextField = mView.findViewById(R.id.smsPrefix);
                EditText smsNumberTextField = mView.findViewById(R.id.smsNumber);

                smsPrefixTextField.setText(prefix);
                smsNumberTextField.setText(suffix);

                break;
            default:
                // Any other style ticks the "other" button and leaves every text field unfilled.
                mRadioGroup.check(mView.findViewById(R.id.radioOTHER).getId());
        }
    }

    //saves user's selected top up style
    private void persistTopUpStyle() {
        // A new TopUpStyle is built from the current values of all three fields each time, so the
        // fields must be set before this is called.
        mTopUpStyle = new TopUpStyle(topUpStyle, prefix, suffix);
        mTopUpStyle.saveTopUpStyle(getActivity());
    }

    /**
     * Only the fields belonging to the current topUpStyle are read, so text typed into the other
     * style's fields is discarded.
     */
    View.OnClickListener saveTopUpStyle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The initialized flag is written before the style itself is saved.
            resetInitialization();

            Log.d("SP", topUpStyle);

            //save user's selected top up style
            switch (topUpStyle) {
                case "ussd":
                    mRadioGroup.check(mView.findViewById(R.id.radioUSSD).getId());
                    EditText ussdPrefixTextField = mView.findViewById(R.id.ussdPrefix);
                    EditText ussdSuffixTextField = mView.findViewById(R.id.ussdSuffix);

                    prefix = ussdPrefixTextField.getText().toString();
                    suffix = ussdSuffixTextField.getText().toString();
                    break;
                case "sms":
                    mRadioGroup.check(mView.findViewById(R.id.radioSMS).getId());
                    EditText smsPrefixTextField = mView.findViewById(R.id.smsPrefix);
                    EditText smsNumberTextField = mView.findViewById(R.id.smsNumber);

                    prefix = smsPrefixTextField.getText().toString();
                    suffix = smsNumberTextField.getText().toString();
                    break;
                default:
                    mRadioGroup.check(mView.findViewById(R.id.radioOTHER).getId());
                    // The "other" style stores empty strings for both prefix and suffix.
                    prefix = "";
                    suffix = "";
                    break;
            }
            // Saving happens before the transaction, and the back stack entry lets the user return
            // here.
            persistTopUpStyle();

            //hop over to PIN snap page
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame, new WtaPinSnapFragment())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    };

    View.OnClickListener toggleRadioButtons = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag becomes the new style string; clearing first guarantees only the tapped
            // button stays checked.
            topUpStyle = v.getTag().toString();
            mRadioGroup.clearCheck();
            mRadioGroup.check(v.getId());

        }
    };

    //false to true on click of save button
    //signifies user has completed the initialization process.
    private void resetInitialization() {
        // The flag is only ever set to true here, and only for a non-empty style.
        if (!topUpStyle.equalsIgnoreCase("")) {
            mSharedPreference.editor.putBoolean("app_initialized", true);
            mSharedPreference.editor.commit();
        }
    }


}

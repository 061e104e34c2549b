/*
 * Runs an airtime top-up screen. The user picks a contact or keys in an international number, and
 * the backend verifies it and returns the country, operator and products. The chosen product is
 * then paid through a web payment page or the PayPal SDK, and a top-up request is sent.
 * Verification stores server flags in fields that the checkout handler reads later, so checkout
 * depends on a prior verification. Contact and country lists load on background tasks into lists
 * shared with their adapters. Approved payment results come back by local broadcast or by activity
 * result, and both lead to sendTopUp, which is guarded by a wait timer.
 */
package com.dorvoto.topapp.wta.fragments_new;

import static com.afollestad.materialdialogs.GravityEnum.CENTER;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.squareup.picasso.Picasso;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.adapters.WtaContactAdapter;
import com.dorvoto.topapp.wta.adapters.WtaCountryAdapter;
import com.dorvoto.topapp.wta.adapters.WtaProductAdapter;
import com.dorvoto.topapp.wta.database.WtaTransactionInfoDatabase;
import com.dorvoto.topapp.wta.models.Contact;
import com.dorvoto.topapp.wta.models.Country;
import com.dorvoto.topapp.wta.models.Operator;
import com.dorvoto.topapp.wta.models.Product;
import com.dorvoto.topapp.wta.network.WTAAPIClient;
import com.dorvoto.topapp.wta.network.WTAAPIClientInterface;
import com.dorvoto.topapp.wta.utilities.SharedPreference;
import com.dorvoto.topapp.wta.utilities.WtaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payment.WtaPaymentWebViewFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The selection fields, view visibility and the server values from the last verification make up
 * the screen state. Most handlers reset that state through the same sequence: hideProgress, hiding
 * checkout, reloading contacts, then editContact.
 */
public class WtaTransferFragment extends Fragment {

    /**
     * The current selection. A successful verification fills the country and operator and clears
     * the product. Pricing in checkout, payment and top-up reads the product, operator and
     * country, so all of them must be set by then.
     */
    public Country mCountry = null;
    public Product mProduct = null;
    public Contact mContact = null;
    public Operator mOperator = null;
    public View mView;
    public SharedPreference mSharedPreference;
    public static boolean isDeviceRegistrationOngoing = false;
    PayPalPayment mPayPalPayment;
    /**
     * Shared by showProgress and the sender-details dialog; each overwrites it when building.
     */
    protected MaterialDialog.Builder mBuilder;
    protected WtaProductAdapter mProductAdapter;
    protected WtaCountryAdapter mCountryRVAdapter;
    protected WtaContactAdapter mContactsAdapter;
    protected Context mContext;
    protected EditText mSearchContact, mSearchCountry;
    protected InputMethodManager inputMethodManager;
    protected ImageView mDialPadImg, mContactListImg;
    protected TextView mContactNumber;
    protected LayoutInflater mInflater;
    protected View mNumberPad, mContactList;
    /**
     * Backing lists handed to the adapters. The loaders clear and refill them in place, except
     * loadContactsAsync, which swaps in a new contacts list before refilling it.
     */
    protected List<Product> mProductList = new ArrayList<>();
    protected List<Country> mCountryList = new ArrayList<>();
    protected ArrayList<Contact> mContactsList = new ArrayList<>();
    protected RecyclerView mOperatorListRecyclerView;
    /**
     * Set in onCreateView from getTransactionInfoDatabase, which reuses it once it is set.
     */
    protected static WtaTransactionInfoDatabase sTransactionInfoDb;
    /**
     * Set when a verification request goes out. Its response, its failure or showing the contact
     * search clears it, and a response that arrives after it was cleared is dropped.
     */
    protected static boolean isMsisdnVerificationOngoing = false;
    /**
     * The verified number with the selected country code applied; sendTopUp strips separators from
     * it before sending.
     */
    protected static String sDestinationPhonenumber;
    /**
     * The sender label shown to the recipient, taken from the sender dialog; empty means no sender
     * is sent.
     */
    protected static String sSenderNameOrPhonenumber;
    protected RecyclerView mProductListRecyclerView, mContactListRecyclerView, mCountryListRecyclerView;
    AskUserToLoginListener mCallback;
    OnTransferRetriggerLocListener mCallbackLoc;
    MaterialDialog mDialog;
    /**
     * Resend mode from newinstance. The given number is verified at once on view creation, and it
     * stands in for the contact number when the product list arrives.
     */
    boolean mResendTopup = false;
    String mResendPhonenumber;
    /**
     * Values from the last verification response. Checkout reads the amount limit, the error
     * object and the notice text. Payment reads the payment page address and the page timer.
     * Top-up reads the wait time in seconds.
     */
    private String amount_limit_from_wta;
    private String extra_info_from_wta;
    private JSONObject error_from_wta;
    private String info_dump_from_wta;
    private String ppp_url_from_wta;
    private Integer wta_payment_wall;
    private Integer wta_payment_wall_tmr;
    private Integer wta_topup_wait_tmr;
    /**
     * Started by sendTopUp. When it finishes it marks the request as expired, so a late response
     * is ignored.
     */
    private CountDownTimer mTopupWaitCountDownTimer = null;
    private boolean mTopupWaitCountDownExpired = false;
    /***************************
     * Handle Events
     ****************************/

    View.OnClickListener doneEnteringNumber = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleDoneWithEnteringNumber();
        }
    };

    View.OnClickListener doneWithTransfer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Brings the form back from the transfer result and shows the tab bar again, leaving
            // contact search as the only open step. Unlike editContact, it asks for no location
            // update.
            mView.findViewById(R.id.container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.transfer_toast).setVisibility(View.GONE);
            getActivity().findViewById(R.id.tabControl).setVisibility(View.VISIBLE);
            hide(R.id.selected_contact_container);
            show(R.id.search_contact_container);
            hide(R.id.selected_country_container);
            hide(R.id.countries_container);
            hide(R.id.selected_operator_container);
            hide(R.id.operators_container);
            hide(R.id.selected_product_container);
            hide(R.id.products_container);
            hide(R.id.numberPad);
            hide(R.id.proceed_to_checkout);
        }
    };

    View.OnClickListener edit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView selectNewText = (TextView) v;
            int color = selectNewText.getTextColors().getDefaultColor();
            // A disabled edit control is drawn in the alternate text color
            if (color == getResources().getColor(R.color.colorAlternateText)) {
                showNotification("Information", "Sorry, this cannot be changed");
                return;
            }
            // Each step hides itself and every later step, so changing the country drops the
            // operator and product that depended on it.
            hide(R.id.proceed_to_checkout);
            switch (v.getTag().toString()) {
                case "edit_contact":
                    // The contact case reloads the list and then resets the whole form through
                    // editContact.
                    loadContactsAsync();
                    editContact();
                    break;

                case "edit_country":
                    hide(R.id.selected_country_container);
                    show(R.id.countries_container);
                    hide(R.id.selected_operator_container);
                    hide(R.id.operators_container);
                    hide(R.id.selected_product_container);
                    hide(R.id.products_container);
                    break;

                case "edit_operator":
                    hide(R.id.selected_operator_container);
                    show(R.id.operators_container);
                    hide(R.id.selected_product_container);
                    hide(R.id.products_container);
                    break;

                case "edit_product":
                    hide(R.id.selected_product_container);
                    show(R.id.products_container);
                    break;
            }
        }
    };

    View.OnClickListener toggleContactView = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag showContactList switches to the contact list and hides the keyboard. Any
            // other tag switches to the number pad, clears the typed number and forces the
            // keyboard open. The page name is stored in preferences each time.
            TextView selectionText = mView.findViewById(R.id.select_or_enter_contact);
            switch (v.getTag().toString()) {
                case "showContactList": {
                    mSharedPreference.setPage("topup_contacts_page");
                    mDialPadImg.setVisibility(View.VISIBLE);
                    mContactListImg.setVisibility(View.GONE);
                    mSearchContact.setVisibility(View.VISIBLE);
                    mContactNumber.setVisibility(View.GONE);
                    mContactList.setVisibility(View.VISIBLE);
                    mNumberPad.setVisibility(View.GONE);
                    inputMethodManager.hideSoftInputFromWindow(mContactNumber.getWindowToken(), 0);
                    selectionText.setText("Select a contact to send airtime");
                    break;
                }
                default: {
                    mSharedPreference.setPage("topup_enter_number_page");
                    mDialPadImg.setVisibility(View.GONE);
                    mContactListImg.setVisibility(View.VISIBLE);
                    mSearchContact.setVisibility(View.GONE);
                    mContactNumber.setVisibility(View.VISIBLE);
                    mContactList.setVisibility(View.GONE);
                    mNumberPad.setVisibility(View.VISIBLE);
                    selectionText.setText("Enter number to send airtime");
                    mContactNumber.setText("");
                    mContactNumber.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
                    break;
                }
            }
        }
    };

    TextWatcher contactSearchFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters the shared contact list synchronously on the main thread. An empty query
            // gets a fresh adapter; otherwise the existing adapter, which holds the same list
            // object, is told to redraw.
            loadContacts(s.toString());

            if (s.toString().equals("")) {
                mContactsAdapter = new WtaContactAdapter(mContactsList, WtaTransferFragment.this);
                mContactListRecyclerView.setAdapter(mContactsAdapter);
            } else {
                mContactListRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher countrySearchFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Refilters the cached country list by name. On an empty query a new adapter is set;
            // otherwise the existing one, bound to the same list object, is notified.
            loadCountries(s.toString());

            if (s.toString().equals("")) {
                mCountryRVAdapter = new WtaCountryAdapter(mCountryList, WtaTransferFragment.this);
                mCountryListRecyclerView.setAdapter(mCountryRVAdapter);
            } else {
                mCountryListRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnClickListener keyPadEvents = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag c deletes the last character. The tag + prefixes a plus only if none is
            // present anywhere. Any other tag is appended as typed. Example: 0044 followed by +
            // gives +0044, and a second + does nothing.
            String phoneNumber = mContactNumber.getText().toString();

            switch (v.getTag().toString()) {
                case "c":
                    if (phoneNumber.length() > 0) {
                        phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                        mContactNumber.setText(phoneNumber);
                    }
                    break;

                case "+":
                    if (phoneNumber.indexOf("+") < 0) {
                        phoneNumber = "+" + phoneNumber;
                        mContactNumber.setText(phoneNumber);
                    }
                    break;

                default:
                    mContactNumber.append(v.getTag().toString());
            }

        }
    };

    View.OnClickListener checkoutWithPaypal = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Checkout first stops any pending top-up wait timer and clears its expired mark.
            mTopupWaitCountDownExpired = false;
            if (mTopupWaitCountDownTimer != null) {
                mTopupWaitCountDownTimer.cancel();
            }
            // A server notice overrides everything: it is shown, the form resets after OK, and the
            // stored error object is cleared. Further taps then return at the null check until a
            // new verification refills it.
            if (!info_dump_from_wta.equals("")) {
                error_from_wta = null;
                new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Emergency Notification From WTA").titleGravity(CENTER).content(info_dump_from_wta).contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        hideProgress();
                        hide(R.id.proceed_to_checkout);
                        loadContactsAsync();
                        editContact();
                    }
                }).show();
                return;
            }

            // A null error object means no verification response has been taken in yet.
            if (error_from_wta == null) {
                return;
            }

            // Clid mode 0 is what this toast calls test mode; sendTopUp switches to simulation on
            // the same value.
            if (mSharedPreference.getClidMode() == 0) {
                Toast.makeText(getActivity(), "You are in Test Mode (Payment & Topup)", Toast.LENGTH_LONG).show();
            }

            try {
                // The server error object needs wta_error, title and message. Any missing key
                // throws, and the empty catch below ends the tap with no message.
                final int wta_error_code = error_from_wta.getInt("wta_error");
                String er_title = error_from_wta.getString("title");
                String er_mssg = error_from_wta.getString("message");

                // Prices may use a comma as decimal separator. Example: retail 10,00 and fee 0.75
                // give a total of 10.75, which is compared with the server limit.
                Float retail = Float.parseFloat(mProduct.getRetailPrice().replace(",", "."));
                Float fee = Float.parseFloat(mProduct.getServiceFee().replace(",", "."));
                Float total = retail + fee;

                boolean limit_exceeded = false;
                String limit_exceeded_t = "Amount Selected Exceeds a Limit";
                String limit_exceeded_m = "The amount you have selected exceeds a limit. Please select a lesser product/price or another destination number. \n\n" +
                        "If you would like further clarification, you can contact World TopApp customer support team.";

                // Only when the server sends no title does the client add its own checks, in this
                // order: the amount limit, then a missing client id. If both pass, the empty title
                // lets checkout proceed. Example: a limit of 10 with a total of 10.75 gives the
                // limit message.
                if (er_title.equals("")) {
                    if (!amount_limit_from_wta.trim().equals("") && total > Float.parseFloat(amount_limit_from_wta)) {
                        er_title = limit_exceeded_t;
                        er_mssg = limit_exceeded_m;
                        limit_exceeded = true;
                    } else if (mSharedPreference.getClid().equals("")) {
                        er_title = "Potential Problem Topping-up";
                        er_mssg = "There is a technical issue with your app setup. Please contact World TopApp customer support team with error code wta_error=37 for a way forward.";
                    } else {
                        er_title = "";
                    }
                }

                // After a limit message the form stays as it is, so another product can be picked.
                // Codes 40 to 46 ask the host to log in. Code 903 also checks the location
                // providers. Any other code resets the form.
                if (!er_title.equals("")) {
                    final boolean limit_exceeded_s = limit_exceeded;
                    new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title(er_title).titleGravity(CENTER).content(er_mssg).contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            hideProgress();
                            if (!limit_exceeded_s) {
                                if (wta_error_code >= 40 && wta_error_code <= 46) {
                                    hide(R.id.proceed_to_checkout);
                                    mCallback.OnAskUserToLoginTriggered();
                                } else {
                                    if (wta_error_code == 903)
                                        checkLocationPermissions();

                                    hide(R.id.proceed_to_checkout);
                                    loadContactsAsync();
                                    editContact();
                                }
                            }
                        }
                    }).show();
                } else {
                    // Proceeding asks for a sender label, prefilled with the last one saved.
                    // autoDismiss is off so the empty and length checks can keep the dialog open
                    // with a toast.
                    String senderNameOrPhonenumber = mSharedPreference.getSenderPhoneNumber();
                    mBuilder = new MaterialDialog.Builder(mContext)
                            .theme(Theme.LIGHT)
                            .title("Enter Details")
                            .titleGravity(CENTER)
                            .autoDismiss(false)
                            .content("Would you like the recipient to know who sent this top-up?")
                            .contentGravity(CENTER)
                            .negativeText("No, and Proceed")
                            .neutralText("Cancel")
                            .positiveText("Yes, and Proceed")
                            .widgetColor(getActivity().getResources().getColor(R.color.view_background_color))
                            .inputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE)
                            .inputRange(0, 29, Color.parseColor("red"))
                            .input("Enter your name or phone number", senderNameOrPhonenumber, true, new MaterialDialog.InputCallback() {
                                // The input is read from the edit text in the positive handler
                                // instead.
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                }
                            })
                            .btnStackedGravity(GravityEnum.CENTER)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // No sender: the label is cleared and payment starts with the
                                    // preferred method.
                                    sSenderNameOrPhonenumber = "";
                                    dialog.dismiss();
                                    startPayPalPaymentWall(mSharedPreference.getPreferredPayment());
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    String senderNameOrPhonenumber = dialog.getInputEditText().getText().toString();
                                    if (TextUtils.isEmpty(senderNameOrPhonenumber)) {
                                        Toast.makeText(getActivity().getApplicationContext(), "The text box cannot be empty. Please enter your name or phone number", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    // Reach MAX_LENGTH characters
                                    if (TextUtils.getTrimmedLength(senderNameOrPhonenumber) > 29) {
                                        Toast.makeText(getActivity().getApplicationContext(), "Text cannot exceed 29 characters", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    // A valid label is kept for this top-up and saved as the
                                    // default for the next dialog.
                                    sSenderNameOrPhonenumber = senderNameOrPhonenumber;
                                    mSharedPreference.setSenderPhoneNumber(senderNameOrPhonenumber);
                                    dialog.dismiss();
                                    startPayPalPaymentWall(mSharedPreference.getPreferredPayment());
                                }
                            })
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Cancel clears the label and leaves checkout as it was, with
                                    // no payment started.
                                    sSenderNameOrPhonenumber = "";
                                    dialog.dismiss();
                                }
                            });

                    mBuilder.build().show();
                }

            } catch (JSONException e) {

            }
        }
    };

    /**
     * Builds the fragment in resend mode; onCreate reads the two arguments back.
     */
    public static WtaTransferFragment newinstance(String phonenumber) {
        WtaTransferFragment f = new WtaTransferFragment();
        Bundle args = new Bundle();
        args.putBoolean("WTA_TRANSFER_RESEND_TOPUP", true);
        args.putString("WTA_TRANSFER_RESEND_TOPUP_PHONENUMBER", phonenumber);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without arguments, the resend flag keeps its default of false.
        if (getArguments() != null) {
            mResendTopup = getArguments().getBoolean("WTA_TRANSFER_RESEND_TOPUP");
            mResendPhonenumber = getArguments().getString("WTA_TRANSFER_RESEND_TOPUP_PHONENUMBER");
        }

        // Clears any countdown state before the screen starts; onCreateView does the same again.
        if (mTopupWaitCountDownTimer != null) {
            mTopupWaitCountDownTimer.cancel();
        }
        mTopupWaitCountDownExpired = false;
    }

    /**
     * Receives the web payment result. It restores the title, closes the payment page by popping
     * the back stack and unregisters itself before passing the ppp_status string on. Each payment
     * attempt therefore needs a fresh registration, which startPayPalPaymentWall makes.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Send Airtime");
            getActivity().getSupportFragmentManager().popBackStack();
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

            String result = intent.getStringExtra("ppp_status");
            onPPPPaymentCompleted(result);
        }
    };

    public WtaTransferFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflater, preferences, context and root view must be set before prepareFragment,
        // which binds every view field from mView.
        mInflater = inflater;
        mSharedPreference = new SharedPreference(getActivity());
        mContext = getActivity();
        mView = inflater.inflate(R.layout.fragment_transfer, container, false);

        if (mTopupWaitCountDownTimer != null) {
            mTopupWaitCountDownTimer.cancel();
        }
        mTopupWaitCountDownExpired = false;

        prepareFragment();

        // Normal mode loads contacts and countries. Countries come from the cached list when one
        // is stored, or else from the server, whose answer then fills the list.
        if (!mResendTopup) {
            loadContactsAsync();
            if (!mSharedPreference.getCountryList().equals(""))
                loadCountriesAsync();
            else
                getCountryList();
        } else {
            // Resend mode fills the number field and verifies at once, but only for a number with
            // an international prefix; otherwise the number just stays in the field. Separators
            // are stripped for the request while the raw number is displayed.
            final EditText editTextContactNumber = mView.findViewById(R.id.contact_number);
            editTextContactNumber.setText(mResendPhonenumber);
            editTextContactNumber.requestFocus();

            String phoneNumber = mResendPhonenumber;
            if (phoneNumber.length() > 0) {
                String one = phoneNumber.substring(0, Math.min(phoneNumber.length(), 1));
                String two = phoneNumber.substring(0, Math.min(phoneNumber.length(), 2));
                String three = phoneNumber.substring(0, Math.min(phoneNumber.length(), 3));
                if (three.equals("011") || one.equals("+") || two.equals("00")) {
                    show(R.id.selected_contact_container);
                    hide(R.id.search_contact_container);
                    mContact = new Contact(phoneNumber);
                    ((TextView) mView.findViewById(R.id.selected_contact)).setText(phoneNumber);
                    ((TextView) mView.findViewById(R.id.selected_contact_number)).setText("");
                    phoneNumber = phoneNumber.replace(")", "").replace("(", "").replace("-", "").replace(" ", "");
                    loadMSISDN("phone_number_entered", phoneNumber);
                }
            }
        }

        inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Assigns the shared database, creating it on first use.
        sTransactionInfoDb = getTransactionInfoDatabase(getActivity());

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (AskUserToLoginListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement AskUserToLoginListener");
        }

        try {
            mCallbackLoc = (OnTransferRetriggerLocListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnTransferRetriggerLocListener");
        }

        // The receiver is registered for every view and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("WTA_PPP_PAYMENT_STATUS"));

        // With no stored user country, the host is asked to refresh the location.
        if (mSharedPreference.getUCtry().equals(""))
            mCallbackLoc.onTransferRetriggerLoc();

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Binds view fields, text watchers, list layouts and click listeners. The handlers in this
     * class rely on these fields being set, so it runs on the calling main thread (run, not
     * start) before onCreateView goes on.
     */
    private void prepareFragment() {

        new Thread() {
            public void run() {
                mView.findViewById(R.id.search_contact_container).setVisibility(View.GONE);

                mDialPadImg = mView.findViewById(R.id.dialPadImg);
                mContactListImg = mView.findViewById(R.id.contactListImg);
                mContactNumber = mView.findViewById(R.id.contact_number);
                mSearchContact = mView.findViewById(R.id.search_contact);
                mSearchCountry = mView.findViewById(R.id.search_country);
                mNumberPad = mView.findViewById(R.id.numberPad);
                mContactList = mView.findViewById(R.id.contactList);

                mSearchContact.addTextChangedListener(contactSearchFieldWatcher);
                mSearchCountry.addTextChangedListener(countrySearchFieldWatcher);

                inflateContactsRecyclerView();
                inflateCountriesRecyclerView();
                inflateOperatorsRecyclerView();
                inflateProductListRecyclerView();

                setEventListeners();
            }
        }.run();
    }

    /**
     * Starts the PayPal SDK service with the configuration for the current client id and mode. The
     * intent is built and sent on a new thread.
     */
    public void startPaypalService() {
        new Thread() {
            public void run() {
                Intent intent = new Intent(mContext, PayPalService.class);
                intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, WtaUtils.WTAPaypalConfig(mSharedPreference.getClidMode(), mSharedPreference.getClid()));
                mContext.startService(intent);
            }
        }.start();
    }

    /**
     * Rebuilds mContactsList in place from the device contacts. A row is kept only if it is
     * flagged as having a phone number and its display name contains the query, ignoring case;
     * each is stored without a number. The kept rows are then sorted by name, ignoring case. A
     * null or empty query keeps all rows. Any exception is printed and leaves the list as filled
     * so far.
     */
    private void loadContacts(String contactToSearch) {
        Cursor cursor = null;
        try {
            mContactsList.clear();

            ContentResolver contentResolver = mContext.getContentResolver();
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            // A cursor with no rows skips the sort and goes straight to close.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    if (hasPhoneNumber > 0) {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        if (contactToSearch == null || contactToSearch.equals("") || name.toLowerCase().contains(contactToSearch.toLowerCase()))
                            mContactsList.add(new Contact(id, name, null));
                    }
                }

                Collections.sort(mContactsList, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact c1, Contact c2) {
                        return c1.getName().compareToIgnoreCase(c2.getName());
                    }
                });
            }

            cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reloads all contacts on a background task behind a progress dialog and shows the contact
     * search when done. The reset paths call it, so it also stops a pending top-up timer and
     * clears its expired mark.
     */
    private void loadContactsAsync() {

        if (mTopupWaitCountDownTimer != null) {
            mTopupWaitCountDownTimer.cancel();
        }
        mTopupWaitCountDownExpired = false;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // A new list is filled off the main thread, so the one on screen stays as it is
                mContactsList = new ArrayList<>();
                mSharedPreference.setPage("topup_contacts_page");
                showProgress(mContext.getResources().getString(R.string.loading_contacts));
            }

            @Override
            protected Void doInBackground(Void... params) {
                loadContacts(null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                hideProgress();
                // The adapter is built on the new list only after loading, so the search field,
                // hidden until now, works on a full list.
                mContactsAdapter = new WtaContactAdapter(mContactsList, WtaTransferFragment.this);
                mContactListRecyclerView.setAdapter(mContactsAdapter);

                mView.findViewById(R.id.search_contact_container).setVisibility(View.VISIBLE);
            }
        }.execute((Void[]) null);
    }

    /**
     * Rebuilds mCountryList from the cached JSON array. Each entry needs name, transferto_code,
     * iso and telephone_code, and the flag image address is built from the lowercase iso code. An
     * entry is kept when its name contains the query, ignoring case, or when the query is null or
     * empty. A parse error stops the loop and keeps the entries added so far.
     */
    private void loadCountries(String contactToSearch) {
        mCountryList.clear();

        String countryList = mSharedPreference.getCountryList();
        try {
            JSONArray jsonArray = new JSONArray(countryList);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);

                if (c != null) {
                    String name = c.getString("name");
                    String id = c.getString("transferto_code");
                    String key = c.getString("iso");
                    String prefix = c.getString("telephone_code");
                    String image = "https://www.countryflags.io/" + key.trim().toLowerCase() + "/flat/64.png";

                    if (contactToSearch == null || contactToSearch.isEmpty() || name.toLowerCase().contains(contactToSearch.toLowerCase()))
                        mCountryList.add(new Country(name, id, prefix, image, key));
                }
            }
        } catch (JSONException e) {

        }

    }

    /**
     * Returns the trimmed iso code of the first entry whose trimmed transferto_code equals id. It
     * reads the cached text as an object holding a country_list array. No match or a parse error
     * gives null.
     */
    String getCountryIso(String id) {
        String iso = null;

        String countryList = mSharedPreference.getCountryList();
        try {
            JSONObject obj = new JSONObject(countryList);
            JSONArray jsonArray = obj.getJSONArray("country_list");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);

                if (c != null) {
                    String nid= c.getString("transferto_code");
                    String key = c.getString("iso");

                    if (id.equals(nid.trim()))
                    {
                        iso = key.trim();
                        break;
                    }
                }
            }
        } catch (JSONException e) {

        }

        return iso;
    }

    /**
     * Parses the cached countries off the main thread and then binds a new adapter, without a
     * progress dialog.
     */
    private void loadCountriesAsync() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                loadCountries(null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mCountryRVAdapter = new WtaCountryAdapter(mCountryList, WtaTransferFragment.this);
                mCountryListRecyclerView.setAdapter(mCountryRVAdapter);
            }
        }.execute((Void[]) null);
    }

    /**
     * A number starting with +, 00 or 011 is returned as it is, with a notice when the trigger was
     * a country pick. Any other number loses its first character and gains a + and the selected
     * country code. Example: code 33 and 0612 give +33 612. Without a selected country, the number
     * is returned unchanged.
     */
    public String appendCountryCodeToContact(String eventTrigger, String phoneNumber)
    {
        if (mCountry != null) {
            String countryCode = mCountry.getCode();

            String one = phoneNumber.substring(0, Math.min(phoneNumber.length(), 1));
            String two = phoneNumber.substring(0, Math.min(phoneNumber.length(), 2));
            String three = phoneNumber.substring(0, Math.min(phoneNumber.length(), 3));

            if (three.equals("011") || one.equals("+") || two.equals("00")) {
                // International numbers keep their own prefix
                if (eventTrigger != null && eventTrigger.equals("country_selected"))
                    showNotification("Information", "Selected country: " + mCountry.getName() + " will not be applied");
            } else {
                phoneNumber = "+" + countryCode + " " + phoneNumber.substring(1, phoneNumber.length());
            }
        }

        return phoneNumber;

    }

    /**
     * Shows the server status text under a title that gains the transaction ID when one is given.
     * An empty transaction ID marks a verification failure. On OK, an international number then
     * returns to contact entry, and any other number opens the country list.
     */
    public void displayErrorDialog(final Integer wta_error, final String transactionid, String title, String message, final String pin_code, final String ttStatus) {
        if (!transactionid.equals(""))
            title = title + "\n" + "(Transaction ID: " + transactionid + ")";

        new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title(title).titleGravity(CENTER).content(ttStatus).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                if (transactionid.equals("")) {

                    String number = mContact.getNumber();
                    String one = number.substring(0, Math.min(number.length(), 1));
                    String two = number.substring(0, Math.min(number.length(), 2));
                    String three = number.substring(0, Math.min(number.length(), 3));
                    if (three.equals("011") || one.equals("+") || two.equals("00")) {
                        editContact();
                    } else {
                        show(R.id.countries_container);
                    }
                }

            }
        }).show();
    }

    /**
     * The enabled state is held only in the text color: white for editable, the alternate color
     * for locked. The edit handler checks that color before acting.
     */
    public void enableEdit(final int edit_id, Boolean enable) {
        TextView edit = mView.findViewById(edit_id);
        if (enable)
            edit.setTextColor(getResources().getColor(R.color.colorWhite));
        else
            edit.setTextColor(getResources().getColor(R.color.colorAlternateText));
    }

    /**
     * Verifies the destination with the backend and, on success, fills the country, operator and
     * product steps. When both Google and Facebook sessions exist, the Google token is sent
     * because its check runs second. With neither session, the login type and token are empty.
     */
    public void loadMSISDN(String eventTrigger, final String phoneNumber) {
        mSharedPreference.setPage("topup_verification_page");

        sDestinationPhonenumber = appendCountryCodeToContact(eventTrigger, phoneNumber);

        showProgress(mContext.getResources().getString(R.string.verifying_msisdn) + " " + sDestinationPhonenumber + " ...");

        WTAAPIClientInterface wtaClientInterface = WTAAPIClient.getWTAClient(mSharedPreference.getWbUrl()).create(WTAAPIClientInterface.class);

        String token = "";
        String loginType = "";
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            token = accessToken.getToken();
            loginType = "fb";
        }

        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (googleAccount != null) {
            token = googleAccount.getIdToken();
            loginType = "gg";
        }

        Call<ResponseBody> call = wtaClientInterface.verifyMSISDN(mSharedPreference.getPreferredCurrency(), sDestinationPhonenumber, mSharedPreference.getDeviceID(), loginType, token, mSharedPreference.getULat(), mSharedPreference.getULongt(), mSharedPreference.getUCtryIso(), mSharedPreference.getUCtry(), mSharedPreference.getRegId(), mSharedPreference.getWtaID(), String.format("%s", mSharedPreference.getPPPWallStatus()));
        // The flag is set before enqueuing, so the response can tell whether the user moved on in
        // the meantime.
        isMsisdnVerificationOngoing = true;
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Progress is hidden even when the response is dropped.
                hideProgress();

                if (!isMsisdnVerificationOngoing)
                    return;

                isMsisdnVerificationOngoing = false;
                // Buffers the whole body and then reads a clone of that buffer as UTF-8, leaving
                // the source's own buffer unread. An error status has no body.
                BufferedSource source = response.body() == null ? null : response.body().source();
                String responseBodyString = null;
                if (source != null) {
                    try {
                        source.request(Long.MAX_VALUE);
                        Buffer buff = source.buffer().clone();
                        responseBodyString = buff.readString(Charset.forName("UTF-8"));
                    } catch (IOException e) {

                    }
                }

                if (responseBodyString != null) {
                    try {
                        // Every key read here is required. One missing key throws and lands in the
                        // error report below, while any private fields already assigned from this
                        // response keep their new values.
                        JSONObject jsonResponse = new JSONObject(responseBodyString);
                        String error_code = jsonResponse.getString("error_code");
                        String country = jsonResponse.getString("country");
                        String countryid = jsonResponse.getString("countryid");


                        String operator = jsonResponse.getString("operator");
                        String operatorid = jsonResponse.getString("operatorid");
                        String destination_currency = jsonResponse.getString("destination_currency");


                        JSONArray product_list = jsonResponse.getJSONArray("product_list");
                        amount_limit_from_wta = jsonResponse.getString("product_limit");
                        extra_info_from_wta = jsonResponse.getString("extra_info");

                        String update_countries = jsonResponse.getString("update_countries");
                        String url = jsonResponse.getString("url").replace("\\", "");
                        error_from_wta = jsonResponse.getJSONObject("wta_error");
                        info_dump_from_wta = jsonResponse.getString("info_dump");
                        String clid = jsonResponse.getString("clid");
                        String clid_mode = jsonResponse.getString("clid_mode");

                        String app_updated = jsonResponse.getString("app_updated");

                        String reset_loc = jsonResponse.getString("reset_loc");

                        String ttStatus = jsonResponse.getString("tt_status");

                        ppp_url_from_wta = jsonResponse.getString("ppp_url");
                        wta_payment_wall = Integer.parseInt(jsonResponse.getString("payment_wall"));
                        wta_payment_wall_tmr = Integer.parseInt(jsonResponse.getString("payment_wall_tmr"));
                        wta_topup_wait_tmr = Integer.parseInt(jsonResponse.getString("topup_wait_tmr"));

                        // Server side effects apply before the error code is checked, in this
                        // order: location reset, new base URL, client id and mode, update prompt,
                        // country refresh.
                        if (!reset_loc.equals("")) {
                            if (Integer.parseInt(reset_loc) == 1)
                                mSharedPreference.reset_loc();
                        }

                        if (!url.equals("")) {
                            mSharedPreference.setWbUrl(url);
                            WTAAPIClient.urlUpdated = true;
                        }

                        if (!clid.equals("")) {
                            mSharedPreference.setClid(clid.trim());
                            mSharedPreference.setClidMode(Integer.parseInt(clid_mode));
                        }

                        // An app_updated value of 0 shows an update prompt, and the flow carries
                        // on behind it.
                        if (Integer.parseInt(app_updated) == 0) {
                            new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("App Update Required").titleGravity(CENTER).content("There is a new version of App on Playstore. Please consider updating this app to continue using World TopApp Services").contentGravity(CENTER).negativeText("Update Later").positiveText("Update Now").onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    Uri uri = Uri.parse(getResources().getString(R.string.app_url));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            }).show();
                        }

                        if (Integer.parseInt(update_countries) == 1) {
                            getCountryList();
                        }

                        // Error code 0 builds the country from its name and id only, so its flag
                        // comes from the cached list by name. The operator logo address is built
                        // from the operator id.
                        if (Integer.parseInt(error_code) == 0) {
                            mCountry = new Country(country, countryid, "", "", "");
                            setSelectedCountry();
                            String logoURL = String.format("https://fm.transfer-to.com/logo_operator/logo-%s-1.png", operatorid);
                            mOperator = new Operator(operator, operatorid, logoURL);
                            setSelectedOperator();

                            // Products are rebuilt from the response and the current product is
                            // cleared, so a product must be picked again before checkout.
                            mProductList.clear();
                            for (int i = 0; i < product_list.length(); i++) {
                                JSONObject c = product_list.getJSONObject(i);
                                String product = c.getString("product");
                                String rprice = c.getString("retail_price");
                                String sfee = c.getString("service_fee");
                                mProductList.add(new Product(product, null, rprice, sfee, destination_currency));
                                c = null;
                            }

                            product_list = null;
                            mProduct = null;

                            // When there are products, the number that was verified decides
                            // whether the country edit is locked. The operator edit is locked
                            // after every successful verification. Resend mode ends here.
                            if (mProductList.size() > 0) {
                                mProductAdapter = new WtaProductAdapter(mProductList, WtaTransferFragment.this);
                                mProductListRecyclerView.setAdapter(mProductAdapter);

                                String phoneNumber;
                                if (mResendTopup)
                                    phoneNumber = mResendPhonenumber;
                                else
                                    phoneNumber = mContact.getNumber();

                                mResendTopup = false;

                                String one = phoneNumber.substring(0, Math.min(phoneNumber.length(), 1));
                                String two = phoneNumber.substring(0, Math.min(phoneNumber.length(), 2));
                                String three = phoneNumber.substring(0, Math.min(phoneNumber.length(), 3));
                                if (three.equals("011") || one.equals("+") || two.equals("00")) {
                                    enableEdit(R.id.edit_country, false);
                                }

                                enableEdit(R.id.edit_operator, false);
                            } else {
                                // An empty product list resets the form after OK.
                                new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Technical Failure (product list)").titleGravity(CENTER).content("There is a technical failure whilst parsing product list. Please contact World TopApp customer support team for further assistance").contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        hideProgress();
                                        hide(R.id.proceed_to_checkout);
                                        loadContactsAsync();
                                        editContact();
                                    }
                                }).show();
                            }
                        } else {
                            // A non-zero code goes to displayErrorDialog with an empty transaction
                            // ID, which marks it as a verification failure.
                            displayErrorDialog(Integer.parseInt(error_code), "", "Verification Failed \n(" + sDestinationPhonenumber + ")", "Destination number verification", "", ttStatus);
                        }

                    } catch (JSONException e) {
                        // The raw body and the parse message are reported through
                        // WtaUtils.sendError before the dialog is shown.
                        if (responseBodyString == null)
                            responseBodyString = "responseBodyString is NULL";
                        responseBodyString += "\n\nReason: " + e.getMessage() + ", Technical Failure (json error #1)";
                        WtaUtils.sendError(getActivity(), responseBodyString);

                        new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Technical Failure (json error #1)").titleGravity(CENTER).content("There is a technical failure. Please contact World TopApp customer support team for further assistance").contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                hideProgress();
                                hide(R.id.proceed_to_checkout);
                                loadContactsAsync();
                                editContact();
                            }
                        }).show();
                    }
                } else {
                    // No readable body: resend mode is dropped and the form resets after OK.
                    mResendTopup = false;

                    new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Technical Failure (json error #2)").titleGravity(CENTER).content("There is a technical failure. Please contact World TopApp customer support team for further assistance").contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            hideProgress();
                            hide(R.id.proceed_to_checkout);
                            loadContactsAsync();
                            editContact();
                        }
                    }).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure ends resend mode and the pending flag but leaves the form as
                // it is.
                mResendTopup = false;
                isMsisdnVerificationOngoing = false;
                showNoInternetToast(mContext.getResources().getString(R.string.operator_not_loaded));
                hideProgress();
            }
        });

    }

    /**
     * Fetches the country list and caches the array under "country_list" of the response object.
     * A missing body, a read failure, a parse failure or a network failure all leave the old cache
     * in place.
     */
    public void getCountryList() {
        Call<ResponseBody> call = WTAAPIClient.getWTAClient(mSharedPreference.getWbUrl()).create(WTAAPIClientInterface.class).getCountryList(mSharedPreference.getDeviceID());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response == null || response.body() == null)
                    return;

                BufferedSource source = response.body().source();
                String responseBodyString = null;
                if (source != null) {
                    try {
                        source.request(Long.MAX_VALUE);
                        Buffer buff = source.buffer().clone();
                        responseBodyString = buff.readString(Charset.forName("UTF-8"));
                    } catch (IOException e) {

                    }
                }

                if (responseBodyString == null) {
                    return;
                }

                try {
                    // Stores the response's country_list array, the shape registration stores and
                    // the country readers parse
                    mSharedPreference.setCountryList(new JSONObject(responseBodyString).getJSONArray("country_list").toString());
                    loadCountriesAsync();

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Shows a full-screen toast whose view is the custom layout, with the given message as its
     * title; that view replaces the default toast text.
     */
    private void showNoInternetToast(String customMessage) {
        Toast t = Toast.makeText(mContext, mContext.getString(R.string.no_internet_message), Toast.LENGTH_LONG);
        t.setGravity(Gravity.FILL, 0, 0);
        View toastView = mInflater.inflate(R.layout.no_internet_toast, null);
        ((TextView) toastView.findViewById(R.id.no_internet_toast_title)).setText(customMessage);
        t.setView(toastView);
        t.show();
    }

    /**
     * The title gains the transaction ID when one is present; OK resets the form for the next
     * top-up.
     */
    public void displaySuccessMessage(String ttStatus, final String transactionid, String paypal_paymentid) {

        String title = getResources().getString(R.string.transfer_succeeded);
        if (!transactionid.equals(""))
            title = title + "\n" + "(Transaction ID: " + transactionid + ")";

        new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title(title).titleGravity(CENTER).content(ttStatus).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                hideProgress();
                hide(R.id.proceed_to_checkout);
                loadContactsAsync();
                editContact();
            }
        }).show();
    }

    /**
     * Returns the shared instance when it is set. Otherwise it builds a new one on the application
     * context without storing it; onCreateView stores it.
     */
    public static WtaTransactionInfoDatabase getTransactionInfoDatabase(Activity activity) {
        if (sTransactionInfoDb == null) {
            return new WtaTransactionInfoDatabase(activity.getApplicationContext());
        }
        return sTransactionInfoDb;
    }

    /*******************
     * Private Methods
     *******************/

    private void inflateContactsRecyclerView() {
        // Each list gets a vertical linear layout, default item animations and divider lines; the
        // loaders attach the adapters later.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mContactListRecyclerView = mView.findViewById(R.id.contact_recycler_view);
        mContactListRecyclerView.setHasFixedSize(true);

        mContactListRecyclerView.setLayoutManager(layoutManager);
        mContactListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mContactListRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getBaseContext(), DividerItemDecoration.VERTICAL));
    }

    /**
     * Same setup for the country list, which the country loaders and watcher bind adapters to.
     */
    private void inflateCountriesRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mCountryListRecyclerView = mView.findViewById(R.id.countries_recycler_view);
        mCountryListRecyclerView.setHasFixedSize(true);

        mCountryListRecyclerView.setLayoutManager(layoutManager);
        mCountryListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mCountryListRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getBaseContext(), DividerItemDecoration.VERTICAL));
    }

    private void inflateOperatorsRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mOperatorListRecyclerView = mView.findViewById(R.id.operators_recycler_view);
        mOperatorListRecyclerView.setHasFixedSize(true);

        mOperatorListRecyclerView.setLayoutManager(layoutManager);
        mOperatorListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mOperatorListRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getBaseContext(), DividerItemDecoration.VERTICAL));
    }

    private void inflateProductListRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mProductListRecyclerView = mView.findViewById(R.id.products_recycler_view);
        mProductListRecyclerView.setHasFixedSize(true);

        mProductListRecyclerView.setLayoutManager(layoutManager);
        mProductListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mProductListRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getBaseContext(), DividerItemDecoration.VERTICAL));
    }

    /**
     * Both toggle images share one listener that branches on their tag. The keyboard Done and Next
     * actions submit the number like the pad key and hide the keyboard. Returning false lets the
     * default action handling run as well.
     */
    private void setEventListeners() {
        mDialPadImg.setOnClickListener(toggleContactView);
        mContactListImg.setOnClickListener(toggleContactView);

        final EditText editTextContactNumber = mView.findViewById(R.id.contact_number);
        editTextContactNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    handleDoneWithEnteringNumber();
                    inputMethodManager.hideSoftInputFromWindow(mContactNumber.getWindowToken(), 0);
                }
                return false;
            }
        });

        mView.findViewById(R.id.edit_contact).setOnClickListener(edit);
        mView.findViewById(R.id.edit_country).setOnClickListener(edit);
        mView.findViewById(R.id.edit_operator).setOnClickListener(edit);
        mView.findViewById(R.id.edit_product).setOnClickListener(edit);
        mView.findViewById(R.id.proceed_to_checkout).setOnClickListener(checkoutWithPaypal);
        mView.findViewById(R.id.completeTransfer).setOnClickListener(doneWithTransfer);

        // The keys of the number pad carry their character as tag; "done" submits the number
        ViewGroup numberPad = (ViewGroup) mNumberPad;
        for (int i = 0; i < numberPad.getChildCount(); i++) {
            View key = numberPad.getChildAt(i);
            key.setOnClickListener("done".equals(key.getTag()) ? doneEnteringNumber : keyPadEvents);
        }
    }

    /**
     * Accepts only numbers starting with +, 00 or 011. The typed form becomes the shown contact
     * and a stripped form is verified. Example: +33 (6) 12-34 is sent as +3361234. Empty input
     * does nothing.
     */
    public void handleDoneWithEnteringNumber() {
        String phoneNumber = mContactNumber.getText().toString();

        if (phoneNumber.length() > 0) {
            String one = phoneNumber.substring(0, Math.min(phoneNumber.length(), 1));
            String two = phoneNumber.substring(0, Math.min(phoneNumber.length(), 2));
            String three = phoneNumber.substring(0, Math.min(phoneNumber.length(), 3));
            if (three.equals("011") || one.equals("+") || two.equals("00")) {
                show(R.id.selected_contact_container);
                hide(R.id.search_contact_container);
                mContact = new Contact(phoneNumber);
                ((TextView) mView.findViewById(R.id.selected_contact)).setText(phoneNumber);
                ((TextView) mView.findViewById(R.id.selected_contact_number)).setText("");
                phoneNumber = phoneNumber.replace(")", "").replace("(", "").replace("-", "").replace(" ", "");
                loadMSISDN("phone_number_entered", phoneNumber);
            } else {
                showNotification("Information", "Please enter an international phone number (starting with '+' or \"00\")");
            }
        }

    }

    /**
     * Returns the form to contact selection, hiding every later step. A missing user country
     * resets the stored location first, and the host is asked to refresh the location each time.
     */
    public void editContact() {
        hide(R.id.selected_contact_container);
        show(R.id.search_contact_container);
        hide(R.id.selected_country_container);
        hide(R.id.countries_container);
        hide(R.id.selected_operator_container);
        hide(R.id.operators_container);
        hide(R.id.selected_product_container);
        hide(R.id.products_container);

        if (mSharedPreference.getUCtry().equals(""))
            mSharedPreference.reset_loc();

        mCallbackLoc.onTransferRetriggerLoc();
    }

    public void hide(int id) {
        mView.findViewById(id).setVisibility(View.GONE);
    }

    /**
     * Showing the contact search counts as starting over. All four edit controls are enabled
     * again, and any pending verification is marked as abandoned so its response is dropped.
     */
    public void show(int id) {
        mView.findViewById(id).setVisibility(View.VISIBLE);
        if (id == R.id.search_contact_container) {
            enableEdit(R.id.edit_contact, true);
            enableEdit(R.id.edit_country, true);
            enableEdit(R.id.edit_operator, true);
            enableEdit(R.id.edit_product, true);
            isMsisdnVerificationOngoing = false;
        }
    }

    /**
     * Chooses the payment route by substring: a method containing Credit opens the web payment
     * page, one containing PayPal opens the SDK checkout, and anything else does nothing. Both
     * routes price the product as retail plus fee, formatted to at most two decimals with a dot.
     */
    public void startPayPalPaymentWall(String paymentMethod) {
        if (paymentMethod.contains("Credit")) {
            // Registered again because the receiver unregisters itself after each result.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("WTA_PPP_PAYMENT_STATUS"));

            Float retail = Float.parseFloat(mProduct.getRetailPrice().replace(",", "."));
            Float fee = Float.parseFloat(mProduct.getServiceFee().replace(",", "."));
            Float total = retail + fee;
            DecimalFormat priceFormat = new DecimalFormat("#.##");
            // The product label is the currency, the product name and the operator name with the
            // country name removed. Example: EUR, 10 and operator Chad Net in Chad give EUR 10
            // Net.
            String product_name = mProduct.getCurrency() + " " + mProduct.getName() + " " + mOperator.getName().replace(mCountry.getName(), "").trim();
            // The #.## pattern drops trailing zeros, so a total of 10.5 is sent as 10.5 and 10.0
            // as 10. The comma swap covers locales that format with a comma.
            String retail_price = priceFormat.format(total).replace(",", ".");


            String token = "", loginType = "";
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                token = accessToken.getToken();
                loginType = "fb";
            }

            GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
            if (googleAccount != null) {
                token = googleAccount.getIdToken();
                loginType = "gg";
            }

            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Payment");
            // The page is added over the frame and kept on the back stack so the receiver can
            // close it by popping. commitAllowingStateLoss lets the commit go ahead even if the
            // activity state was already saved.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame, WtaPaymentWebViewFragment.newInstance(
                    ppp_url_from_wta,
                    retail_price,
                    mSharedPreference.getPreferredCurrency(),
                    product_name + " " + mSharedPreference.getWtaID(),
                    priceFormat.format(fee),
                    priceFormat.format(retail),
                    sDestinationPhonenumber,
                    product_name,
                    token,
                    loginType,
                    mSharedPreference.getVersionName(),
                    wta_payment_wall_tmr)).addToBackStack(null).commitAllowingStateLoss();
        } else if (paymentMethod.contains("PayPal")) {
            // The SDK path puts the wta id into the item label itself, starts the PayPal service
            // and launches PaymentActivity with request code 0; onActivityResult picks up the
            // result.
            Float retail = Float.parseFloat(mProduct.getRetailPrice().replace(",", "."));
            Float fee = Float.parseFloat(mProduct.getServiceFee().replace(",", "."));
            Float total = retail + fee;
            DecimalFormat priceFormat = new DecimalFormat("#.##");
            String product_name = mProduct.getCurrency() + " " + mProduct.getName() + " " + mOperator.getName().replace(mCountry.getName(), "").trim() + " " + mSharedPreference.getWtaID();
            String retail_price = priceFormat.format(total).replace(",", ".");
            mPayPalPayment = new PayPalPayment(new BigDecimal(retail_price), mSharedPreference.getPreferredCurrency(), product_name, PayPalPayment.PAYMENT_INTENT_SALE);
            startPaypalService();
            Intent intent = new Intent(mContext, PaymentActivity.class);
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, WtaUtils.WTAPaypalConfig(mSharedPreference.getClidMode(), mSharedPreference.getClid()));
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, mPayPalPayment);
            startActivityForResult(intent, 0);
        }

    }

    /**
     * From Android 6 on, the provider check runs only when both location permissions are held;
     * earlier versions check directly. With the GPS and network providers both off, the location
     * settings screen opens.
     */
    private void checkLocationPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (WtaUtils.checkPermissions(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Check if enabled and if not take user to the GPS settings screen
                if (!enabledGPS && !enabledWiFi) {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        } else {
            LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Check if enabled and if not take user to the GPS settings screen
            if (!enabledGPS && !enabledWiFi) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }

    }

    /**
     * Sends the paid top-up. The wait timer starts before the request: wait_sec 30 gives a 30000
     * ms countdown that ticks every second. If it ends first, the user is told the operator is
     * slow, and any later response is ignored. wpp is sent as 1 for the web payment page and 0 for
     * the SDK.
     */
    public void sendTopUp(String paypal_paymentid, boolean wpp, long wait_sec) {
        mTopupWaitCountDownTimer = new CountDownTimer(wait_sec * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                mTopupWaitCountDownExpired = true;
                new MaterialDialog.Builder(getActivity()).theme(Theme.LIGHT).title("Top-up Transaction").titleGravity(CENTER).content("The Mobile Operator is taking longer than expected to respond. Please check your login email in few minutes for confirmation. If you do not receive any email from World TopApp after a while, please contact our Customer care with the error code=0xFFF2").contentGravity(CENTER).positiveText("Ok").onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        hideProgress();
                        hide(R.id.proceed_to_checkout);
                        loadContactsAsync();
                        editContact();
                    }
                }).show();
            }
        }.start();

        WTAAPIClientInterface wtaClientInterface = WTAAPIClient.getWTAClient(mSharedPreference.getWbUrl()).create(WTAAPIClientInterface.class);

        Float retail = Float.parseFloat(mProduct.getRetailPrice().replace(",", "."));
        Float fee = Float.parseFloat(mProduct.getServiceFee().replace(",", "."));
        Float total = retail + fee;
        DecimalFormat priceFormat = new DecimalFormat("#.##");

        // A null or empty sender becomes an empty string.
        final String senderNameOrPhonenumber = TextUtils.isEmpty(sSenderNameOrPhonenumber) ? "" : sSenderNameOrPhonenumber;

        String transaction_type = "topup";
        // In mode 0 the type is simulation, except for the five listed numbers, which go as topup;
        // only dashes and spaces are stripped there. Live mode also strips parentheses. Example:
        // +33 (6) 12-34 in live mode becomes +3361234.
        if (mSharedPreference.getClidMode() == 0) {
            sDestinationPhonenumber = sDestinationPhonenumber.replace("-", "").replace(" ", "");
            transaction_type = "simulation";
            if (sDestinationPhonenumber.equals("+628123456780") || sDestinationPhonenumber.equals("+628123456781") ||
                    sDestinationPhonenumber.equals("+628123456790") || sDestinationPhonenumber.equals("+628123456798") ||
                    sDestinationPhonenumber.equals("+628123456799"))
                transaction_type = "topup";
        } else {
            sDestinationPhonenumber = sDestinationPhonenumber.replace(")", "").replace("(", "").replace("-", "").replace(" ", "");
        }

        String token = "";
        String loginType = "";
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            token = accessToken.getToken();
            loginType = "fb";
        }

        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (googleAccount != null) {
            token = googleAccount.getIdToken();
            loginType = "gg";
        }

        // The total uses the same two-decimal, dot-separated form as the payment amount.
        Call<ResponseBody> call = wtaClientInterface.startTopup(paypal_paymentid, priceFormat.format(total).replace(",", "."), mSharedPreference.getPreferredCurrency(), mSharedPreference.getDeviceID(), mCountry.getTransferToCountryId(), senderNameOrPhonenumber, sDestinationPhonenumber, mProduct.getName(), mProduct.getCurrency(), "", transaction_type, loginType, token, mSharedPreference.getULat(), mSharedPreference.getULongt(), mSharedPreference.getUCtryIso(), mSharedPreference.getUCtry(), wpp ? "1" : "0", mOperator.getId(), mSharedPreference.getWtaID());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Progress is dismissed first. An expired timer means the user already got the
                // delay message, so the response is dropped; otherwise the timer is cancelled.
                hideProgress();

                if (mTopupWaitCountDownExpired)
                    return;

                if (mTopupWaitCountDownTimer != null) {
                    mTopupWaitCountDownTimer.cancel();
                    mTopupWaitCountDownExpired = false;
                }

                // An error status has no body
                BufferedSource source = response.body() == null ? null : response.body().source();
                String responseBodyString = null;
                if (source != null) {
                    try {
                        source.request(Long.MAX_VALUE);
                        Buffer buff = source.buffer().clone();
                        responseBodyString = buff.readString(Charset.forName("UTF-8"));
                    } catch (IOException e) {

                    }
                }

                if (responseBodyString != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBodyString);
                        // All these keys are required; url and tt_status have backslashes removed
                        // before use.
                        JSONObject error = jsonResponse.getJSONObject("wta_error");
                        final String errorCode = jsonResponse.getString("error_code");
                        String pinCode = jsonResponse.getString("pin_code");
                        final String transactionid = jsonResponse.getString("transactionid");

                        final String update_countries = jsonResponse.getString("update_countries");

                        String extra_info = jsonResponse.getString("extra_info");
                        String info_dump = jsonResponse.getString("info_dump");

                        String url = jsonResponse.getString("url").replace("\\", "");

                        String tt_status = jsonResponse.getString("tt_status").replace("\\", "");

                        final int wta_error = error.getInt("wta_error");

                        // The base URL and the country refresh apply before any message is chosen.
                        if (!url.equals("")) {
                            mSharedPreference.setWbUrl(url);
                            WTAAPIClient.urlUpdated = true;
                        }

                        if (Integer.parseInt(update_countries) == 1) {
                            getCountryList();
                        }

                        // Message priority is a server notice, then a server error title, then the
                        // error code. Only a non-zero error code keeps checkout visible for a
                        // retry; the other messages reset the form.
                        if (!info_dump.equals("")) {
                            new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Emergency Notification From WTA").titleGravity(CENTER).content(info_dump).contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    hideProgress();
                                    hide(R.id.proceed_to_checkout);
                                    loadContactsAsync();
                                    editContact();
                                }
                            }).show();
                        } else {
                            final String wta_er_title = error.getString("title");
                            final String wta_er_mssg = error.getString("message");

                            if (!wta_er_title.equals("")) {
                                new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title(wta_er_title).titleGravity(CENTER).content(wta_er_mssg).contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        hideProgress();
                                        hide(R.id.proceed_to_checkout);
                                        loadContactsAsync();
                                        editContact();
                                        // Codes 40 to 46 also ask the host to log in after the
                                        // reset.
                                        if (wta_error >= 40 && wta_error <= 46)
                                            mCallback.OnAskUserToLoginTriggered();
                                    }
                                }).show();
                            } else {
                                if (Integer.parseInt(errorCode) == 0) {
                                    displaySuccessMessage(tt_status, transactionid, paypal_paymentid);
                                } else {
                                    displayErrorDialog(Integer.parseInt(errorCode), transactionid, "Top-up Failed", "Requested transaction", paypal_paymentid, tt_status);
                                    mView.findViewById(R.id.proceed_to_checkout).setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        if (responseBodyString == null)
                            responseBodyString = "responseBodyString is NULL";
                        responseBodyString += "\n\nReason: " + e.getMessage() + ", Technical Failure (json error #3)";
                        WtaUtils.sendError(getActivity(), responseBodyString);

                        new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Technical Failure (json error #3)").titleGravity(CENTER).content("There is a technical failure. Please contact World TopApp customer support team for further assistance").contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                hideProgress();
                                hide(R.id.proceed_to_checkout);
                                loadContactsAsync();
                                editContact();
                            }
                        }).show();
                    }
                } else {
                    // The payment has gone through, so a missing or unreadable answer still ends
                    // in a message
                    new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Technical Failure (json error #2)").titleGravity(CENTER).content("There is a technical failure. Please contact World TopApp customer support team for further assistance").contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            hideProgress();
                            hide(R.id.proceed_to_checkout);
                            loadContactsAsync();
                            editContact();
                        }
                    }).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Checkout stays for a retry, as after a failed top-up
                mView.findViewById(R.id.proceed_to_checkout).setVisibility(View.VISIBLE);
                hideProgress();
                showNoInternetToast(mContext.getResources().getString(R.string.no_internet_message));
                if (mTopupWaitCountDownTimer != null) {
                    mTopupWaitCountDownTimer.cancel();
                }
            }
        });
    }

    /**
     * Reads the comma-separated status. ppp_failed with pay_with_pp as the second field retries
     * with the SDK; with any other second field it resets the form. login asks for sign-in. Any
     * other first field needs a third field, and a second field of 1 sends the top-up with the
     * third field as payment id. Example: done,1,P1 calls sendTopUp with P1 and wpp true.
     */
    public void onPPPPaymentCompleted(String status) {
        String[] result = status.split(",");
        if (result[0].equals("ppp_failed")) {
            if (result[1].equals("pay_with_pp"))
                startPayPalPaymentWall("PayPal");
            else {
                hideProgress();
                hide(R.id.proceed_to_checkout);
                loadContactsAsync();
                editContact();
            }
        } else if (result[0].equals("login")) {
            new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Login is Required").titleGravity(CENTER).content("Your login has expired. Please sign-in again. Tap OK to proceed").contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    hideProgress();
                    mCallback.OnAskUserToLoginTriggered();
                }
            }).show();
        } else {
            if (Integer.parseInt(result[1].trim()) == 1) {
                showProgress("Payment is completed. Sending airtime now. Please wait (will take a few seconds) ...");
                sendTopUp(result[2].trim(), true, wta_topup_wait_tmr.intValue());
            } else {
                new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Problem with PayPal Payment").titleGravity(CENTER).content("There was a problem with the payment. Payment is not approved. Please check your PayPal account and try again.").contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        hideProgress();
                        hide(R.id.proceed_to_checkout);
                        loadContactsAsync();
                        editContact();
                    }
                }).show();
            }
        }
    }

    /**
     * Handles the SDK checkout result. An approved proof of payment sends the top-up with its
     * payment id and wpp false, and any other state shows a payment problem. Cancel does nothing,
     * so checkout stays as it was. Invalid extras show a technical error and reset the form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);

            if (confirm != null) {
                if (confirm.getProofOfPayment().getState().equals("approved")) {
                    showProgress("Payment is completed. Sending airtime now. Please wait (will take a few seconds) ...");
                    sendTopUp(confirm.getProofOfPayment().getPaymentId(), false, wta_topup_wait_tmr.intValue());
                } else {
                    new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("Problem with PayPal Payment").titleGravity(CENTER).content("There was a problem with the payment. Payment is not approved. Please check your PayPal account and try again.").contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            hideProgress();
                            hide(R.id.proceed_to_checkout);
                            loadContactsAsync();
                            editContact();
                        }
                    }).show();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title("(Technical Error)Problem with PayPal Payment").titleGravity(CENTER).content("There was a problem with the payment. Please check your PayPal account and try again. If problem persists, please contact PayPal or World TopApp customer support team").contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    hideProgress();
                    hide(R.id.proceed_to_checkout);
                    loadContactsAsync();
                    editContact();
                }
            }).show();
        }
    }

    /**
     * Builds and shows a new indeterminate dark dialog on each call. mDialog keeps only the newest
     * one, which is the one hideProgress dismisses.
     */
    private void showProgress(String title) {
        mBuilder = new MaterialDialog.Builder(mContext).theme(Theme.DARK).backgroundColor(getResources().getColor(R.color.colorPrimary)).title(title).titleColor(getResources().getColor(R.color.colorWhite)).content(R.string.please_wait).contentColor(getResources().getColor(R.color.colorWhite)).progress(true, 0);

        mDialog = mBuilder.build();
        mDialog.getTitleView().setTextSize(15);
        mDialog.show();
    }

    private void hideProgress() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Shows the country name and, when the cached list has a flag for it, loads the flag; then
     * moves the form on to the operator step.
     */
    private void setSelectedCountry() {
        ((TextView) mView.findViewById(R.id.selected_country)).setText(mCountry.getName());
        String countryFlag = getCountryFlag();
        if (!countryFlag.equals("")) {
            mCountry.setImage(countryFlag);
            Picasso.with(mContext).load(mCountry.getImage()).into((ImageView) mView.findViewById(R.id.selected_country_flag));
        }
        show(R.id.selected_country_container);
        hide(R.id.countries_container);
        show(R.id.operators_container);
    }

    /**
     * Searches the cached list for an entry whose trimmed name equals the country name exactly and
     * builds the flag address from its iso code. No match or a parse error gives an empty string.
     */
    private String getCountryFlag() {
        String countryFlag = "";
        String countryList = mSharedPreference.getCountryList();
        try {
            JSONArray jsonArray = new JSONArray(countryList);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);

                if (c != null) {
                    String name = c.getString("name");
                    String key = c.getString("iso");

                    if (mCountry.getName().equals(name.trim())) {
                        countryFlag = "https://www.countryflags.io/" + key.trim().toLowerCase() + "/flat/64.png";
                        c = null;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
        }

        return countryFlag;
    }

    /**
     * Shows the operator name without the country name, along with its logo, then moves on to the
     * product step.
     */
    private void setSelectedOperator() {
        ((TextView) mView.findViewById(R.id.selected_operator)).setText(mOperator.getName().replace(mCountry.getName(), "").replace(" ", " "));
        Picasso.with(mContext).load(mOperator.getImage()).into((ImageView) mView.findViewById(R.id.selected_operator_logo));
        show(R.id.selected_operator_container);
        hide(R.id.operators_container);
        show(R.id.products_container);
    }

    /**
     * A one-button dialog whose button only dismisses it.
     */
    private void showNotification(String title, String message) {
        new MaterialDialog.Builder(mContext).theme(Theme.LIGHT).title(title).titleGravity(CENTER).content(message).contentGravity(CENTER).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    public void loadProducts() {

    }

    /**
     * Implemented by the host. It is called for server codes 40 to 46 and for an expired login
     * reported by the payment page.
     */
    public interface AskUserToLoginListener {
        void OnAskUserToLoginTriggered();
    }

    /**
     * Implemented by the host. It is called from onCreateView when no user country is stored, and
     * on every editContact.
     */
    public interface OnTransferRetriggerLocListener {
        void onTransferRetriggerLoc();
    }
}

/*
 * Lists the countries stored as JSON in SharedPreference, lets the user narrow them with a search
 * field, and opens a country's operators. The stored list is parsed first on an AsyncTask and
 * later by the search watcher. Both refill the single mCountryList in place, and CountryAdapter
 * holds that same list, so a refill followed by notifyDataSetChanged updates the screen. Tapping a
 * row requests the country's operators with Retrofit while a progress dialog shows. A reply with
 * error code 0 replaces this fragment with WtaSupportedOperatorsFragments on the back stack.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.squareup.picasso.Picasso;
import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.models.Country;
import com.dorvoto.topapp.wta.network.WTAAPIClient;
import com.dorvoto.topapp.wta.network.WTAAPIClientInterface;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class WtaSupportedCountriesFragment extends Fragment {
    /**
     * Created once and never reassigned. loadCountries clears and refills it, and every
     * CountryAdapter reads this same instance.
     */
    private List<Country> mCountryList = new ArrayList<Country>();
    private SharedPreference mSharedPreference;
    private View mView;
    private RecyclerView mRecyclerView;
    private EditText mSearchCountry;

    private MaterialDialog.Builder mBuilder;
    /**
     * Set by showProgress and dismissed by hideProgress, so hideProgress must follow a
     * showProgress call.
     */
    private MaterialDialog mDialog;


    TextWatcher countrySearchFieldWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke reparses the whole stored list. loadCountries refills mCountryList in
            // place, so an adapter holding that same list only needs to be notified. An empty
            // query gets a new adapter, and every country matches it.
            // Text restored with the view (Back from the operators) comes before the list is
            // attached: onPostExecute applies it.
            if (mRecyclerView.getAdapter() == null) {
                return;
            }
            loadCountries(s.toString());

            if (s.toString().equals("")) {
                mRecyclerView.setAdapter(new CountryAdapter(mCountryList));
            } else {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public static WtaSupportedCountriesFragment newInstance() {
        return new WtaSupportedCountriesFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it outlives the view when the view is rebuilt on return from the
        // operators screen.
        mSharedPreference = new SharedPreference(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_supported_countries, container, false);
        // prepareFragment must run first, because onPostExecute reads the mSearchCountry and
        // mRecyclerView it assigns.
        prepareFragment();
        loadCountriesAsync();
        // Records this screen as the current page in SharedPreference.
        mSharedPreference.setPage("supported_countries_page");
        return  mView;
    }

    private void prepareFragment() {
        mSearchCountry = mView.findViewById(R.id.fsc_search_country);
        // The watcher is attached before any adapter exists and ignores changes until
        // onPostExecute sets one. So it does not touch mCountryList while the background load is
        // filling it.
        mSearchCountry.addTextChangedListener(countrySearchFieldWatcher);
        mRecyclerView = mView.findViewById(R.id.supported_countries_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The RecyclerView's own size is treated as independent of its contents, so a filter that
        // changes the row count does not re-measure the view itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getBaseContext(), DividerItemDecoration.VERTICAL));
    }

    /***
     * Loads countries async
     */
    private void loadCountriesAsync() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... arg0) {

                // Parses the whole stored list off the main thread; null means no filter.
                loadCountries(null);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The watcher ignored search text restored with the view, so that text is applied
                // here before the adapter is attached. For example, "ger" left in the field keeps
                // only names containing it.
                if (mSearchCountry.length() > 0) {
                    loadCountries(mSearchCountry.getText().toString());
                }
                // Runs on the main thread and wraps the already filled list in a new adapter.
                mRecyclerView.setAdapter(new CountryAdapter(mCountryList));
            }
        }.execute((Void[]) null);
    }

    /***
     * Loads the stored country list and populates mCountryList with the countries whose name
     * contains the searched text, or with all countries when no search text is given.
     */
    private void loadCountries(String searchedCountry) {
        // Clearing first makes each call rebuild from the whole stored JSON rather than narrow the
        // previous result.
        mCountryList.clear();
        String countryList = mSharedPreference.getCountryList();
        try {
            JSONArray countryArray = new JSONArray(countryList);
            for (int i = 0; i < countryArray.length(); i++) {
                JSONObject countryObject = countryArray.getJSONObject(i);
                if (countryObject != null) {

                    String name = countryObject.getString("name");
                    String transfertoID = countryObject.getString("transferto_code");
                    String code = countryObject.getString("iso");
                    String phoneCode = countryObject.getString("telephone_code");
                    // The flag image address is built from the iso code after trimming and
                    // lowercasing, so " DE" becomes "de".
                    String url = "https://www.countryflags.io/" + code.trim().toLowerCase() + "/flat/64.png";

                    // Case-insensitive substring match: "an" keeps both "Japan" and "Andorra". A
                    // null or empty query keeps every country.
                    if (searchedCountry == null || searchedCountry.isEmpty() || name.toLowerCase().contains(searchedCountry.toLowerCase())) {
                        // The constructor takes name, transfer code, phone code, image URL and iso
                        // code, in that order.
                        mCountryList.add(new Country(name, transfertoID, phoneCode, url, code));
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed country data keeps the countries parsed so far
        }
    }

    /***
     * List out operators in the selected countries
     *
     * @param countryName Operator's country name
     * @param countryId Operator's country id at TransferTo
     */
    private void loadOperatorsAsync(final String countryName, String countryId) {
        // The dialog stays up until one of the two callbacks runs.
        showProgress("Getting Active Operators in " + countryName + ". Please wait ...");
        // Create Retrofit
        Retrofit client = WTAAPIClient.getWTAClient(mSharedPreference.getWbUrl());
        // Create Service
        WTAAPIClientInterface service = client.create(WTAAPIClientInterface.class);

        Call<ResponseBody> call = service.getOperatorList(countryId);
        // Runs asynchronously. Retrofit on Android delivers both callbacks on the main thread, so
        // they can update views and dialogs.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed before the isAdded check, so it does not stay up after
                // the user has left.
                hideProgress();
                // Left before the reply came: there is no activity to show it on
                if (!isAdded()) {
                    return;
                }

                // OkHttp convert ResponseBody to String
                ResponseBody body = response.body();
                // A missing body leaves source and responseString null, which leads to the "try
                // again later" notice.
                BufferedSource source = body != null ? body.source() : null;

                // Assuming the response from the server is json parseable
                String responseString = null;
                // Copy response object
                if (source != null) {
                    try {
                        // Reads until the whole body is in the buffer. Cloning it then reads a
                        // copy, so the buffer itself is not consumed.
                        source.request(Long.MAX_VALUE); // Buffer the entire body
                        Buffer buffer = source.buffer();
                        responseString = buffer.clone().readString(Charset.forName("UTF-8"));
                    } catch (IOException e) {
                        responseString = null;
                    }
                }

                // Process response
                if (responseString != null) {
                    try {
                        // error_code is read as a string and parsed. For {"error_code":"0", ...}
                        // the operators screen opens; any other number shows the "No operator
                        // information" notice.
                        if(Integer.parseInt(new JSONObject(responseString).getString("error_code")) == 0){
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Operators in " + countryName);
                            // Replaces the content of R.id.frame and adds the change to the back
                            // stack, so Back returns here. The raw reply is passed whole for the
                            // next fragment to parse. commitAllowingStateLoss lets the commit go
                            // through even after the activity's state was saved.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.frame, WtaSupportedOperatorsFragments.newInstance(responseString))
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }else{
                            showNotification("Information", "No operator information");
                        }

                        hideProgress();

                    } catch (JSONException e) {
                        // Reached when the reply is not a JSON object or has no error_code.
                        showNotification("Information", "No operator information. Please try again later");
                    }
                } else {
                    showNotification("Information", "No operator information. Please try again later");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgress();
                if (!isAdded()) {
                    return;
                }
                showNotification("Information", "No operator information. Please try again later");
            }
        });
    }

    /***
     * Show progress dialogue
     */
    private void showProgress(String title) {
        // progress(true, 0) makes the spinner indeterminate, with no percentage shown.
        mBuilder = new MaterialDialog.Builder(getActivity())
                .theme(Theme.DARK)
                .backgroundColor(getResources().getColor(R.color.colorPrimary))
                .title(title)
                .titleColor(getResources().getColor(R.color.colorWhite))
                .content(R.string.please_wait)
                .contentColor(getResources().getColor(R.color.colorWhite))
                .progress(true, 0);
        mDialog = mBuilder.build();
        // The title size can only be set on the built dialog's title view, so this must come after
        // build().
        mDialog.getTitleView().setTextSize(15);
        mDialog.show();
    }

    /***
     * Hide progress dialogue
     */
    private void hideProgress() {
        mDialog.dismiss();
    }

    /***
     * Show notification dialogue
     *
     * @param header header to show in dialogue
     * @param message message to describe the status
     */
    private void showNotification(String header, String message) {
        // Information dialog whose single OK button only dismisses it.
        new MaterialDialog.Builder(getActivity())
                .theme(Theme.LIGHT)
                .title(header)
                .titleGravity(GravityEnum.CENTER)
                .content(message)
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

    /**
     * Keeps a reference to the list it is given, not a copy. So in-place refills plus
     * notifyDataSetChanged show new results without a new adapter.
     */
    private class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.ViewHolder> {
        private List<Country> mCountryList;
        private Context mContext;


        public CountryAdapter(List<Country> countryList) {
            this.mCountryList = countryList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.partial_country_row, parent, false);

            // Application context for Picasso, refreshed each time a holder is created and used in
            // onBindViewHolder.
            mContext = getActivity().getApplicationContext();
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The position is captured at bind time. Filtering calls notifyDataSetChanged, which
            // rebinds the visible rows, so the click's position matches the current list.
            final Country country = mCountryList.get(position);
            holder.name.setText(country.getName());
            Picasso.with(mContext)
                    .load(country.getImage())
                    .into(holder.image);
            holder.itemView.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    handleLoadingOfOperators(v, holder, position);
                }
            });
        }

        private void handleLoadingOfOperators(View view, ViewHolder holder, int position){
            // Reads the row from the adapter's list when clicked. The name goes to the dialog and
            // action bar title, and the transfer id goes to the request.
            loadOperatorsAsync(mCountryList.get(position).getName(), mCountryList.get(position).getTransferToCountryId());
        }

        @Override
        public int getItemCount() {
            // Follows the shared list, so the count changes after each loadCountries call.
            return mCountryList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView image;

            public ViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.country_name);
                image = view.findViewById(R.id.country_image);
            }



        }
    }
}

/*
 * Shows one country's operators in a grid with a search box. The raw server reply arrives as a
 * fragment argument. onCreateView parses its "operator_list" array into Operator objects, each
 * with a logo address built from its operator id, and hands them to WtaSupportedOperatorAdaptor.
 * Each change of the search text is passed to that adapter's Filter.
 */
package com.dorvoto.topapp.wta.fragments_new;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.adapters.WtaSupportedOperatorAdaptor;
import com.dorvoto.topapp.wta.models.Operator;
import com.dorvoto.topapp.wta.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WtaSupportedOperatorsFragments extends Fragment {
    private static final String ARG_OPERATOR_LIST = "Supported_Operators";
    protected View mView;
    protected GridView mGridView;
    protected SearchView mSearchView;
    protected WtaSupportedOperatorAdaptor mSupportedOperatorAdaptor;
    protected SharedPreference mSharedPreference;
    protected String mOperatorList;

    public WtaSupportedOperatorsFragments() {
        // Required empty public constructor
    }

    /**
     * The reply travels in the arguments Bundle, so it is kept when the fragment is recreated;
     * onCreate reads it back.
     */
    public static WtaSupportedOperatorsFragments newInstance(String operatorList) {
        WtaSupportedOperatorsFragments fragment = new WtaSupportedOperatorsFragments();
        Bundle args = new Bundle();
        args.putString(ARG_OPERATOR_LIST, operatorList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when no arguments were set.
            mOperatorList = getArguments().getString(ARG_OPERATOR_LIST);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSharedPreference = new SharedPreference(getActivity());
        mSharedPreference.setPage("supported_operators_page");
        mView = inflater.inflate(R.layout.fragment_supported_operators, container, false);
        mGridView = mView.findViewById(R.id.supported_operators_gridview);
        mSearchView = mView.findViewById(R.id.supported_operators_searchview);

        mSearchView.setFocusable(true);
        mSearchView.requestFocusFromTouch();
        // Opens the SearchView already expanded with its text field focused, so typing can start
        // without tapping the icon.
        mSearchView.onActionViewExpanded();

        // Looks up the platform's id for the SearchView's inner text field by name. getIdentifier
        // returns 0 when no such id exists.
        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);

        // Changing the color of text and hint, and the text size
        TextView textView = mSearchView.findViewById(id);
        textView.setTextColor(Color.WHITE);
        textView.setHintTextColor(Color.WHITE);
        int textSize = 15;
        textView.setTextSize(textSize);

        List<Operator> operatorList = new ArrayList<Operator>();
        try {
            // Expects an object holding an "operator_list" array whose entries each have
            // "operator" and "operatorid" strings.
            JSONArray operatorListJsonArray = new JSONObject(mOperatorList).getJSONArray("operator_list");

            for (int i = 0; i < operatorListJsonArray.length(); i++) {
                JSONObject operatorJsonObject = operatorListJsonArray.getJSONObject(i);
                String name = operatorJsonObject.getString("operator");
                String operatorId = operatorJsonObject.getString("operatorid");
                // The operator id fills the %s, so id 123 gives a file named logo-123-1.png.
                String logoPath = String.format("https://airtime.transferto.com/logo_operator/logo-%s-1.png", operatorId);
                operatorList.add(new Operator(name, operatorId, logoPath));
            }
        } catch (JSONException e) {
            // Malformed operator data keeps the operators parsed so far
        }

        mSupportedOperatorAdaptor = new WtaSupportedOperatorAdaptor(operatorList, getActivity());
        mGridView.setAdapter(mSupportedOperatorAdaptor);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Filters on every keystroke. Returning false from both methods keeps the
                // SearchView's default handling, and submit adds nothing beyond it.
                mSupportedOperatorAdaptor.getFilter().filter(text);
                return false;
            }
        });
        return mView;
    }
}

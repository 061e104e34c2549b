/*
 * Robolectric tests of the supported-countries screen opened from the menu. They cover the country
 * list built from stored preferences, its search filter, the operators screen that a tap opens
 * with its own search, and the messages shown when no operators come back. Country names are read
 * from the RecyclerView's laid-out child rows and operator names from the GridView's adapter. The
 * tests idle the main looper until the expected rows appear.
 */
package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.dorvoto.topapp.wta.fragments_new.WtaSupportedCountriesFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaSupportedOperatorsFragments;
import com.dorvoto.topapp.wta.fragments_new.WtaTopAppFragment;
import com.dorvoto.topapp.wta.models.Operator;
import com.dorvoto.topapp.wta.network.WTAAPIClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SupportedCountriesTest extends AppTestBase {

    /**
     * Opens the screen from the menu and waits until exactly the expected number of rows is laid
     * out, since rows appear only after layout passes.
     */
    private RecyclerView openCountries(int expected) {
        menu(R.id.menu_supported_countries);
        assertTrue(screen() instanceof WtaSupportedCountriesFragment);
        RecyclerView list = view(R.id.supported_countries_recycler_view);
        idleUntil(() -> list.getChildCount() == expected);
        return list;
    }

    /**
     * Reads only the rows currently laid out as child views, which covers every country while the
     * list holds the five short entries used here.
     */
    private static List<String> countries(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.country_name)).getText().toString());
        }
        return names;
    }

    /**
     * Reads from the adapter rather than the child views, so the result includes operators that
     * are not on screen.
     */
    private static List<String> operators(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Operator) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Typing "PHIL" leaves only the Philippines, so the filter ignores case. A tap opens that
     * country's operators under the title "Operators in Philippines", and the query "smart" keeps
     * one of the two operators. Back restores the country screen with the search text and the
     * filtered list still applied.
     */
    @Test
    public void countriesFilterAndATapListsTheCountrysOperators() {
        startRegistered();
        RecyclerView list = openCountries(5);
        assertEquals(Arrays.asList("Indonesia", "Philippines", "United Kingdom", "United States", "Jamaica"), countries(list));
        type(R.id.fsc_search_country, "PHIL");
        idleUntil(() -> countries(list).equals(Arrays.asList("Philippines")));
        list.getChildAt(0).performClick();
        idleUntil(() -> screen() instanceof WtaSupportedOperatorsFragments);
        assertEquals("Operators in Philippines", mActivity.getSupportActionBar().getTitle());
        GridView grid = view(R.id.supported_operators_gridview);
        assertEquals(Arrays.asList("Globe Philippines", "Smart Philippines"), operators(grid));
        ((SearchView) view(R.id.supported_operators_searchview)).setQuery("smart", false);
        idleUntil(() -> operators(grid).equals(Arrays.asList("Smart Philippines")));
        mActivity.onBackPressed();
        idle();
        assertEquals("PHIL", text(R.id.fsc_search_country));
        RecyclerView back = view(R.id.supported_countries_recycler_view);
        idleUntil(() -> back.getChildCount() > 0);
        assertEquals(Arrays.asList("Philippines"), countries(back));
    }

    @Test
    public void unknownCountryOrNoAnswerSaysNoOperatorInformation() {
        startRegistered();
        // A single country with transferto code 9999 is put into preferences. Its first tap must
        // end in "No operator information".
        mPrefs.setCountryList("[{\"name\":\"Atlantis\",\"transferto_code\":\"9999\",\"iso\":\"AQ\",\"telephone_code\":\"999\"}]");
        RecyclerView list = openCountries(1);
        list.getChildAt(0).performClick();
        idleUntil(() -> dialogTitle().equals("Information"));
        assertEquals("No operator information", content());
        press(DialogAction.POSITIVE);
        // A local port with no server makes the operator request fail, which must give the longer
        // "Please try again later" message and leave the countries screen in place.
        mPrefs.setWbUrl("http://127.0.0.1:1/");
        WTAAPIClient.urlUpdated = true;
        list.getChildAt(0).performClick();
        idleUntil(() -> dialogTitle().equals("Information"));
        assertEquals("No operator information. Please try again later", content());
        assertTrue(screen() instanceof WtaSupportedCountriesFragment);
    }

    /**
     * Back is pressed right after the tap, before the operators answer. Once requests finish, the
     * late answer must not pull the user off the home screen.
     */
    @Test
    public void backBeforeTheOperatorsAnswerStaysOnTheScreenLeftTo() {
        startRegistered();
        RecyclerView list = openCountries(5);
        list.getChildAt(0).performClick();
        mActivity.onBackPressed();
        awaitRequests();
        assertTrue(screen() instanceof WtaTopAppFragment);
    }
}

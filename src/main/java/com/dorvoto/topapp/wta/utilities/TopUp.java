/*
 * Turns a phone number into the top-up string for the style, prefix and suffix last saved by
 * TopUpStyle.saveTopUpStyle.
 */
package com.dorvoto.topapp.wta.utilities;

import android.content.Context;
import android.net.Uri;

public class TopUp {

    private SharedPreference sharedPreference;
    public TopUp(Context context) {
        sharedPreference = new SharedPreference(context);
    }

    /**
     * Only the prefix and suffix are URI-encoded, never the number. For "ussd" with prefix
     * "*123*", suffix "#" and number "555", the result is "*123*555%23", and an unknown or empty
     * style returns the number unchanged.
     */
    public  String load(String number){

        String topupvar = number;

        String prefix = sharedPreference.preference.getString("prefix", "");
        String suffix = sharedPreference.preference.getString("suffix", "");
        String topUpStyle = sharedPreference.preference.getString("topUpStyle", "");

        switch (topUpStyle) {
            case "sms":
                topupvar = Uri.encode(prefix) + " " + number;
                break;
            case "ussd":
                topupvar = Uri.encode(prefix)  + number + Uri.encode(suffix);
                break;
            case "call":
                // the number is used as is
                break;
        }

        return topupvar;
    }

}

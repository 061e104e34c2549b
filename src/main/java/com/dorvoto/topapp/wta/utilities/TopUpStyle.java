/*
 * Holds a top-up style with its prefix and suffix, and saves all three to the shared preference
 * keys that TopUp.load reads back.
 */
package com.dorvoto.topapp.wta.utilities;

import android.content.Context;
import android.util.Log;

public class TopUpStyle {

    private String topUpStyle;
    private String prefix;
    private  String suffix;

    public TopUpStyle(String topUpStyle, String prefix, String suffix){
        this.topUpStyle = topUpStyle;
        this.prefix = prefix;
        this.suffix = suffix;
    }
    public void setTopUpStyle(String topUpStyle) {
        this.topUpStyle = topUpStyle;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix){
        this.suffix = suffix;
    }

    public String getTopUpStyle(){
        return  topUpStyle;
    }

    public String getPrefix(){
        return  prefix;
    }

    public String getSuffix(){
        return  suffix;

    }

    /**
     * Writes the three keys in one commit through a new SharedPreference; a null field removes its
     * key, so TopUp then sees the empty-string default.
     */
    public void saveTopUpStyle(Context context){

        SharedPreference sp = new SharedPreference(context);
        sp.editor.putString("topUpStyle", topUpStyle);
        sp.editor.putString("prefix", prefix);
        sp.editor.putString("suffix", suffix);
        sp.editor.commit();
        Log.d("SP", "saved preference ");
        Log.d("SP", " topup style " + topUpStyle);

    }
}

package com.dorvoto.topapp.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.DialogAction;
import com.dorvoto.topapp.wta.fragments_new.WtaPinSnapFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaSplashScreenFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTopAppFragment;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;

import org.junit.Test;

public class StartAndHomeTest extends AppTestBase {

    @Test
    public void firstStartRegistersTheDeviceAndShowsHome() {
        start();
        assertTrue(screen() instanceof WtaSplashScreenFragment);
        startRegistered();
        assertTrue(screen() instanceof WtaTopAppFragment);
        assertTrue(mPrefs.isNewVersionInitialized());
        assertEquals("EUR,USD,GBP", mPrefs.getSupportedCurrencies());
        assertEquals("CreditCard,PayPal", mPrefs.getSupportedPayments());
        assertTrue(mPrefs.getCountryList().startsWith("[{\"name\":\"Indonesia\""));
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        startRegistered();
        click(R.id.send_mobile_money);
        waitForDialog("Send Mobile Money");
        assertEquals("Coming Soon!!", dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        click(R.id.scan_pin);
        assertTrue(screen() instanceof WtaPinSnapFragment);
        mActivity.onBackPressed();
        idle();
        click(R.id.topup_mobile_airtime);
        assertTrue(screen() instanceof WtaTransferFragment);
        assertEquals("Send Airtime", mActivity.getSupportActionBar().getTitle());
    }
}

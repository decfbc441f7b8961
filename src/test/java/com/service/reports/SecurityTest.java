package com.service.reports;

import static com.service.reports.AttendanceTest.clickOk;
import static com.service.reports.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.service.common.preferences.MainPreferencesBase;
import com.service.common.security.AuthenticationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The PIN: set in the security settings, asked for at the gate in front of the screens. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    static Button key(View v, String digit) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(digit))
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = key(((ViewGroup) v).getChildAt(i), digit);
                if (b != null) return b;
            }
        return null;
    }

    /** Types the PIN on the PIN screen's keypad; a refused PIN shows its notice until the pause is over. */
    static void type(Activity pin, String digits) {
        for (char c : digits.toCharArray())
            key(pin.getWindow().getDecorView(), String.valueOf(c)).performClick();
        settle();
    }

    /** Starts the PIN screen the activity started, types the PINs and hands its result back. */
    static AuthenticationActivity answer(Activity host, String... pins) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(AuthenticationActivity.class.getName(), started.intent.getComponent().getClassName());
        AuthenticationActivity pin = Robolectric.buildActivity(AuthenticationActivity.class, started.intent).setup().get();
        for (String p : pins)
            type(pin, p);
        if (pin.isFinishing())
            shadowOf(host).receiveResult(started.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        ShadowLooper.idleMainLooper();
        return pin;
    }

    /** Lets the seconds pass since the PIN was last entered (the gate reads the wall clock). */
    static void later(int seconds) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication());
        prefs.edit().putLong("validateLastTime", prefs.getLong("validateLastTime", 0) - seconds).commit();
    }

    /** The security settings with the PIN set from them. */
    static MainPreferencesBase withPin(Activity main, String pin) {
        MainPreferencesBase security = open(openSettings(main), "PREFS_SECURITY");
        click(security, "prefSecurityPin");
        assertTrue(answer(security, pin, pin).isFinishing());
        return security;
    }

    /** A PIN is set after its confirmation; removing it asks for it and refuses a wrong one. */
    @Test
    public void setAndRemovePin() throws Exception {
        Activity main = StartTest.startLauncher();
        MainPreferencesBase security = withPin(main, "1234");
        assertTrue(checked(security, "prefSecurityPin"));
        assertTrue(keys(security.mPreference.getPreferenceScreen()).contains("prefDataResetPin"));
        assertEquals(1, count("security"));

        click(security, "prefSecurityPin");
        AuthenticationActivity remove = answer(security, "9999");
        assertFalse(remove.isFinishing());
        type(remove, "1234");
        assertTrue(remove.isFinishing());
        shadowOf(security).receiveResult(remove.getIntent(), shadowOf(remove).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        assertFalse(checked(security, "prefSecurityPin"));
        assertFalse(AuthenticationActivity.hasPin(main));
        assertEquals(0, count("security"));
    }

    /** A confirmation that differs is refused and the PIN is asked for anew. */
    @Test
    public void differentConfirmationIsRefused() throws Exception {
        MainPreferencesBase security = open(openSettings(StartTest.startLauncher()), "PREFS_SECURITY");
        click(security, "prefSecurityPin");
        AuthenticationActivity pin = answer(security, "1234", "4321");
        assertFalse(pin.isFinishing());
        assertFalse(AuthenticationActivity.hasPin(pin));
        type(pin, "5555");
        type(pin, "5555");
        assertTrue(pin.isFinishing());
    }

    /** On a phone with a fingerprint, enabling it asks for the PIN; at the gate a recognised finger opens. */
    @Test
    public void fingerprint() throws Exception {
        ShadowFingerprintManager finger = org.robolectric.shadow.api.Shadow.extract(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        Activity main = StartTest.startLauncher();
        MainPreferencesBase security = withPin(main, "1357");
        click(security, "prefSecurityFingerprint");
        assertFalse(checked(security, "prefSecurityFingerprint"));
        answer(security, "1357");
        assertTrue(checked(security, "prefSecurityFingerprint"));

        later(31);
        Activity again = StartTest.startLauncher();
        AuthenticationActivity pin = answer(again);
        assertEquals(View.VISIBLE, pin.findViewById(R.id.ImgFingerprint).getVisibility());
        finger.authenticationSucceeds();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    /** The gate asks for the PIN, refuses a wrong one, lets the right one in; it asks again only after the timeout. */
    @Test
    public void gateAndTimeout() throws Exception {
        Activity main = StartTest.startLauncher();
        MainPreferencesBase security = withPin(main, "8642");
        click(security, "prefSecurityTimeout");
        choose(1);
        assertEquals("15 sec.", pref(security, "prefSecurityTimeout").getSummary().toString());
        assertEquals("1 sec.", ((android.preference.ListPreference) pref(security, "prefSecurityTimeout")).getEntries()[0].toString());

        org.robolectric.android.controller.ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        AuthenticationActivity gate = answer(again.get(), "0000");
        assertFalse(gate.isFinishing());
        gate.onBackPressed();
        assertTrue(shadowOf(gate).getNextStartedActivityForResult().intent.hasCategory(Intent.CATEGORY_HOME));
        type(gate, "8642");
        assertTrue(gate.isFinishing());

        again.pause().stop();
        later(10);
        again.restart().resume();
        assertNull(shadowOf(again.get()).getNextStartedActivityForResult());
        again.pause().stop();
        later(20);
        again.restart().resume();
        assertEquals(7667, shadowOf(again.get()).getNextStartedActivityForResult().requestCode);
    }

    /** The data-reset PIN entered at the gate wipes the data and starts the screen afresh. */
    @Test
    public void dataResetPin() throws Exception {
        Activity main = StartTest.startLauncher();
        addReport(main, 2);
        MainPreferencesBase security = withPin(main, "1111");
        click(security, "prefDataResetPin");
        clickOk();
        answer(security, "0000", "0000");
        assertTrue(checked(security, "prefDataResetPin"));

        Activity again = StartTest.startLauncher();
        AuthenticationActivity gate = answer(again, "0000");
        assertTrue(gate.isFinishing());
        assertEquals(0, count("service"));
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthenticationActivity.hasPin(again));
    }
}

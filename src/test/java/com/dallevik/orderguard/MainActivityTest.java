/*
 * Drives MainActivity under Robolectric the way a user would. Each test builds the activity with
 * start(), types on the lock's cover with press(), picks options with menu(), and runs the main
 * looper's delayed work with idle(). The checks read the cover, the "og_lock" preferences, the
 * latest toast, the alert dialog and the biometric prompt. Preferences stay in place across
 * start() calls within a test, so a stored PIN and the wrong-PIN count carry over into the next
 * activity.
 */
package com.dallevik.orderguard;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the app lock, driven through MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * start() replaces this controller, so cover(), menu() and the lifecycle calls always act on
     * the newest activity.
     */
    private ActivityController<MainActivity> ctl;

    @Test public void firstStartAsksToSetAPin() {
        start();
        assertTrue(shows("Set an app PIN"));
        assertFalse(shows("Forgot PIN?"));
    }

    /**
     * A confirmation that doesn't match goes back to the first step, so the PIN must then be typed
     * twice more.
     */
    @Test public void aPinIsSetByTypingItTwiceAndOnlyASaltedHashIsStored() {
        start();
        press("1234"); assertTrue(shows("Confirm PIN"));
        press("1235");
        assertTrue(shows("The two PINs didn't match — try again."));
        assertTrue(shows("Set an app PIN"));
        press("1234"); press("1234");
        assertFalse(cover().isShown());
        assertEquals("🔒 App lock is on.", ShadowToast.getTextOfLatestToast());
        // The stored hash has a fixed length, and the whole preference map, turned to text, must
        // not contain the typed digits.
        assertEquals(44, lockPrefs().getString("hash", "").length());
        assertFalse(lockPrefs().getAll().toString().contains("1234"));
    }

    @Test public void theStoredPinIsAskedForAtStartAndOnReturn() {
        setPin("1234");
        start();
        assertTrue(shows("Enter your app PIN"));
        assertFalse(shows("👆"));
        // Two nines followed by ⌫ leave a single digit, so one of the four dots is filled.
        press("99⌫"); assertTrue(shows("●○○○"));
        // The leftover nine plus three more make the wrong PIN 9999; after this first miss four
        // tries are left, so five in all.
        press("999"); assertTrue(shows("Wrong PIN — 4 tries left"));
        press("1234"); assertFalse(cover().isShown());
        // A pause, stop and resume stands for leaving the app and coming back, which asks for the
        // PIN again.
        ctl.pause().stop().resume();
        assertTrue(shows("Enter your app PIN"));
        // the right PIN set the count of wrong ones back to zero
        press("0000"); assertTrue(shows("Wrong PIN — 4 tries left"));
        press("1234"); assertFalse(cover().isShown());
    }

    @Test public void pausingCoversTheAppButAConfigurationChangeDoesNot() {
        setPin("1234");
        // A pause alone shows the cover, and a resume without a stop removes it without asking for
        // the PIN.
        ctl.pause(); assertTrue(cover().isShown());
        ctl.resume(); assertFalse(cover().isShown());
        View old = cover();
        // recreate() is a configuration change, and the old activity's cover is expected to end up
        // GONE.
        ctl.recreate();
        assertEquals(View.GONE, old.getVisibility());
    }

    @Test @Config(instrumentedPackages = "com.dallevik.orderguard")
    public void fiveMinutesWithoutATouchLock() {
        setPin("1234");
        // 240 s, then a touch, then 100 s: only 100 s have passed since the touch, so the app
        // stays open.
        idle(240_000);
        ctl.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(100_000);
        assertFalse(cover().isShown());
        // 300 s more make 400 s since the touch, past the five-minute limit, so the PIN is asked
        // for.
        idle(300_000);
        assertTrue(shows("Enter your app PIN"));
        // a destroyed activity's lock stops checking
        ctl.pause().stop().destroy();
        idle(20_000);
        // A zero next-task time means nothing is left on the main looper after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test public void fiveWrongPinsInARowClearThePinAndReload() {
        setPin("1234");
        start();
        for (int i = 0; i < 4; i++) press("0000");
        assertTrue(shows("Wrong PIN — 1 tries left"));
        // A new activity still shows one try left, and its first miss uses it up.
        start();   // the count survives a restart
        press("0000");
        assertEquals("Too many wrong PINs — please log in again.", ShadowToast.getTextOfLatestToast());
        assertNull(lockPrefs().getString("hash", null));
        assertTrue(shows("Set an app PIN"));
    }

    @Test public void forgotPinLogsOutOnlyWhenConfirmedAndReloadsToANewPin() {
        setPin("1234");
        start();
        find(cover(), "Forgot PIN?").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        // idle(0) runs the posted work that follows the dialog's button.
        idle(0);
        assertNotNull(lockPrefs().getString("hash", null));
        assertTrue(shows("Enter your app PIN"));
        find(cover(), "Forgot PIN?").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(lockPrefs().getString("hash", null));
        assertTrue(shows("Set an app PIN"));
    }

    @Test public void changingThePinAsksForTheCurrentOneFirst() {
        setPin("1234");
        menu("Change PIN");
        assertTrue(shows("Enter your current PIN"));
        // A wrong current PIN counts against the tries, the same as when unlocking.
        press("0000"); assertTrue(shows("Wrong PIN — 4 tries left"));
        press("1234"); assertTrue(shows("Set an app PIN"));
        press("5678"); press("5678");
        assertFalse(cover().isShown());
        ctl.pause().stop().resume();
        press("1234"); assertTrue(shows("Wrong PIN — 4 tries left"));
        press("5678"); assertFalse(cover().isShown());
    }

    @Test public void turningTheLockOffWipesThePinButTheMenuIsShutWhileLocked() {
        setPin("1234");
        ctl.pause().stop().resume();
        // While the cover is up, onOptionsItemSelected returns at once, so the hash survives.
        menu("Turn off app lock");
        assertNotNull(lockPrefs().getString("hash", null));
        press("1234");
        menu("Turn off app lock");
        assertNull(lockPrefs().getString("hash", null));
        // With the hash gone, coming back shows no cover.
        ctl.pause().stop().resume();
        assertFalse(cover().isShown());
    }

    @Test public void anEnrolledFingerprintOpensTheSystemPromptAndUnlocks() {
        setPin("1234");
        ShadowFingerprintManager fm = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Fake fingerprint hardware with a finger enrolled, so the lock offers the system prompt.
        fm.setIsHardwareDetected(true); fm.setHasEnrolledFingerprints(true);
        start();
        idle(250);
        assertTrue(shows("Use your fingerprint or enter your PIN"));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // A cancelled prompt closes and leaves the PIN pad ready; the 👆 key opens a new prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "x");
        idle(0);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(shows("Use your fingerprint or enter your PIN"));
        press("👆");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(0);
        assertFalse(cover().isShown());
    }

    @Test public void theMenuSwitchesThePromptsToBangla() {
        setPin("1234");
        // The menu item flips "lang" in "og_app" between "en" and "bn"; the prompts use it after
        // the next return.
        menu("বাংলা / English");
        ctl.pause().stop().resume();
        assertTrue(shows("অ্যাপ পিন লিখুন"));
        assertTrue(shows("পিন ভুলে গেছেন?"));
    }

    // ---------------- helpers ----------------

    private void start() { ctl = Robolectric.buildActivity(MainActivity.class).setup(); idle(0); }

    /**
     * Starts fresh and types the PIN twice, which stores it and leaves the cover hidden.
     */
    private void setPin(String pin) { start(); press(pin); press(pin); }

    /**
     * Moves the looper's clock forward and runs every task that falls due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static SharedPreferences lockPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("og_lock", Context.MODE_PRIVATE);
    }

    /** The lock's cover: the view laid over the activity's own content. */
    private View cover() {
        ViewGroup content = ctl.get().findViewById(android.R.id.content);
        // The last child of the content frame is taken as the cover, since it lies over the
        // activity's own TextView.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Hidden views with the same text don't count.
     */
    private boolean shows(String text) { View v = find(cover(), text); return v != null && v.isShown(); }

    /** Presses the cover's keys, then lets a full PIN go through. */
    private void press(String keys) {
        // Goes by code points, so 👆, a surrogate pair, is one key, and each character is found on
        // the cover and clicked.
        keys.codePoints().forEach(c -> find(cover(), new String(Character.toChars(c))).performClick());
        idle(200);
    }

    private void menu(String title) {
        // A new menu each time, filled by the activity's own onCreateOptionsMenu; every item whose
        // title matches is selected.
        RoboMenu m = new RoboMenu(ctl.get());
        ctl.get().onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++)
            if (title.contentEquals(m.getItem(i).getTitle())) ctl.get().onOptionsItemSelected(m.getItem(i));
        idle(0);
    }

    private static View find(View v, String text) {
        // contentEquals compares the CharSequence from getText by its characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (!(v instanceof ViewGroup)) return null;
        // Depth-first, in child order; the first match wins.
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}

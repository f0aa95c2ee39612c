/*
 * Gates an activity behind a 4-digit PIN, drawn on a full-screen view laid over the activity's
 * content, with fingerprint as an optional second way in. The host activity passes its lifecycle
 * calls (onCreateShow, onPause, onStop, onResume) and user touches in here. These set the shared
 * `locked` flag and `mode`, and `render` redraws one lazily built cover for each prompt. Keypad
 * digits collect in `typed`, and `entered` sends a full PIN on according to `mode`, which moves
 * between setup, confirm, change and unlock. The PIN is stored as a salted PBKDF2 hash with a
 * persisted failure counter, and too many failures or "Forgot PIN" clear it and call the host's
 * logout.
 */
package com.dallevik.orderguard;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.concurrent.Executor;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * AppLock — a small PIN + fingerprint gate drawn as a native overlay over the activity.
 *
 *  • The PIN is set through a setup prompt and can be changed with the current PIN.
 *  • Biometric (fingerprint) is used when the phone has an enrolled fingerprint,
 *    with the PIN always available as a fallback.
 *  • Auto-locks after a period of inactivity and whenever the app is backgrounded;
 *    re-locks on return. "Forgot PIN" and too many wrong PINs sign the user out.
 */
class AppLock {

    // ---------------- configuration ----------------
    static final long IDLE_MS = 5L * 60L * 1000L;            // re-lock after 5 minutes of inactivity
    /**
     * Counted in the "fails" preference, so the count survives restarts; it is reset on unlock, on
     * saving a new PIN and on clearing the PIN.
     */
    private static final int MAX_FAILS = 5;                  // wrong PINs before forced logout
    private static final int PIN_LEN = 4;

    /**
     * NONE means no prompt is showing; SETUP1 and SETUP2 are the first entry and the confirmation
     * of a new PIN; CHANGE_OLD checks the current PIN and then moves to SETUP1.
     */
    private enum Mode { NONE, UNLOCK, SETUP1, SETUP2, CHANGE_OLD }

    private final Activity act;
    private final Host host;
    private final SharedPreferences prefs;
    /**
     * Idle checks, the delayed PIN submit, auto-fingerprint and the biometric callbacks are all
     * posted here, so they run on the main thread like the view listeners.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Set when backgrounded or idle, and cleared only by unlocked() or clearPin(); isLocked() also
     * counts any open prompt as locked.
     */
    private boolean locked;
    private Mode mode = Mode.NONE;
    /**
     * Digits of the entry in progress; digit() keeps it at PIN_LEN or shorter.
     */
    private final StringBuilder typed = new StringBuilder();
    /**
     * Holds the SETUP1 entry until SETUP2 compares the repeat against it.
     */
    private String firstPin = "";
    private long lastTouch = System.currentTimeMillis();

    // overlay
    private FrameLayout cover;
    private TextView title, sub, dots, err;
    private Button bioBtn;
    /**
     * Stops a second fingerprint request from starting, and makes onPause skip covering while the
     * system fingerprint dialog pauses the activity.
     */
    private boolean bioActive;
    private CancellationSignal bioCancel;

    /**
     * Reposts itself every 20 s until the activity is destroyed, so the idle lock can land up to
     * about 20 s after IDLE_MS. For example, with a last touch at 0, the check at 300 s fails the
     * strict '>' test and the lock comes at 320 s.
     */
    private final Runnable idleCheck = new Runnable() {
        @Override public void run() {
            // isLocked() is true while any prompt is open, so an open setup or unlock screen is
            // never replaced by this check.
            if (hasPin() && !isLocked() && System.currentTimeMillis() - lastTouch > IDLE_MS) {
                locked = true;
                showUnlock(true);
            }
            if (!act.isDestroyed()) ui.postDelayed(this, 20000);   // check every 20s
        }
    };

    AppLock(Activity act, Host host) {
        this.act = act;
        this.host = host;
        prefs = act.getSharedPreferences("og_lock", Context.MODE_PRIVATE);
        // Starts locked whenever a hash is stored, so the first onResume shows the unlock prompt.
        locked = hasPin();
        ui.postDelayed(idleCheck, 20000);
    }

    // ---------------- public API ----------------

    boolean hasPin() { return prefs.getString("hash", null) != null; }
    /**
     * Also true during setup or change flows, because mode is not NONE.
     */
    boolean isLocked() { return locked || mode != Mode.NONE; }

    /** User interaction → reset the idle timer. */
    void touched() { lastTouch = System.currentTimeMillis(); }

    /**
     *  • wipe the PIN and lift the cover when a reset is requested,
     *  • or open the setup prompt when setup is requested and no PIN exists yet.
     */
    void page(boolean needSetup, boolean resetPin) {
        // A reset request wins over a setup request. Setup only starts when there is no PIN and no
        // other prompt is open.
        if (resetPin && hasPin()) {
            clearPin();
            hide();
        } else if (needSetup && !hasPin() && mode == Mode.NONE) {
            startSetup();
        }
    }

    /** onCreate: show the gate right away if a PIN is set. */
    void onCreateShow() {
        if (hasPin()) showUnlock(false);
    }

    /**
     * onPause: covers the app so nothing shows while it's not in use. Skipped on
     * configuration changes and while our own fingerprint prompt is up.
     */
    void onPause(boolean changingConfig) {
        // Only shows the cover and leaves mode and locked alone; onResume later either turns it
        // into the unlock prompt or hides it again.
        if (hasPin() && !changingConfig && !bioActive) { ensureCover(); cover.setVisibility(View.VISIBLE); }
    }

    /** onStop: fully backgrounded → mark locked so the next resume shows the unlock prompt. */
    void onStop(boolean changingConfig) {
        // cancelBio also clears bioActive, so a fresh fingerprint attempt can start after return.
        if (hasPin() && !changingConfig) { locked = true; cancelBio(); }
    }

    /** onResume: back in the app → show the unlock screen, or lift the cover if no prompt is active. */
    void onResume() {
        // When not locked and no prompt is active, this removes the privacy cover that onPause put
        // up.
        if (hasPin() && locked) showUnlock(true);
        else if (mode == Mode.NONE && cover != null) cover.setVisibility(View.GONE);
    }

    /** Start the "set a PIN" flow. */
    void startSetup() {
        // Clearing typed drops any digits left from a previous prompt.
        mode = Mode.SETUP1; typed.setLength(0);
        render(t("Set an app PIN", "অ্যাপ পিন সেট করুন"),
               t("Choose a 4-digit PIN. You'll need it (or your fingerprint) every time you open the app.",
                 "৪ সংখ্যার একটা পিন দিন। প্রতিবার অ্যাপ খুলতে এটা (বা ফিঙ্গারপ্রিন্ট) লাগবে।"), false);
    }

    /** Start the "change PIN" flow. */
    void startChange() {
        if (!hasPin()) { startSetup(); return; }
        // Goes through the unlock-style check in entered(), so wrong current PINs also count
        // toward MAX_FAILS.
        mode = Mode.CHANGE_OLD; typed.setLength(0);
        render(t("Change PIN", "পিন বদলান"), t("Enter your current PIN", "এখনকার পিন দিন"), false);
    }

    // ---------------- modes ----------------

    private void showUnlock(boolean tryBioAuto) {
        // bioAvailable() is read once here to choose the subtitle; render() checks it again for
        // the button.
        mode = Mode.UNLOCK; typed.setLength(0);
        boolean bio = bioAvailable();
        render("Order Guard",
               bio ? t("Use your fingerprint or enter your PIN", "ফিঙ্গারপ্রিন্ট দিন অথবা পিন লিখুন")
                   : t("Enter your app PIN", "অ্যাপ পিন লিখুন"), true);
        // The 250 ms delay is safe because startBio() rechecks mode and cover visibility, so it
        // does nothing if the prompt has since changed or been hidden.
        if (tryBioAuto && bio) ui.postDelayed(new Runnable() { public void run() { startBio(); } }, 250);
    }

    /**
     * Ends every successful path (PIN, fingerprint, finished setup): it resets the fail count and
     * the idle clock and stops any fingerprint session.
     */
    private void unlocked() {
        locked = false; mode = Mode.NONE;
        prefs.edit().putInt("fails", 0).apply();
        lastTouch = System.currentTimeMillis();
        cancelBio(); hide();
    }

    /** A digit was pressed on the keypad. */
    private void digit(final String d) {
        // Ignores presses once four digits are in, while the delayed submit below is still
        // pending.
        if (typed.length() >= PIN_LEN) return;
        typed.append(d);
        err.setText("");
        drawDots();
        if (typed.length() == PIN_LEN) {
            final String p = typed.toString();
            // p is a snapshot because entered() clears typed; the short delay lets the fourth
            // filled dot show first.
            ui.postDelayed(new Runnable() { public void run() { entered(p); } }, 120);
        }
    }

    private void entered(String p) {
        typed.setLength(0);
        switch (mode) {
            case UNLOCK:
            case CHANGE_OLD:
                if (checkPin(p)) {
                    // UNLOCK and CHANGE_OLD share the check, and mode decides what success leads
                    // to.
                    if (mode == Mode.CHANGE_OLD) startSetup();   // old ok → now set the new one
                    else { unlocked(); }
                } else {
                    // Example: with a stored count of 3, f becomes 4 and the message shows 1 try
                    // left; the next wrong PIN makes 5, which clears the PIN and logs out.
                    int f = prefs.getInt("fails", 0) + 1;
                    prefs.edit().putInt("fails", f).apply();
                    if (f >= MAX_FAILS) { clearPin(); hide(); toast(t("Too many wrong PINs — please log in again.", "অনেকবার ভুল পিন — আবার লগইন করুন।")); host.logoutAndReload(); }
                    else { drawDots(); err.setText(t("Wrong PIN — ", "ভুল পিন — ") + (MAX_FAILS - f) + t(" tries left", " বার চেষ্টা বাকি")); shake(); }
                }
                break;
            case SETUP1:
                // No check here, because any four digits are accepted as the candidate.
                firstPin = p; mode = Mode.SETUP2;
                render(t("Confirm PIN", "পিন নিশ্চিত করুন"), t("Enter the same PIN again", "একই পিন আবার দিন"), false);
                break;
            case SETUP2:
                // On a mismatch the flow restarts at SETUP1, and the next SETUP1 entry overwrites
                // firstPin.
                if (p.equals(firstPin)) {
                    savePin(p); unlocked();
                    toast(bioAvailable() ? t("🔒 App lock is on. You can also open it with your fingerprint.", "🔒 অ্যাপ লক চালু। ফিঙ্গারপ্রিন্ট দিয়েও খুলতে পারবেন।") : t("🔒 App lock is on.", "🔒 অ্যাপ লক চালু।"));
                } else { mode = Mode.SETUP1; render(t("Set an app PIN", "অ্যাপ পিন সেট করুন"), t("Choose a 4-digit PIN", "৪ সংখ্যার একটা পিন দিন"), false); err.setText(t("The two PINs didn't match — try again.", "দুইবারের পিন মেলেনি — আবার দিন।")); }
                break;
            default: break;
        }
    }

    /** "Forgot PIN" → clear the PIN and sign out. */
    private void forgot() {
        // Nothing changes until the positive button is pressed; Cancel leaves the lock as it was.
        new AlertDialog.Builder(act)
            .setTitle(t("Forgot PIN?", "পিন ভুলে গেছেন?"))
            .setMessage(t("You'll be logged out. Log in again with your email and password, then set a new PIN.",
                          "লগআউট হয়ে যাবে। ইমেইল আর পাসওয়ার্ড দিয়ে আবার লগইন করে নতুন পিন দিন।"))
            .setPositiveButton(t("Log out", "লগআউট"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    clearPin(); hide(); host.logoutAndReload();
                }
            })
            .setNegativeButton(t("Cancel", "বাতিল"), null).show();
    }

    // ---------------- biometric ----------------

    boolean bioAvailable() {
        try {
            // FingerprintManager exists only from API 23, so older devices, or any exception,
            // count as no biometrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fm = (FingerprintManager) act.getSystemService(Context.FINGERPRINT_SERVICE);
                return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
            }
        } catch (Throwable ignored) { }
        return false;
    }

    private void startBio() {
        // Refuses unless the unlock prompt is showing and no request is already running.
        if (mode != Mode.UNLOCK || bioActive || !bioAvailable()) return;
        if (cover == null || cover.getVisibility() != View.VISIBLE) return;
        bioActive = true;
        bioCancel = new CancellationSignal();
        // Sends BiometricPrompt callbacks to the main looper, so unlocked() touches views on the
        // UI thread.
        final Executor exec = new Executor() { public void execute(Runnable r) { ui.post(r); } };
        try {
            // API 28 and up use the system BiometricPrompt dialog; older devices use
            // FingerprintManager with the in-overlay subtitle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The system fingerprint dialog.
                new BiometricPrompt.Builder(act)
                    .setTitle("Order Guard")
                    .setSubtitle(t("Unlock with your fingerprint", "ফিঙ্গারপ্রিন্ট দিয়ে খুলুন"))
                    .setNegativeButton(t("Use PIN", "পিন দিন"), exec, new DialogInterface.OnClickListener() {
                        // "Use PIN" only clears the flag; the PIN keypad stays showing underneath.
                        public void onClick(DialogInterface d, int w) { bioActive = false; }
                    })
                    .build()
                    .authenticate(bioCancel, exec, new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { bioActive = false; unlocked(); }
                        // Errors, including cancellation, clear the flag so the fingerprint button
                        // can start a new attempt.
                        @Override public void onAuthenticationError(int code, CharSequence msg) { bioActive = false; }
                    });
            } else {
                FingerprintManager fm = (FingerprintManager) act.getSystemService(Context.FINGERPRINT_SERVICE);
                sub.setText(t("👆 Touch the fingerprint sensor, or enter your PIN", "👆 সেন্সরে আঙুল রাখুন, অথবা পিন লিখুন"));
                // No crypto object and flag 0; callbacks arrive on the ui handler.
                fm.authenticate(null, bioCancel, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult r) { bioActive = false; unlocked(); }
                    // A failed match does not clear bioActive, because the sensor keeps listening
                    // until success or an error.
                    @Override public void onAuthenticationFailed() { err.setText(t("Fingerprint not recognised — try again", "ফিঙ্গারপ্রিন্ট মেলেনি — আবার দিন")); }
                    @Override public void onAuthenticationError(int code, CharSequence msg) { bioActive = false; }
                }, ui);
            }
        } catch (Throwable t) { bioActive = false; /* user can still use the PIN */ }
    }

    /**
     * Safe to call with no session; always leaves bioCancel null and bioActive false.
     */
    private void cancelBio() {
        if (bioCancel != null) { try { bioCancel.cancel(); } catch (Throwable ignored) { } }
        bioCancel = null; bioActive = false;
    }

    // ---------------- PIN storage (salted PBKDF2) ----------------

    private void savePin(String p) {
        // A fresh 16-byte salt is made on every save, so changing the PIN also replaces the salt.
        byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
        prefs.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString("hash", hash(p, salt)).putInt("fails", 0).apply();
    }

    /**
     * Recomputes the hash with the stored salt and compares the Base64 strings; with no hash or
     * salt stored, no PIN matches.
     */
    private boolean checkPin(String p) {
        String s = prefs.getString("salt", null), h = prefs.getString("hash", null);
        if (s == null || h == null) return false;
        return h.equals(hash(p, Base64.decode(s, Base64.NO_WRAP)));
    }

    /**
     * Package-visible for the host; it resets state but does not hide the cover, so callers here
     * call hide() next.
     */
    void clearPin() {
        prefs.edit().remove("hash").remove("salt").putInt("fails", 0).apply();
        locked = false; mode = Mode.NONE; cancelBio();
    }

    private static String hash(String pin, byte[] salt) {
        try {
            // 20000 iterations and a 256-bit key; the 32 derived bytes encode to a 44-character
            // Base64 string.
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 20000, 256);
            byte[] dk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(dk, Base64.NO_WRAP);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    // ---------------- overlay UI (built programmatically — no layout XML) ----------------

    private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics()); }

    /**
     * Built once and reused; title, sub, dots, err and bioBtn stay null until this runs, so
     * render() or onPause must come before anything that writes to them.
     */
    private void ensureCover() {
        if (cover != null) return;
        cover = new FrameLayout(act);
        cover.setBackgroundColor(0xFF0B1228);
        // Being clickable makes the cover take touches, so they do not reach the views beneath it.
        cover.setClickable(true);

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(48), dp(24), dp(24));

        // logo
        ImageView logo = new ImageView(act);
        logo.setImageResource(R.mipmap.ic_launcher);
        col.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(64)));

        title = text(22, 0xFFFFFFFF, true); title.setPadding(0, dp(14), 0, dp(4)); col.addView(title);
        sub = text(14, 0xFFB8C2D9, false); sub.setPadding(dp(8), 0, dp(8), dp(18)); col.addView(sub);

        dots = text(30, 0xFFFFFFFF, false); dots.setLetterSpacing(0.35f); col.addView(dots);
        err = text(14, 0xFFFF8A8A, false); err.setMinHeight(dp(26)); err.setPadding(0, dp(6), 0, dp(10)); col.addView(err);

        // keypad
        String[][] rows = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"bio","0","del"}};
        // Four rows of three keys; "bio" and "del" are special keys, and the rest are digits
        // passed to digit().
        for (String[] r : rows) {
            LinearLayout row = new LinearLayout(act); row.setGravity(Gravity.CENTER);
            for (final String k : r) {
                Button b = new Button(act);
                // Single-character keys are digits and get the larger text and a visible oval
                // fill; bio and del get a transparent fill.
                b.setAllCaps(false); b.setTextColor(0xFFFFFFFF); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, k.length()==1 ? 26 : 22);
                GradientDrawable sh = new GradientDrawable(); sh.setShape(GradientDrawable.OVAL);
                sh.setColor(k.length()==1 ? 0x22FFFFFF : 0x00000000); b.setBackground(sh);
                b.setText("del".equals(k) ? "⌫" : ("bio".equals(k) ? "👆" : k));
                b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Every key press counts as activity for the idle timer.
                    touched();
                    if ("del".equals(k)) { if (typed.length()>0) typed.setLength(typed.length()-1); drawDots(); }
                    else if ("bio".equals(k)) { startBio(); }
                    else { digit(k); }
                }});
                // Kept so render() can show or hide fingerprint per prompt.
                if ("bio".equals(k)) bioBtn = b;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(72), dp(72));
                lp.setMargins(dp(10), dp(6), dp(10), dp(6));
                row.addView(b, lp);
            }
            col.addView(row);
        }

        TextView forgot = text(14, 0xFF7FA8FF, false);
        forgot.setPadding(0, dp(18), 0, 0);
        forgot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { forgot(); } });
        // The tag is how render() finds this view again, since it is not stored in a field.
        forgot.setTag("forgot");
        col.addView(forgot);

        // The ScrollView keeps the keypad reachable on short or landscape screens; fillViewport
        // lets the column use the full height.
        ScrollView sv = new ScrollView(act); sv.setFillViewport(true); sv.addView(col);
        cover.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        ViewGroup content = act.findViewById(android.R.id.content);
        // Added as the last child of the content frame with MATCH_PARENT size, so it covers
        // the activity's own views.
        content.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private TextView text(int sp, int color, boolean bold) {
        TextView tv = new TextView(act); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color); tv.setGravity(Gravity.CENTER);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private void render(String heading, String subline, boolean bioVisible) {
        ensureCover();
        // bringToFront keeps the cover above any views the activity added after it.
        cover.bringToFront(); cover.setVisibility(View.VISIBLE);
        title.setText(heading); sub.setText(subline); err.setText("");
        // INVISIBLE rather than GONE keeps the bottom keypad row aligned when fingerprint is
        // hidden.
        bioBtn.setVisibility(bioVisible && bioAvailable() ? View.VISIBLE : View.INVISIBLE);
        TextView forgot = cover.findViewWithTag("forgot");
        if (forgot != null) {
            // Set on every prompt, like the other texts, so a changed language shows here too.
            forgot.setText(t("Forgot PIN?", "পিন ভুলে গেছেন?"));
            // Forgot PIN is offered only when an existing PIN is being entered, not during setup.
            forgot.setVisibility(mode == Mode.UNLOCK || mode == Mode.CHANGE_OLD ? View.VISIBLE : View.GONE);
        }
        drawDots();
    }

    private void drawDots() {
        StringBuilder s = new StringBuilder();
        // Example: with typed "12" the row reads ●●○○.
        for (int i=0;i<PIN_LEN;i++) s.append(i < typed.length() ? "●" : "○");
        dots.setText(s.toString());
    }

    private void shake() {
        // Three chained 60 ms moves: right 12dp, left 12dp, then back to 0.
        dots.animate().translationX(dp(12)).setDuration(60).withEndAction(new Runnable() { public void run() {
            dots.animate().translationX(-dp(12)).setDuration(60).withEndAction(new Runnable() { public void run() { dots.animate().translationX(0).setDuration(60); }});
        }});
    }

    private void hide() { if (cover != null) cover.setVisibility(View.GONE); }

    private void toast(String s) { Toast.makeText(act, s, Toast.LENGTH_LONG).show(); }

    /** Picks the English or Bangla string based on the app's saved language. */
    private String t(String en, String bn) {
        // The language is read on every call, so a changed setting shows up on the next prompt
        // without rebuilding the cover.
        String lang = act.getSharedPreferences("og_app", Context.MODE_PRIVATE).getString("lang", "en");
        return "bn".equals(lang) ? bn : en;
    }

    /** Minimal host callbacks. */
    interface Host { void logoutAndReload(); }
}

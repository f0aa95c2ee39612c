/*
 * The launcher activity. It shows the app's content under the AppLock cover, hands the lock its
 * lifecycle calls and every touch, and offers the lock's options in the menu, which does nothing
 * while a prompt is open. logoutAndReload() restarts the activity, which then asks for a new PIN.
 */
package com.dallevik.orderguard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

public class MainActivity extends Activity implements AppLock.Host {

    private AppLock lock;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView main = new TextView(this); main.setText("Order Guard");
        setContentView(main);
        lock = new AppLock(this, this);
        lock.onCreateShow();
        lock.page(true, false);
    }

    @Override protected void onPause() { super.onPause(); lock.onPause(isChangingConfigurations()); }
    @Override protected void onStop() { super.onStop(); lock.onStop(isChangingConfigurations()); }
    @Override protected void onResume() { super.onResume(); lock.onResume(); }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        lock.touched();
        return super.dispatchTouchEvent(ev);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, "Change PIN");
        menu.add(Menu.NONE, 2, Menu.NONE, "Turn off app lock");
        menu.add(Menu.NONE, 3, Menu.NONE, "বাংলা / English");
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing here may get past the lock.
        if (lock.isLocked()) return true;
        switch (item.getItemId()) {
            case 1: lock.startChange(); break;
            case 2: lock.page(false, true); break;
            case 3:
                SharedPreferences app = getSharedPreferences("og_app", MODE_PRIVATE);
                app.edit().putString("lang", "bn".equals(app.getString("lang", "en")) ? "en" : "bn").apply(); break;
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override public void logoutAndReload() { recreate(); }
}

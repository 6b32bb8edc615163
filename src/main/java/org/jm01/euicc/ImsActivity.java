package org.jm01.euicc;

import android.app.Activity;
import android.os.Bundle;

import unnamed.CallScreen;

/**
 * The on-device IMS page (registration, calls, SMS and recordings) as a screen of its own: it
 * hosts the CallScreen page that MainActivity shows on its call tab, opening it while resumed
 * and closing it while paused.
 */
public final class ImsActivity extends Activity {
    public CallScreen page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Behind the sign-in gate like the other screens: without a session nothing is built.
        if (!PassportActivity.require(this)) return;
        page = new CallScreen(this);
        page.onCreated();
        setContentView(page.contentView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (page != null) page.onOpened();
    }

    @Override
    protected void onPause() {
        if (page != null) page.onClosed();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (page != null) page.onDestroyPage();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (page != null) page.onOpened();
    }
}

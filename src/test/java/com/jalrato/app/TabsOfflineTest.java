/*
 * Tests the tab screen in offline mode. A remembered rs member opens ProteiniTabActivity offline;
 * Home hides the banners and the store button and shows the offline texts instead. Tapping the
 * offline text starts StartActivity with FLAG_ACTIVITY_CLEAR_TASK and finishes the tabs, which
 * restarts the app from its start.
 */
package com.jalrato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen in offline mode (run without the hosts file, so there is no connection). */
@RunWith(RobolectricTestRunner.class)
public class TabsOfflineTest {

    @BeforeClass public static void server() { TestSupport.startServer(); }

    /** Offline, Home shows the offline text instead of banners; tapping it restarts the app. */
    @Test public void homeOfflineTextRestarts() {
        // The remembered user id and barcode let the start open the tabs without a connection.
        TestSupport.prefs().edit().putString("language", "rs").putString("userId", "10001")
                .putString("barcodeStr", "20000010001").putBoolean("push_noti_asked", true).commit();
        ProteiniTabActivity tabs = TestSupport.next(TestSupport.launch(), ProteiniTabActivity.class);
        assertTrue(tabs.isOfflineMode());
        assertEquals(View.GONE, tabs.findViewById(R.id.bannerLayout).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.toStoreButton).getVisibility());
        View offlineText = tabs.findViewById(R.id.offlineText);
        assertEquals(View.VISIBLE, offlineText.getVisibility());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.offlineTextDesc).getVisibility());

        offlineText.performClick();
        Intent restart = shadowOf(tabs).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        // The clear-task flag makes the restart replace the whole task and not stack on top of it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(tabs.isFinishing());
    }
}

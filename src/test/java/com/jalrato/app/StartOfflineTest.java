/*
 * Tests the start with no connection. A remembered rs member with a stored barcode reaches
 * ProteiniTabActivity in offline mode: the featured tab is missing, and the card tab draws a
 * barcode that ZXing decodes back to the stored barcodeStr. Without a remembered member, the start
 * shows the internet-connection dialog and confirming it finishes StartActivity.
 */
package com.jalrato.app;

import static com.jalrato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start without a connection (run without the hosts file, so google.com does not resolve). */
@RunWith(RobolectricTestRunner.class)
public class StartOfflineTest {

    @BeforeClass
    public static void server() {
        startServer();
    }

    @Test
    public void noConnectionGivesOfflineModeOrClosesTheApp() throws Exception {
        // The stored barcodeStr is the only source of the card barcode, since no server data is
        // reached.
        prefs().edit().putString("language", "rs").putString("userId", "10002")
                .putString("barcodeStr", "20000010002").putBoolean("push_noti_asked", true).commit();
        ProteiniTabActivity tabs = next(launch(), ProteiniTabActivity.class);
        assertTrue(tabs.isOfflineMode());
        TabHost tabHost = tabs.findViewById(android.R.id.tabhost);
        // Robolectric's TabHost keeps the tab specs instead of indicator views
        assertNotNull(shadowOf(tabHost).getSpecByTag("homeTab"));
        assertNull(shadowOf(tabHost).getSpecByTag("featuredTab"));
        tabHost.setCurrentTabByTag("cardTab");
        run(200);
        // The drawn bitmap is read pixel by pixel and decoded, so the test checks what the card
        // actually shows and not only that an image is there.
        Bitmap barcode = ((BitmapDrawable) ((ImageView) tabs.findViewById(R.id.barcodeImageView)).getDrawable()).getBitmap();
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        assertEquals("20000010002", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels)))).getText());

        // With userId removed there is nothing to show offline, so the start stops at the
        // connection dialog.
        prefs().edit().remove("userId").commit();
        StartActivity start = launch();
        runUntil(() -> string(R.string.internet_connection).equals(dialogText()));
        clickDialog(true);
        assertTrue(start.isFinishing());
    }
}

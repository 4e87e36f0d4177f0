/*
 * Robolectric tests for the Location tab's map, its nearest-places list and the shop detail
 * screen, plus direct checks of how Shop parses server fields and how ShopStore keys the nearest
 * places by distance. UI tests go through openMap, which grants only the permissions the test
 * names, marks consent shown, logs in, switches to the location tab and waits for marker views.
 * Markers are read as TextViews inside the first child of the googleMap view, and pushed screens
 * are looked up in the fragment's child container after half a second of looper time. The expected
 * names, distances and coordinates come from the store server's data.
 */
package com.jalrato.app.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.jalrato.app.LocationFragment;
import com.jalrato.app.ProteiniTabActivity;
import com.jalrato.app.R;
import com.jalrato.app.TestSupport;
import com.jalrato.storeserver.StoreServer;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map, the nearest list, the shop detail and the rules of Shop and ShopStore. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Marker and list order when shops are chosen; both the map and ShopStore.getShopList must
     * give these names in this order.
     */
    private static final List<String> SHOPS = Arrays.asList("Store Ljubljana Center", "Store Ljubljana BTC",
            "Store Maribor", "Store Celje", "Store Koper");
    private static final List<String> GYMS = Arrays.asList("Gym Tivoli", "Gym Celje", "Gym BTC", "Gym Maribor", "Gym Kranj");

    /**
     * Set by openMap and used later for started intents and back presses; JUnit builds a new test
     * instance for each test.
     */
    private ProteiniTabActivity tabs;

    @BeforeClass public static void server() { TestSupport.startServer(); }

    /** Logs in, opens the Location tab, waits for the markers and picks shops on the bar. */
    private LocationFragment openMap(String... permissions) {
        // Each test grants only what it needs: location for the near list, CALL_PHONE so the phone
        // button can call directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // With consent already shown, no consent screen covers the tabs.
        TestSupport.prefs().edit().putBoolean("consentShown", true).commit();
        tabs = TestSupport.logIn("en", TestSupport.MEMBER, TestSupport.PASSWORD);
        ((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("locationTab");
        TestSupport.run(100);
        LocationFragment map = (LocationFragment) tabs.getmActiveBaseFragment();
        // Markers arrive after the shop data loads, so this waits for at least one marker view.
        TestSupport.runUntil(() -> markers(map).getChildCount() > 0);
        // Chooses shops on the bar, so the markers start as SHOPS.
        map.getView().findViewById(R.id.shopButton).performClick();
        return map;
    }

    private static ViewGroup markers(LocationFragment map) {
        // The marker layer is the first child of the googleMap view.
        return (ViewGroup) ((ViewGroup) map.getView().findViewById(R.id.googleMap)).getChildAt(0);
    }

    private static List<String> titles(ViewGroup markers) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < markers.getChildCount(); i++) {
            titles.add(((TextView) markers.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static List<String> names(Iterable<Shop> shops) {
        List<String> names = new ArrayList<>();
        shops.forEach(shop -> names.add(shop.getName()));
        return names;
    }

    /**
     * Reads from the adapter rather than from child views, so rows that are not laid out still
     * count.
     */
    private static List<Shop> items(ListView list) {
        List<Shop> shops = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shops.add((Shop) list.getAdapter().getItem(i));
        }
        return shops;
    }

    private static Fragment pushed(LocationFragment map) {
        // Half a second for the push animation; the lookup gives null when the container holds
        // nothing.
        TestSupport.run(500);
        return map.getChildFragmentManager().findFragmentById(R.id.container_layout);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test public void mapShowsShopsOrGymsMarkerOpensShopNearOpensList() {
        LocationFragment map = openMap(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(SHOPS, titles(markers(map)));
        View gymButton = map.getView().findViewById(R.id.gymButton);
        gymButton.performClick();
        assertEquals(GYMS, titles(markers(map)));
        // The chosen bar button shows its checkmark.
        assertEquals(View.VISIBLE, gymButton.findViewById(R.id.checkmark).getVisibility());

        // a reload after 5 minutes fails: the error, and the bar still switches
        StoreServer.stop();
        // The server is restarted in finally, so a failed assertion here cannot leave the
        // following tests without a server.
        try {
            FragmentTabHost tabHost = tabs.findViewById(android.R.id.tabhost);
            tabHost.setCurrentTabByTag("moreTab");
            // Six minutes of looper time away from the tab pass the five-minute limit, so
            // returning to the tab triggers a reload, which fails while the server is down.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
            tabHost.setCurrentTabByTag("locationTab");
            TestSupport.runUntil(() -> TestSupport.string(R.string.error_text).equals(TestSupport.dialogText()));
            TestSupport.clickDialog(true);
            map.getView().findViewById(R.id.shopButton).performClick();
            // After the error, the bar still switches the markers using the data loaded earlier.
            assertEquals(SHOPS, titles(markers(map)));
            gymButton = map.getView().findViewById(R.id.gymButton);
            gymButton.performClick();
            assertEquals(GYMS, titles(markers(map)));
        } finally {
            StoreServer.start();
        }

        // With gyms shown, marker 1 is "Gym Celje", the second entry of GYMS.
        markers(map).getChildAt(1).performClick();
        Fragment shop = pushed(map);
        assertTrue(shop instanceof ShopFragment);
        assertEquals("Gym Celje", text(shop.getView(), R.id.titleTextView));

        tabs.onBackPressed();
        // Back pops the shop screen; the wait lets the double-tap guard pass before the near
        // button is clicked.
        TestSupport.run(1000);
        map.getView().findViewById(R.id.nearButton).performClick();
        assertTrue(pushed(map) instanceof ShopsNearFragment);
    }

    @Test public void nearListByDistanceSwitchesOpensShopOrAsksForLocation() {
        LocationFragment map = openMap(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // no location known yet: the settings dialog
        map.getView().findViewById(R.id.nearButton).performClick();
        // With no known location, the near button shows the settings dialog instead of pushing the
        // list.
        TestSupport.run(500);
        assertEquals(TestSupport.string(R.string.settings_text_dialog), TestSupport.dialogText());
        TestSupport.clickDialog(true);
        Intent settings = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // "Allow" opens this app's details page in the system settings, addressed as "package:"
        // plus the package name.
        assertEquals("package:" + tabs.getPackageName(), settings.getDataString());

        // the device is now next to the BTC store; the failed lookup is made again on return
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.065);
        // These coordinates lie next to the BTC store, so it comes first in the list below.
        here.setLongitude(14.54);
        shadowOf((LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        tabs.onBackPressed();
        // One second of looper time after returning, so the location lookup that failed before is
        // made again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.getView().findViewById(R.id.nearButton).performClick();
        Fragment near = pushed(map);
        ListView list = near.getView().findViewById(R.id.shopListView);
        // The list's adapter is set only once the nearest places have loaded.
        TestSupport.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        TestSupport.run(500);
        // Sorted by distance from the device, nearest first, matching the key order asserted in
        // shopStoreKeysNearestByDistanceNumber.
        assertEquals(Arrays.asList("Store Ljubljana BTC", "Store Ljubljana Center", "Store Celje", "Store Koper",
                "Store Maribor"), names(items(list)));
        // A distance under one kilometre is shown in metres: 0.19 km gives "190 m".
        assertEquals("190 m", text(list.getChildAt(0), R.id.distanceTextView));

        near.getView().findViewById(R.id.gymButton).performClick();
        TestSupport.run(500);
        assertEquals(Arrays.asList("Gym BTC", "Gym Tivoli", "Gym Kranj", "Gym Celje", "Gym Maribor"), names(items(list)));
        // Switching to gyms in the list also switches the map's markers to gyms.
        assertEquals(GYMS, titles(markers(map)));
        shadowOf(list).performItemClick(1);
        // Position 1 of the gym list, ordered by distance, is "Gym Tivoli".
        assertEquals("Gym Tivoli", text(pushed(map).getView(), R.id.titleTextView));
    }

    @Test public void shopShowsDetailsCallsMailsGuidesAndZoomsMap() {
        LocationFragment map = openMap(Manifest.permission.CALL_PHONE);
        markers(map).getChildAt(0).performClick();
        View shop = pushed(map).getView();
        assertEquals("Store Ljubljana Center", text(shop, R.id.titleTextView));
        // The address lines are joined with newlines in one view.
        assertEquals("Store Ljubljana Center\nSlovenska cesta 10\n1000 Ljubljana", text(shop, R.id.addressTextView));
        // The opening-hours title, followed by each hours line ending in a newline.
        assertEquals(TestSupport.string(R.string.opening_hrs) + "\nMon-Fri: 08:00 - 20:00\nSat: 08:00 - 14:00\n",
                text(shop, R.id.hoursTextView));
        LocalTime now = LocalTime.now();
        boolean open = now.isAfter(LocalTime.of(8, 0)) && now.isBefore(LocalTime.of(20, 0));
        // The expected sign comes from the current local time checked against 08:00 to 20:00, both
        // ends excluded.
        assertEquals(TestSupport.string(open ? R.string.open : R.string.closed), text(shop, R.id.signTextView));

        assertEquals("041 100 200", text(shop, R.id.phoneButton));
        shop.findViewById(R.id.phoneButton).performClick();
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The shown number "041 100 200" is dialled as "+38641100200": spaces are removed and the
        // leading 0 is replaced by +386.
        assertEquals("tel:+38641100200", call.getDataString());

        shop.findViewById(R.id.emailButton).performClick();
        Intent mail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto", sendTo.getData().getScheme());
        // The email opens through a chooser wrapping an ACTION_SENDTO intent to a mailto: address.
        assertEquals("ljubljana@store.example", sendTo.getData().getSchemeSpecificPart());

        shop.findViewById(R.id.wayButton).performClick();
        Intent way = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, way.getAction());
        // Directions open a maps URL whose daddr is the shop's latitude and longitude.
        assertEquals("http://maps.google.com/maps?daddr=46.0511,14.5051", way.getDataString());

        // Waits out the double-tap guard from the earlier button taps.
        TestSupport.run(1000);
        shop.findViewById(R.id.mapButton).performClick();
        // The map button pops the shop screen, leaving the container empty.
        assertNull(pushed(map));
        CameraPosition[] camera = new CameraPosition[1];
        ((MapView) map.getView().findViewById(R.id.googleMap)).getMapAsync(googleMap -> camera[0] = googleMap.getCameraPosition());
        TestSupport.run(100);
        assertEquals(46.0511, camera[0].target.latitude, 1e-9);
        assertEquals(14.5051, camera[0].target.longitude, 1e-9);
        // The map centres on the shop at zoom level 10.
        assertEquals(10f, camera[0].zoom, 0f);
    }

    /**
     * Builds a Shop from JSON with string fields; only the type, address, contact, hours and
     * opening times vary between the calls below.
     */
    private static Shop shop(String type, String address, String contact, String hours, String open, String close)
            throws Exception {
        return new Shop(new JSONObject().put("reseller_type_id", type).put("title", "T").put("address", address)
                .put("email", "e@x.example").put("contact", contact).put("phone", "1").put("latitude", "46")
                .put("longitude", "14").put("google_place_id", "").put("default_image_url", "")
                .put("working_time", hours).put("hour_open", open).put("hour_close", close));
    }

    @Test public void shopParsesAddressContactHoursAndOpenState() throws Exception {
        // Fields carry HTML tags, "<br />" breaks, CRLFs and an escaped slash, as they can arrive
        // from the server.
        Shop shop = shop("2", "<b>Store</b><br />\r\nMain St 1<br /> \r\n1000 Town", "M: 041 1<br />\r\nE: a@x.example",
                "Mon\\/Fri: 08:00 - 20:00\r\nSunday closed<br />\r\nSat: <b>09:00</b> - 12:00", "00:00:00", "23:59:59");
        // Tags are removed and the text is split at the breaks, with the trailing CRLF and spaces
        // trimmed from each part.
        assertArrayEquals(new String[] {"Store", "Main St 1", "1000 Town"}, shop.getAddress());
        assertArrayEquals(new String[] {"M: 041 1", "E: a@x.example"}, shop.getContact());
        // Traced: "Mon\/Fri" becomes "Mon-Fri", the "<b>" tags around the Saturday hours go, and
        // the "Sunday closed" line does not appear.
        assertEquals(Arrays.asList("Mon-Fri: 08:00 - 20:00", "Sat: 09:00 - 12:00"), shop.getWorkingTime());
        assertEquals(Shop.Type.Shop, shop.getType());
        // Open from 00:00:00 to 23:59:59, so open at any time of day the test runs.
        assertTrue(shop.isOpen());

        Shop gym = shop("3", "A", "T: 01", "x", "10:00:00", "10:00:00");
        assertEquals(Shop.Type.Gym, gym.getType());
        // Type "3" is a gym; equal opening and closing times give closed.
        assertFalse(gym.isOpen());
        // malformed hours: closed, the rest kept
        Shop malformed = shop("2", "A", "T: 01", "Mon: 8", "8:00", "23:59:59");
        // A single-digit hour, "8:00", does not parse, so the shop counts as closed.
        assertFalse(malformed.isOpen());
        assertEquals(Arrays.asList("Mon: 8"), malformed.getWorkingTime());
    }

    private static void await(boolean[] done) {
        // The listener passes its success flag, so a failed load leaves done false and runUntil
        // fails after 10 s.
        TestSupport.runUntil(() -> done[0]);
        // Clears the flag so the same array can wait for the next load.
        done[0] = false;
    }

    @Test public void shopStoreKeysNearestByDistanceNumber() {
        ShopStore store = TestSupport.user().getShopStore();
        boolean[] done = new boolean[1];
        // The same point next to the BTC store that the near-list test uses.
        store.loadNearestShops(46.065, 14.54, ok -> done[0] = ok);
        await(done);
        TreeMap<Double, Shop> shops = store.getNearestShopMap();
        // metres count as thousandths of a km
        assertEquals(Arrays.asList(0.19, 3.1, 59.3, 85.1, 101.0), new ArrayList<>(shops.keySet()));
        assertEquals("Store Ljubljana BTC", shops.firstEntry().getValue().getName());
        // Distances of a kilometre or more are shown with a decimal comma: 101.0 gives "101,0 km".
        assertEquals("101,0 km", shops.lastEntry().getValue().getDistance());
        store.loadNearestGyms(46.065, 14.54, ok -> done[0] = ok);
        await(done);
        // Gyms get their own map with the same kind of keys: 386 m is keyed 0.386.
        assertEquals(Arrays.asList(0.386, 3.5, 24.0, 58.5, 100.9), new ArrayList<>(store.getNearestGymMap().keySet()));

        // halfway between the two Ljubljana stores both are "1,6 km": each keeps an entry
        store.loadNearestShops(46.05855, 14.52355, ok -> done[0] = ok);
        // At the midpoint the two Ljubljana stores show the same "1,6 km", yet both stay in the
        // map, BTC first, so equal distances do not overwrite each other.
        await(done);
        assertEquals(Arrays.asList("Store Ljubljana BTC", "Store Ljubljana Center", "Store Celje", "Store Koper",
                "Store Maribor"), names(store.getNearestShopMap().values()));

        // a second load of all shops and gyms replaces the first
        store.setAllShopsListener(ok -> done[0] = ok);
        store.loadShops();
        await(done);
        // The second load must replace the first; the lists still equal SHOPS and GYMS, not
        // doubled copies of them.
        store.loadShops();
        await(done);
        assertEquals(SHOPS, names(store.getShopList()));
        assertEquals(GYMS, names(store.getGymList()));
    }
}

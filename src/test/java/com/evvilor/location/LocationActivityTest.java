/*
 * Tests the location picker that the choice_location channel call starts. It searches places for
 * an address, or around the device's position when there is none, and lists them with the first
 * one selected. The marker and camera move to a tapped row, a tapped suggestion or a tapped map
 * point, and confirm answers the channel with the place's province, city, district, snippet, title
 * and coordinates. Typed text brings input tips only after a pause of at least 500 ms, and cancel
 * or clear restore the list. Helpers read the adapters' items, the row showing its check mark, and
 * the private marker by reflection.
 */
package com.evvilor.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Tip;
import com.evvilor.flutter_ahj_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testutil.WithLocalServer;

/**
 * The location picker, from the channel call. The AMap search SDK's place-search and input-tip
 * requests reach the local server's stand-in of that service (stubs/localserver/AMapSearch); the
 * device's position is played through the activity's AMapLocationListener.
 */
public class LocationActivityTest extends WithLocalServer {
    /**
     * The pending channel reply; only the picker's confirm answers it.
     */
    private Reply reply;
    private LocationActivity picker;

    private LocationActivity open(String address) {
        Map<String, Object> args = new HashMap<>();
        if (address != null) args.put("address", address);
        // The call starts the picker and leaves the reply open until the user confirms, hence the
        // assertFalse.
        reply = call(ChoiceLocationPlugin.CHANNEL, "choice_location", args);
        assertFalse(reply.answered);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        // Registered before buildActivity so that onActivityPostCreated sees the picker's map as
        // soon as onCreate has made it.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new LandingCamera());
        picker = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        return picker;
    }

    /**
     * The map SDK moves the camera in frames of 10 ms, each by the real time since the one before
     * in whole pixels, so a short move can stop pixels short of where it was sent. This listener
     * sleeps at each frame: the next one then covers the whole way and the camera lands. It is set
     * once the picker's onCreate has made the map, before its address search can answer.
     */
    private static class LandingCamera implements Application.ActivityLifecycleCallbacks, AMap.OnCameraChangeListener {
        /**
         * Post-created runs after onCreate, once the map view exists in the layout.
         */
        @Override public void onActivityPostCreated(Activity a, Bundle state) {
            ((MapView) a.findViewById(R.id.map)).getMap().setOnCameraChangeListener(this);
        }
        @Override public void onCameraChange(CameraPosition position) {
            try {
                Thread.sleep(600); // real time, more than the SDK's 500 ms animation
            } catch (InterruptedException e) {
                // onCameraChange cannot throw a checked exception, so an interrupted sleep is
                // rethrown as an assertion error to fail the test.
                throw new AssertionError(e);
            }
        }
        @Override public void onCameraChangeFinish(CameraPosition position) {}
        @Override public void onActivityCreated(Activity a, Bundle state) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
        @Override public void onActivityDestroyed(Activity a) {}
    }

    private ListView list(int id) {
        return picker.findViewById(id);
    }

    private List<String> places() {
        ListView lv = list(R.id.lv);
        List<String> titles = new ArrayList<>();
        // Rows of lv are PoiItem and rows of lvAuto are Tip, so each helper casts to the matching
        // type.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) titles.add(((PoiItem) lv.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    private List<String> tips() {
        ListView lv = list(R.id.lvAuto);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(((Tip) lv.getAdapter().getItem(i)).getName());
        return names;
    }

    /** The row whose check mark shows. */
    private int selectedRow() {
        ListView lv = list(R.id.lv);
        int selected = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // getView with no view to recycle inflates each row afresh, so its check mark reflects
            // the adapter's current selection.
            View row = lv.getAdapter().getView(i, null, lv);
            if (row.findViewById(R.id.imgCheck).getVisibility() == View.VISIBLE) {
                // Fails if a second row also shows its check mark; the result is -1 when no row is
                // selected.
                assertEquals("one row selected", -1, selected);
                selected = i;
            }
        }
        return selected;
    }

    private LatLng marker() throws Exception {
        // The picker's marker is a private field read by reflection, so renaming it breaks this
        // helper.
        Field f = LocationActivity.class.getDeclaredField("marker");
        f.setAccessible(true);
        return ((Marker) f.get(picker)).getPosition();
    }

    private void tapRow(int id, int position) {
        ListView lv = list(id);
        // performItemClick gets the row's view, its position and the position again as the id, as
        // a real tap would pass them.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private int visibility(int id) {
        return picker.findViewById(id).getVisibility();
    }

    private void assertAt(double lat, double lng, LatLng p) {
        // 1e-6 degrees is about a tenth of a metre, because the marker is placed at the exact
        // coordinates.
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(lng, p.longitude, 1e-6);
    }

    /** Where the camera came to rest: the map centres on whole pixels (a few metres). */
    private void assertCameraAt(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the camera animates there
        LatLng target = ((MapView) picker.findViewById(R.id.map)).getMap().getCameraPosition().target;
        // 1e-4 degrees, about 11 m of latitude, leaves room for the map centring on whole pixels.
        assertEquals(lat, target.latitude, 1e-4);
        assertEquals(lng, target.longitude, 1e-4);
    }

    private void type(String text) {
        ((EditText) picker.findViewById(R.id.etSearch)).setText(text);
    }

    @Test
    public void anAddressListsItsPlacesFirstSelected_aTappedRowIsSelectedAndShown_confirmAnswersIt() throws Exception {
        // The address is searched on open; the first place is selected, and the marker and camera
        // go to it.
        open("天安门");
        waitFor(() -> !places().isEmpty());
        assertEquals(Arrays.asList("天安门", "天安门广场", "劳动人民文化宫"), places());
        assertEquals(0, selectedRow());
        assertAt(39.909187, 116.397455, marker());
        assertCameraAt(39.909187, 116.397455);

        // Tapping the third row moves the selection, marker and camera without starting a new
        // search.
        tapRow(R.id.lv, 2);
        assertEquals(2, selectedRow());
        assertAt(39.910879, 116.400821, marker());
        assertCameraAt(39.910879, 116.400821);
        assertEquals(Arrays.asList("天安门", "天安门广场", "劳动人民文化宫"), places()); // no new search

        picker.findViewById(R.id.tvOk).performClick();
        Map<String, Object> expected = new HashMap<>();
        expected.put("province", "北京市");
        expected.put("city", "北京市");
        expected.put("ad", "东城区");
        expected.put("snippet", "东长安街天安门东侧");
        expected.put("title", "劳动人民文化宫");
        expected.put("lng", 116.400821);
        expected.put("lat", 39.910879);
        // Confirm answers with the selected place: province, city, district under "ad", snippet,
        // title, and coordinates as doubles.
        assertEquals(expected, reply.value);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void typingShowsSuggestionsAfterThePause_aTappedOneListsThePlacesAroundIt_cancelAndClearRestoreTheList() throws Exception {
        open("天安门");
        waitFor(() -> !places().isEmpty());

        // The time is taken before typing so that the wait for suggestions can be checked against
        // the 500 ms pause.
        long typed = System.currentTimeMillis();
        type("故宫");
        assertEquals(View.VISIBLE, visibility(R.id.imgClose));
        // Right after typing, the clear button shows but the suggestions do not yet.
        assertEquals(View.GONE, visibility(R.id.lvAuto));
        waitFor(() -> visibility(R.id.lvAuto) == View.VISIBLE);
        assertTrue(System.currentTimeMillis() - typed >= 500);
        assertEquals(Arrays.asList("故宫博物院"), tips());
        assertEquals(View.GONE, visibility(R.id.llResult));
        assertEquals(View.VISIBLE, visibility(R.id.tvCancle));

        // A suggestion with a point hides the suggestions, shows the result list, hides cancel,
        // moves the marker to the suggestion's point and searches around it.
        tapRow(R.id.lvAuto, 0);
        assertEquals(View.GONE, visibility(R.id.lvAuto));
        assertEquals(View.VISIBLE, visibility(R.id.llResult));
        assertEquals(View.GONE, visibility(R.id.tvCancle));
        assertAt(39.918058, 116.397026, marker());
        // the places within 1000 m of the suggestion, nearest first
        waitFor(() -> places().contains("故宫博物院"));
        assertEquals(Arrays.asList("故宫博物院", "中山公园", "劳动人民文化宫", "天安门"), places());
        // The new list's first place is selected again.
        assertEquals(0, selectedRow());

        // cancel: the suggestions give way to the list again, the text is cleared
        type("北京");
        waitFor(() -> visibility(R.id.lvAuto) == View.VISIBLE);
        assertEquals(Arrays.asList("北京站"), tips());
        picker.findViewById(R.id.tvCancle).performClick();
        assertEquals("", ((EditText) picker.findViewById(R.id.etSearch)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.lvAuto));
        assertEquals(View.VISIBLE, visibility(R.id.llResult));
        assertEquals(Arrays.asList("故宫博物院", "中山公园", "劳动人民文化宫", "天安门"), places());

        // clear before the pause ends: no suggestions come
        type("外滩");
        // Clearing within the pause means the pending tip request never shows anything.
        picker.findViewById(R.id.imgClose).performClick();
        assertEquals(View.GONE, visibility(R.id.imgClose));
        long end = System.currentTimeMillis() + 1500;
        // Runs the main looper for 1.5 s of real time in 50 ms steps, well past the pause, so a
        // request still scheduled would have had time to show.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.GONE, visibility(R.id.lvAuto));
        // The tips adapter still holds the earlier result, so no new suggestions arrived.
        assertEquals(Arrays.asList("北京站"), tips());
    }

    @Test
    public void tappingTheMapListsThePlacesAroundThatPointAndKeepsTheZoom() throws Exception {
        open("天安门广场");
        waitFor(() -> !places().isEmpty());
        MapView map = picker.findViewById(R.id.map);
        assertCameraAt(39.903179, 116.397755);
        // Zoom 17 is set at once, without animation, so the test can check that a map tap keeps
        // it.
        map.getMap().moveCamera(CameraUpdateFactory.zoomTo(17)); // the user zooms in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The point is 40 pixels right and down of the centre, turned into coordinates before the
        // tap so the marker can be compared with it.
        Point pt = new Point(map.getWidth() / 2 + 40, map.getHeight() / 2 + 40); // south-east of the centre
        LatLng at = map.getMap().getProjection().fromScreenLocation(pt);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make one tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt.x, pt.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a single tap, once no second one follows
        assertAt(at.latitude, at.longitude, marker());
        waitFor(() -> places().size() > 1);
        // nearest first, within 1000 m
        assertEquals(Arrays.asList("天安门广场", "国家博物馆", "人民大会堂", "天安门"), places().subList(0, 4));
        // A place found around the suggestion in the earlier test is not listed here, so the
        // search is bounded to this point's area.
        assertFalse(places().contains("故宫博物院"));
        assertEquals(0, selectedRow());
        // The search around the tapped point leaves the user's zoom unchanged.
        assertEquals(17, map.getMap().getCameraPosition().zoom, 0.01);
        // The camera centres on the tapped point.
        assertCameraAt(at.latitude, at.longitude);
    }

    @Test
    public void withNoAddressThePositionFoundStartsTheSearchAroundIt_aFailedOneToasts() throws Exception {
        open(null);
        AMapLocation failed = new AMapLocation("lbs");
        // A location with an error code set shows the failure toast and starts no search.
        failed.setErrorCode(12);
        picker.onLocationChanged(failed);
        assertEquals("获取位置信息失败", ShadowToast.getTextOfLatestToast());
        assertTrue(places().isEmpty());

        AMapLocation found = new AMapLocation("lbs");
        found.setLatitude(39.9050);
        found.setLongitude(116.3970);
        // A found position moves the marker there and searches the places around it.
        found.setCityCode("010");
        picker.onLocationChanged(found);
        assertAt(39.9050, 116.3970, marker());
        waitFor(() -> !places().isEmpty());
        // Listed nearest first around the found point, with the first one selected.
        assertEquals(Arrays.asList("天安门广场", "人民大会堂", "国家博物馆", "天安门", "劳动人民文化宫", "中山公园"), places());
        assertEquals(0, selectedRow());
    }

    @Test
    public void okBeforeAnyPlaceAndASuggestionWithoutAPointDoNothing() {
        open(null); // nothing is listed until the position is found
        // With nothing listed, confirm neither finishes the picker nor answers the channel.
        picker.findViewById(R.id.tvOk).performClick();
        assertFalse(picker.isFinishing());
        assertFalse(reply.answered);

        Tip keyword = new Tip(); // a keyword-only suggestion: the service gives it no point
        keyword.setName("天安门");
        // The suggestion is delivered straight to the picker's tip callback, which shows it in
        // lvAuto.
        picker.onGetInputtips(Collections.singletonList(keyword), 1000);
        // Tapping a suggestion that has no point leaves the suggestions shown and moves nothing.
        tapRow(R.id.lvAuto, 0);
        assertEquals(View.VISIBLE, visibility(R.id.lvAuto));
    }

    @Test
    public void backFinishesWithoutAnswering() {
        open("天安门");
        // Both the back image and the system back finish the picker, and the reply, from the
        // second call, stays unanswered.
        picker.findViewById(R.id.imgBack).performClick();
        assertTrue(picker.isFinishing());
        open("天安门");
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertFalse(reply.answered);
    }
}

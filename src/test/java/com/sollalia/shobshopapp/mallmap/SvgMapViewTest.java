/*
 * Checks SvgMapView: the page it builds around a floor's SVG, and taps reported back from the
 * page's script. It also covers the error view on a failed SVG, scrolling to a preselected object,
 * and which store names are drawn at the current scale. Robolectric runs no JavaScript, so
 * TestMall.callScript makes the calls that the page's script would make.
 */
package com.sollalia.shobshopapp.mallmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sollalia.shobshopapp.R;
import com.sollalia.shobshopapp.data.SignsManager;

import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SvgMapViewTest {

    private static String storeName(MapActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtStoreName)).getText().toString();
    }

    @Test
    public void loadsTheSvgWithMapScriptClickableRoomsAndSignImages() {
        MapActivity activity = new TestMall().open("B1", null);
        String html = MallMapExample.html(activity);

        assertTrue(html.contains("function mapClick(evt)"));
        assertTrue(html.contains("onload=\"onInit()\""));
        for (String room : new String[]{"s12", "s13", "s14", "s15"}) {
            // Each room id must be followed, within the same tag, by the mapClick handler.
            assertTrue(room, Pattern.compile("id=\"" + room + "\"[^>]* onclick=\"mapClick\\(evt\\)\"").matcher(html).find());
        }
        assertTrue(html.contains("<image id=\"img-toilet\" onclick=\"signMapClick(evt)\""));
        assertFalse(html.contains("img-fountain"));
        // The base URL is the extracted sign folder, including the trailing slash of
        // getDestinationPath.
        assertEquals("file://" + SignsManager.getInstance().getDestinationPath(),
                shadowOf(TestMall.mapView(activity)).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void tapOnARoomOrSignShowsItsNameAndAnUnknownIdChangesNothing() throws Exception {
        MapActivity activity = new TestMall().open("B1", null);

        TestMall.callScript(activity, "onMapClick", "s13");
        assertEquals("Shoe Shop", storeName(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storeNameContainer).getVisibility());
        // A sign is reported under its image id with the img- prefix, and it still resolves to the
        // sign's name.
        TestMall.callScript(activity, "onMapClick", "img-toilet");
        assertEquals("Toilet", storeName(activity));
        TestMall.callScript(activity, "onMapClick", "s99");
        // An unknown id leaves the panel showing the previous name.
        assertEquals("Toilet", storeName(activity));
    }

    @Test
    public void failedSvgLoadShowsTheErrorView() {
        TestMall mall = new TestMall();
        // With no response registered for the SVG, its load fails and the screen shows the error
        // view.
        mall.responses.remove("/B1.svg");
        MapActivity activity = mall.open("B1", null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
    }

    /**
     * The first SVG is parsed while the map view is hidden, and under Robolectric a WebView gets no
     * frame from its provider: this gives it 300 x 200, parses the SVG again through Retry and
     * reports the SVG's offset in the page (5, 7) as map.js does.
     */
    private static SvgMapView layOut(MapActivity activity) throws Exception {
        SvgMapView view = TestMall.mapView(activity);
        // getWidth and getHeight are mRight minus mLeft and mBottom minus mTop, so these fields
        // set the size without a layout pass.
        ReflectionHelpers.setField(view, "mRight", 300);
        ReflectionHelpers.setField(view, "mBottom", 200);
        activity.findViewById(R.id.btnRetry).performClick();
        // Lets the main looper finish the work that Retry started before the script's onInit
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        TestMall.callScript(activity, "onInit", "5", "7");
        return view;
    }

    @Test
    public void preselectedRoomOrSignIsHighlightedAndScrolledTo() throws Exception {
        // The default scale for an SVG 400 wide in a view 300 wide is 300 / 400 * 6.
        float scale = 4.5f;
        SvgMapView view = layOut(new TestMall().open("B1", "s12"));
        assertEquals("javascript:selectedStore('s12');", shadowOf(view).getLastLoadedUrl());
        // Centred on the room: (5 + 10 + 50) × 4.5 = 292.5, cast to 292, minus half of 300 gives
        // 142.
        assertEquals((int) ((5 + 10 + 100 / 2) * scale) - 300 / 2, view.getScrollX());
        // Likewise, (7 + 10 + 25) × 4.5 = 189, minus half of 200 gives 89.
        assertEquals((int) ((7 + 10 + 50 / 2) * scale) - 200 / 2, view.getScrollY());

        MapActivity activity = new TestMall().open("B1", "toilet");
        assertEquals("Toilet", storeName(activity));
        view = layOut(activity);
        assertEquals("javascript:selectedSign('toilet');", shadowOf(view).getLastLoadedUrl());
        // A sign's own point is used with no half size added: (5 + 300) × 4.5 = 1372.5, cast to
        // 1372, minus 150 gives 1222.
        assertEquals((int) ((5 + 300) * scale) - 300 / 2, view.getScrollX());
        assertEquals((int) ((7 + 200) * scale) - 200 / 2, view.getScrollY());
    }

    private static String drawnText(SvgMapView view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        // Calls onDraw directly on an off-screen canvas; Robolectric's canvas records each
        // drawText call in order.
        view.onDraw(canvas);
        String text = "";
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            text += shadowOf(canvas).getDrawnTextEvent(i).text + "|";
        }
        return text;
    }

    @Test
    public void storeNamesAreDrawnWhereTheyFitAndLaidOutAgainAfterADoubleTap() throws Exception {
        SvgMapView view = layOut(new TestMall().open("B1", null));
        // At scale 4.5, Tea's 10 by 10 room is 45 pixels across and gets no name.
        assertEquals("Cafe|Shoe Shop||", drawnText(view));

        // Tea's room, 10 x 10, takes its name only at the double tap's scale, 300 / 400 * 7.
        long time = SystemClock.uptimeMillis();
        for (int[] event : new int[][]{{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}}) {
            // A down, an up after 50 ms and a second down after 150 ms make a double tap at the
            // view's centre, 150 by 100.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + event[0], event[1], 150, 100, 0));
        }
        // Runs a second's worth of main-looper tasks, so the zoom from the double tap takes effect
        // before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 5.25 the same room is 52.5 pixels across, which is enough for its name.
        assertEquals("Cafe|Shoe Shop|Tea||", drawnText(view));
    }
}

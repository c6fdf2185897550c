/*
 * Checks the map screen through its views: the floor buttons built from the map data, which button
 * is marked current, and the store panel for a preselected object. It also covers floor switches
 * that reuse cached map data, and the error view with Retry. Each test waits with
 * MallMapExample.await until the page it expects has loaded.
 */
package com.sollalia.shobshopapp.mallmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollalia.shobshopapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private static TextView floorButton(MapActivity activity, int index) {
        return (TextView) ((LinearLayout) activity.findViewById(R.id.floorContainer)).getChildAt(index);
    }

    /**
     * A current floor button has the black background and white text; every other button has the
     * white background and black text.
     */
    private static void assertFloorButton(MapActivity activity, int index, String name, boolean current) {
        TextView button = floorButton(activity, index);
        assertEquals(name, button.getText().toString());
        assertEquals(current ? R.drawable.btn_floor_black : R.drawable.btn_floor_white, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(current ? Color.WHITE : Color.BLACK, button.getCurrentTextColor());
    }

    @Test
    public void showsOneButtonPerFloorLastFirstAndThePreselectedStore() {
        MapActivity activity = new TestMall().open("B1", "s12");

        // Buttons run from the last floor to the first, so B1, the opened map, is at the bottom.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.floorContainer)).getChildCount());
        assertFloorButton(activity, 0, "2", false);
        assertFloorButton(activity, 1, "1", false);
        assertFloorButton(activity, 2, "B1", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storeNameContainer).getVisibility());
        assertEquals("Cafe", ((TextView) activity.findViewById(R.id.txtStoreName)).getText().toString());
        // The preselected store also shows its image, not only its name.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imvStore).getVisibility());
    }

    @Test
    public void opensWithTheStorePanelHiddenWhenNothingIsPreselected() {
        MapActivity activity = new TestMall().open("B1", null);

        // INVISIBLE keeps the panel's space in the layout, unlike the GONE used for the content
        // and error views.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.storeNameContainer).getVisibility());
    }

    @Test
    public void floorButtonLoadsThatFloorsMapAndAFetchedMapComesFromTheCache() throws Exception {
        TestMall mall = new TestMall();
        final MapActivity activity = mall.open("B1", "s12");

        floorButton(activity, 1).performClick();
        // The floor-one page is recognised by its room s21.
        MallMapExample.await(() -> MallMapExample.html(activity).contains("s21"));
        // F1.svg has no viewBox.
        assertTrue(MallMapExample.html(activity).contains("s21"));
        assertFloorButton(activity, 1, "1", true);
        assertFloorButton(activity, 2, "B1", false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.storeNameContainer).getVisibility());

        floorButton(activity, 2).performClick();
        MallMapExample.await(() -> MallMapExample.html(activity).contains("s12"));
        assertFloorButton(activity, 2, "B1", true);
        ArrayList<String> paths = new ArrayList<>();
        // Drains every recorded request; takeRequest with a zero timeout returns null once none is
        // left.
        for (RecordedRequest request; (request = mall.server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            paths.add(request.getPath());
        }
        assertTrue(paths.contains("/map?mapName=F1"));
        // B1 was fetched only once in all, so returning to it was served from MapDataManager's
        // cache.
        assertEquals(1, Collections.frequency(paths, "/map?mapName=B1"));
    }

    @Test
    public void firstFloorTapLoadsThatFloorWhenNoneIsCurrent() {
        TestMall mall = new TestMall();
        // Hall is none of the served floors, so no button starts out current; the tap must still
        // load floor 1.
        mall.serve("/map?mapName=Hall", "{\"svgUrl\":\"" + mall.server.url("/B1.svg") + "\",\"shops\":[]," + TestMall.FLOORS + "}");
        final MapActivity activity = mall.open("Hall", null);
        assertFloorButton(activity, 1, "1", false);

        floorButton(activity, 1).performClick();
        MallMapExample.await(() -> MallMapExample.html(activity).contains("s21"));
        assertFloorButton(activity, 1, "1", true);
    }

    @Test
    public void failedMapDataShowsTheErrorViewAndRetryLoadsTheSameMap() {
        TestMall mall = new TestMall();
        // Map.put returns the previous response, so ok keeps the working body for later.
        MockResponse ok = mall.responses.put("/map?mapName=B1", new MockResponse().setResponseCode(500).setBody("oops"));
        final MapActivity activity = mall.open("B1", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentContainer).getVisibility());

        // Restores the working response before Retry, which asks again for the same map name.
        mall.responses.put("/map?mapName=B1", ok);
        activity.findViewById(R.id.btnRetry).performClick();
        MallMapExample.await(() -> MallMapExample.html(activity) != null);

        assertEquals(View.GONE, activity.findViewById(R.id.errorView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentContainer).getVisibility());
        // Three buttons show that the floors were built from the retried data.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.floorContainer)).getChildCount());
    }
}

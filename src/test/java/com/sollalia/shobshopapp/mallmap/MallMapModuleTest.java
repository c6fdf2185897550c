/*
 * Checks the React Native entry point: the module's JavaScript name, and that openMap starts
 * MapActivity with its arguments as extras. After that, the activity requests the map from the
 * configured server using the configured parameter name.
 */
package com.sollalia.shobshopapp.mallmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sollalia.shobshopapp.data.SignsManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MallMapModuleTest {

    @Test
    public void thePackageRegistersTheModuleUnderTheNameJavaScriptUses() {
        assertEquals("MallMapManager", new TestMall().module.getName());
    }

    @Test
    public void configureThenOpenMapStartsTheMapScreenOnTheConfiguredServer() throws Exception {
        TestMall mall = new TestMall();
        // The sign store is already set up and holds the toilet image before any map opens.
        assertTrue(SignsManager.getInstance().hasSign("toilet"));

        mall.module.openMap("B1", "s12");
        Intent intent = shadowOf(mall.host).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("B1", intent.getStringExtra("mapName"));
        assertEquals("s12", intent.getStringExtra("selectedSvgId"));

        Robolectric.buildActivity(MapActivity.class, intent).setup();
        RecordedRequest request = mall.server.takeRequest(10, TimeUnit.SECONDS);
        // The parameter name from configure becomes the query key, here "mapName" with the value
        // B1.
        assertEquals("/map?mapName=B1", request.getPath());
    }
}

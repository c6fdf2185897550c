/*
 * Drives the mall map library end to end inside a JVM test and prints the screen's state instead
 * of asserting it. run reads its settings from system properties, builds the module with configure
 * and opens the map with open, which waits until the page or the error view appears. It then reads
 * the floor buttons, store panel, error view and clickable rooms from the activity. The other
 * tests reuse await and html.
 */
package com.sollalia.shobshopapp.mallmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sollalia.shobshopapp.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The example host: plays React Native's part for the library under Robolectric. It registers
 * MallMapPackage, calls configure and openMap as the app's JavaScript would, starts the MapActivity
 * that openMap asked for and prints what the screen shows. README's start command runs it against
 * the stand-in map-data server; the test run leaves it out. System properties: mapDataUrl,
 * parameterName, headers (Name=value,...), mapName, selectedSvgId.
 */
@RunWith(RobolectricTestRunner.class)
public class MallMapExample {

    @Test
    public void run() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JavaOnlyMap headers = new JavaOnlyMap();
        // Each comma-separated entry must contain '='; split with a limit of 2 keeps any further
        // '=' in the value, so "A=b=c" gives header A the value "b=c".
        for (String header : System.getProperty("headers", "X-Mall=sollalia").split(",")) {
            headers.putString(header.split("=", 2)[0], header.split("=", 2)[1]);
        }
        MallMapModule module = configure(host, System.getProperty("mapDataUrl", "http://localhost:8480/map"),
                System.getProperty("parameterName", "mapName"), headers);
        // selectedSvgId has no default, so without the property null is passed and nothing is
        // preselected.
        final MapActivity activity = open(host, module, System.getProperty("mapName", "B1"), System.getProperty("selectedSvgId"));

        String floors = "";
        LinearLayout floorContainer = (LinearLayout) activity.findViewById(R.id.floorContainer);
        for (int i = 0; i < floorContainer.getChildCount(); i++) {
            TextView button = (TextView) floorContainer.getChildAt(i);
            // The current floor is recognised by its white text, the colour that the map screen
            // gives only to the current floor's button.
            floors += " [" + button.getText() + (button.getCurrentTextColor() == Color.WHITE ? " (current)]" : "]");
        }
        System.out.println("Floor buttons:" + floors);
        boolean panel = activity.findViewById(R.id.storeNameContainer).getVisibility() == View.VISIBLE;
        System.out.println("Store panel: " + (panel ? "shown, " + ((TextView) activity.findViewById(R.id.txtStoreName)).getText() : "hidden"));
        System.out.println("Error view: " + (activity.findViewById(R.id.errorView).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        String rooms = "";
        // html stays null when the load failed or did not finish within await's limit, so the room
        // scan is skipped.
        if (html(activity) != null) {
            // Rooms are the elements whose onclick calls mapClick(evt); their ids are listed in
            // document order.
            for (Element room : Jsoup.parse(html(activity)).select("[onclick=mapClick(evt)]")) {
                rooms += " " + room.id();
            }
        }
        System.out.println("Rooms in the map view:" + rooms);
    }

    /**
     * What React Native does for an app that lists MallMapPackage, then the app's configure call.
     */
    static MallMapModule configure(Activity host, String mapDataUrl, String parameterName, JavaOnlyMap headers) {
        ReactApplicationContext context = new ReactApplicationContext(host);
        // Makes host the context's current activity, which is where openMap's start request shows
        // up.
        context.onHostResume(host);
        // The package's first and only module is the MallMapModule.
        MallMapModule module = (MallMapModule) new MallMapPackage().createNativeModules(context).get(0);
        module.configure(JavaOnlyMap.of("mapDataUrl", mapDataUrl, "parameterName", parameterName, "headers", headers));
        return module;
    }

    /**
     * openMap, then the MapActivity it asked for, once its map has been loaded or has failed.
     */
    static MapActivity open(Activity host, MallMapModule module, String mapName, String selectedSvgId) {
        module.openMap(mapName, selectedSvgId);
        // Robolectric records the intent instead of launching it, so the test takes the intent and
        // builds the activity itself.
        Intent intent = shadowOf(host).getNextStartedActivity();
        final MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Either outcome ends the wait; callers tell the two apart by checking html for
                // null.
                return html(activity) != null || activity.findViewById(R.id.errorView).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // idleFor advances the looper's clock and runs the tasks due by then, while the sleep
            // gives OkHttp's threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs anything posted after the last check, so the caller sees a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The page that the map view was given, or null.
     */
    static String html(Activity activity) {
        // Only the last loadDataWithBaseURL call is kept, so after a floor change this is the
        // newest page.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((SvgMapView) activity.findViewById(R.id.imvMap)).getLastLoadDataWithBaseURL();
        return loaded == null ? null : loaded.data;
    }
}

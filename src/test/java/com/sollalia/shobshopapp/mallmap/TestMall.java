/*
 * Builds a three-floor test mall: a MockWebServer answers each request by looking up its path,
 * query included, in the shared responses map, and gives 404 for anything not registered. The
 * constructor registers the B1 and F1 data and SVGs, then configures the module against the
 * server's base URL. Tests then open the map screen on a floor through open. callScript reaches
 * the view's JavaScript interface by reflection, then drains the main looper so that work the call
 * posted has run before assertions.
 */
package com.sollalia.shobshopapp.mallmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.sollalia.shobshopapp.R;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The tests' mall, served by a MockWebServer by request path, and the map screen opened on it the
 * way a React Native app does: MallMapPackage's module, configure, then openMap.
 */
class TestMall {
    /**
     * Spliced into both map-data bodies, so every served floor lists the same three floors, each
     * pairing a display name with the mapName used to fetch it.
     */
    static final String FLOORS = "\"floors\":[{\"name\":\"B1\",\"mapName\":\"B1\"},{\"name\":\"1\",\"mapName\":\"F1\"},{\"name\":\"2\",\"mapName\":\"F2\"}]";
    /**
     * Rooms use one element of each shape kind: path, polygon, rect and polyline. s15 has no shop
     * in the B1 data, and the fountain sign has no sign entry.
     */
    static final String B1_SVG = "<svg width=\"400\" height=\"300\" viewBox=\"0 0 400 300\">"
            + "<g id=\"rooms\"><path id=\"s12\" d=\"M10,10 H110 V60 Z\"/><polygon id=\"s13\" points=\"150,10 250,10 250,60\"/>"
            + "<rect id=\"s14\" x=\"300\" y=\"100\" width=\"10\" height=\"10\"/><polyline id=\"s15\" points=\"10,200 60,250\"/></g>"
            + "<g id=\"signs\"><rect id=\"toilet\" x=\"300\" y=\"200\" width=\"20\" height=\"20\"/><rect id=\"fountain\" x=\"350\" y=\"200\" width=\"20\" height=\"20\"/></g></svg>";

    /**
     * A concurrent map, because MockWebServer runs the dispatcher on its own threads while test
     * threads may call serve.
     */
    final ConcurrentHashMap<String, MockResponse> responses = new ConcurrentHashMap<>();
    final MockWebServer server = new MockWebServer();
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    final MallMapModule module;

    TestMall() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The key is the full path with its query, so only an exact string such as
                // /map?mapName=B1 matches; F2 is never registered and gets 404.
                MockResponse response = responses.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        // base ends with "/", so base + "B1.svg" is fetched as /B1.svg, matching the key served
        // below.
        String base = server.url("/").toString();
        serve("/map?mapName=B1", "{\"svgUrl\":\"" + base + "B1.svg\",\"shops\":[{\"name\":\"Cafe\",\"svgId\":\"s12\",\"logoUrl\":\"" + base
                + "cafe.png\"},{\"name\":\"Shoe Shop\",\"svgId\":\"s13\"},{\"name\":\"Tea\",\"svgId\":\"s14\"}],"
                + "\"signs\":[{\"name\":\"Toilet\",\"svgId\":\"toilet\"}]," + FLOORS + "}");
        serve("/map?mapName=F1", "{\"svgUrl\":\"" + base + "F1.svg\",\"shops\":[]," + FLOORS + "}");
        serve("/B1.svg", B1_SVG);
        serve("/F1.svg", "<svg width=\"400\" height=\"300\"><g id=\"rooms\"><rect id=\"s21\" x=\"10\" y=\"10\" width=\"50\" height=\"50\"/></g></svg>");

        // The module gets the endpoint base + "map", the query parameter name "mapName" and one
        // extra header; the registered /map?mapName=... keys rely on requests taking that form.
        module = MallMapExample.configure(host, base + "map", "mapName", JavaOnlyMap.of("X-Mall", "sollalia"));
    }

    void serve(String path, String body) {
        // A later call for the same path replaces the earlier response.
        responses.put(path, new MockResponse().setBody(body));
    }

    MapActivity open(String mapName, String selectedSvgId) {
        return MallMapExample.open(host, module, mapName, selectedSvgId);
    }

    static SvgMapView mapView(Activity activity) {
        return (SvgMapView) activity.findViewById(R.id.imvMap);
    }

    /**
     * Calls the "SollaLia" interface object as map.js does, then lets the posted work run.
     */
    static void callScript(Activity activity, String method, String... args) throws Exception {
        Object bridge = shadowOf(mapView(activity)).getJavascriptInterface("SollaLia");
        // Every parameter is typed String, so a method with that name and argument count but other
        // parameter types is not found, and getMethod throws NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Needed when the interface object's class is not public, since reflection otherwise
        // refuses even its public methods.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // Advances the main looper's clock by one second, running everything posted or delayed
        // within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

/*
 * Checks how MapDataManager fetches and caches map data: the request it sends, and how the JSON
 * becomes a Map. It also checks that a second request for the same name is answered from memory
 * and that a failed parse is not cached. getMap turns the asynchronous listener into a blocking
 * call.
 */
package com.sollalia.shobshopapp.mallmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MapDataManagerTest {

    /**
     * The map, or the error message as a String.
     */
    private static Object getMap(String mapName) throws Exception {
        final CompletableFuture<Object> result = new CompletableFuture<>();
        MapDataManager.getInstance().getMap(mapName, new MapDataManager.MapDataListener() {
            @Override
            public void onResult(Map map) {
                // Whichever listener method runs first completes the future; any later completion
                // is ignored.
                result.complete(map);
            }

            @Override
            public void onError(String message) {
                // String.valueOf turns a null message into "null", so an error can still be told
                // apart from a map.
                result.complete(String.valueOf(message));
            }
        });
        // Throws TimeoutException if neither callback arrives within ten seconds.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void fetchesTheMapWithTheConfiguredParameterAndHeadersThenServesItFromTheCache() throws Exception {
        TestMall mall = new TestMall();
        Map map = (Map) getMap("B1");

        RecordedRequest request = mall.server.takeRequest();
        assertEquals("/map?mapName=B1", request.getPath());
        assertEquals("sollalia", request.getHeader("X-Mall"));
        assertEquals(mall.server.url("/B1.svg").toString(), map.getSvgUrl());
        assertEquals("Shoe Shop", map.getObject("s13").getName());
        assertEquals(MapObject.ObjectType.SIGN, map.getObject("toilet").getType());
        // The shops and signs together hold four distinct svgIds.
        assertEquals(4, map.getObjectMap().size());
        assertEquals("F1", map.getFloors()[1].getMapName());
        assertEquals("F2", map.getFloor("2").getMapName());
        assertNull(map.getFloor("3"));

        // The same instance is returned, not an equal copy, and no second request is sent.
        assertTrue(map == getMap("B1"));
        assertEquals(1, mall.server.getRequestCount());
    }

    @Test
    public void aBodyWithoutSvgUrlEndsInAnErrorAndIsFetchedAgainLater() throws Exception {
        TestMall mall = new TestMall();
        mall.serve("/map?mapName=B1", "{\"shops\":[],\"floors\":[]}");

        assertTrue(getMap("B1") instanceof String);
        assertTrue(getMap("B1") instanceof String);
        // Neither failure was cached, so each call sent its own request.
        assertEquals(2, mall.server.getRequestCount());
    }
}

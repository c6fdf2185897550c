/*
 * Holds one process-wide manager that fetches map descriptions over HTTP with OkHttp and caches
 * the parsed Map objects by map name. newInstance must run before getInstance, which returns null
 * until then. getMap answers a cached map synchronously on the caller's thread. Otherwise it
 * enqueues a GET whose callbacks run on an OkHttp worker thread, so listeners must move UI work to
 * the main thread themselves. Only fully parsed maps are cached, so after a failure the next
 * request fetches again.
 */
package com.sollalia.shobshopapp.mallmap;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDataManager {

    private static MapDataManager self;

    private String mapDataUrl;
    private String parameterName;
    private HashMap<String, Object> headers;
    private java.util.Map<String, Map> mapDict;
    private OkHttpClient client = new OkHttpClient();

    public static void newInstance(String mapDataUrl, String parameterName, HashMap<String, Object> headers) {
        self = new MapDataManager(mapDataUrl, parameterName, headers);
    }

    public static MapDataManager getInstance() {
        return self;
    }

    public MapDataManager(String mapDataUrl, String parameterName, HashMap<String, Object> headers) {
        this.mapDataUrl = mapDataUrl;
        this.parameterName = parameterName;
        this.headers = headers;
        // Synchronized, because maps are cached on OkHttp's thread and read on the caller's.
        this.mapDict = Collections.synchronizedMap(new HashMap<String, Map>());
    }

    public void getMap(String mapName, MapDataListener listener) {
        // On a cache hit the listener is called before getMap returns.
        Map map = mapDict.get(mapName);
        if (map != null) {
            listener.onResult(map);
        } else {
            fetchMap(mapName, listener);
        }
    }

    private void fetchMap(final String mapName, final MapDataListener listener) {
        // Adds the map name as a query parameter. For example, parameterName "map" and mapName
        // "B1" add map=B1, joined with & when the URL already has a query.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(mapDataUrl).newBuilder();
        urlBuilder.addQueryParameter(parameterName, mapName);

        Headers.Builder headerBuilder = new Headers.Builder();
        for (java.util.Map.Entry<String, Object> entry : headers.entrySet()) {
            // Values are sent as their toString form. A JavaScript number comes through toHashMap
            // as a Double, so 5 is sent as "5.0".
            headerBuilder.add(entry.getKey(), entry.getValue().toString());
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .headers(headerBuilder.build())
                .build();

        // enqueue returns at once; both callbacks below run on an OkHttp background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                listener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseString = response.body().string();
                    JSONObject json = new JSONObject(responseString);
                    // svgUrl, shops and floors are required, and getString and getJSONArray throw
                    // JSONException when they are missing. Fields inside each entry use optString,
                    // which yields "" for a missing key.
                    String svgUrl = json.getString("svgUrl");

                    JSONArray shopJsonArray = json.getJSONArray("shops");
                    MapObject[] shops = new MapObject[shopJsonArray.length()];
                    for (int i = 0; i < shopJsonArray.length(); i++) {
                        JSONObject shopJson = shopJsonArray.getJSONObject(i);
                        shops[i] = new MapObject(
                                shopJson.optString("name"),
                                shopJson.optString("svgId"),
                                shopJson.optString("logoUrl"),
                                MapObject.ObjectType.SHOP
                        );
                    }

                    MapObject[] signs;
                    if (json.has("signs")) {
                        JSONArray signJsonArray = json.getJSONArray("signs");
                        signs = new MapObject[signJsonArray.length()];
                        for (int i = 0; i < signJsonArray.length(); i++) {
                            JSONObject signJson = signJsonArray.getJSONObject(i);
                            signs[i] = new MapObject(
                                    signJson.optString("name"),
                                    signJson.optString("svgId"),
                                    signJson.optString("logoUrl"),
                                    MapObject.ObjectType.SIGN
                            );
                        }
                    } else {
                        // An empty array when signs are missing, so Map always receives a non-null
                        // array.
                        signs = new MapObject[0];
                    }

                    JSONArray floorJsonArray = json.getJSONArray("floors");
                    Floor[] floors = new Floor[floorJsonArray.length()];
                    for (int i = 0; i < floorJsonArray.length(); i++) {
                        JSONObject floorJson = floorJsonArray.getJSONObject(i);
                        floors[i] = new Floor(
                                floorJson.optString("name"),
                                floorJson.optString("mapName")
                        );
                    }

                    Map map = new Map(mapName, svgUrl, shops, signs, floors);
                    // Cached only after every section has parsed, so a malformed response is never
                    // stored.
                    mapDict.put(mapName, map);
                    listener.onResult(map);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onError(e.getMessage());
                } catch (JSONException ex) {
                    // Malformed JSON reaches the listener as an error message, and nothing is
                    // cached.
                    listener.onError(ex.getMessage());
                }
            }
        });
    }

    public interface MapDataListener {
        void onResult(Map map);

        void onError(String message);
    }
}

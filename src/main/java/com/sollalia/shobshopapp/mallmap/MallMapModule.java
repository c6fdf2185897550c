/*
 * Exposes the mall map to React Native under the name "MallMapManager". JavaScript must call
 * configure before openMap, because the map screen's presenter fetches through the MapDataManager
 * instance that configure creates.
 */
package com.sollalia.shobshopapp.mallmap;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.sollalia.shobshopapp.data.SignsManager;

import java.util.HashMap;

public class MallMapModule extends ReactContextBaseJavaModule {

    public MallMapModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void configure(ReadableMap options) {
        String mapDataUrl = options.getString("mapDataUrl");
        String parameterName = options.getString("parameterName");
        // The "headers" key is optional. Without it an empty map is used, so fetched requests
        // carry no extra headers.
        HashMap<String, Object> headers = (options.hasKey("headers")) ? options.getMap("headers").toHashMap() : new HashMap<String, Object>();
        SignsManager.newInstance(getCurrentActivity());
        // Replaces any earlier manager, so maps cached by a previous configure are dropped.
        MapDataManager.newInstance(mapDataUrl, parameterName, headers);
    }

    @ReactMethod
    public void openMap(String mapName, String selectedSvgId) {
        // The map name and the SVG id travel as intent extras and are read back in
        // MapActivity.onCreateContent.
        Intent intent = MapActivity.newInstance(getCurrentActivity(), mapName, selectedSvgId);
        getCurrentActivity().startActivity(intent);
    }

    @Override
    public String getName() {
        return "MallMapManager";
    }
}

/*
 * Drives the map screen. It loads a map by name through MapDataManager, then pushes floors, floor
 * selection, store selection and the SVG to the view. It keeps the map name and SVG id from the
 * intent, the name last requested (used for retry) and the Map last loaded. Results can arrive
 * synchronously from the cache or on OkHttp's thread, so the view work in onResult and onError is
 * posted to the main looper. The preselected store applies only while the loaded map is the one
 * named in the intent.
 */
package com.sollalia.shobshopapp.mallmap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sollalia.shobshopapp.BaseMVP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MapPresenter implements BaseMVP.Presenter, MapDataManager.MapDataListener {
    private final String TAG = MapPresenter.class.getSimpleName();

    private Context mContext;
    private MapView mView;
    private String initialMapName;
    private String initialSelectedSvgId;
    private String currentMapName;
    private Map currentMap;
    private HashMap<String, MapObject> storeSvgIdModels;

    public MapPresenter(Context context, String mapName, String selectedSvgId) {
        mContext = context;
        // The context must also implement MapView, or this cast throws ClassCastException.
        mView = (MapView) context;
        initialMapName = mapName;
        initialSelectedSvgId = selectedSvgId;
    }

    private void loadMap(String mapName) {
        // Recorded before the fetch so that reloadMap retries a map that failed to load.
        this.currentMapName = mapName;
        mView.showError(false);
        mView.showLoading(true);
        MapDataManager.getInstance().getMap(mapName, this);
    }

    public void onMapClick(String svgId) {
        // Clicks on areas that are not among the loaded map's objects are ignored.
        MapObject mapObject = storeSvgIdModels.get(svgId);
        if (mapObject != null) {
            mView.showStoreName(mapObject);
        }
    }

    public void onFloorClick(String floorName) {
        Floor floor = currentMap.getFloor(floorName);
        if (floor != null) {
            // Loads only when the floor points at another map. For example, with floors 1F→"A1"
            // and 2F→"A2" while A1 is shown, clicking 2F loads A2 and clicking 1F does nothing.
            if (!floor.getMapName().equals(currentMap.getName())) {
                loadMap(floor.getMapName());
            }
        }
    }

    public void reloadMap() {
        loadMap(currentMapName);
    }

    @Override
    public void getData() {
        loadMap(initialMapName);
    }

    @Override
    public void onInit() {
        getData();
    }

    @Override
    public void onStart() {

    }


    @Override
    public void onResult(final Map map) {
        Log.i(TAG, "Map data = " + map.toString());
        currentMap = map;
        storeSvgIdModels = map.getObjectMap();
        mView.setSvgIdStore(map.getObjectMap());
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> floorNames = new ArrayList<>();
                String currentFloor = "";

                MapObject selectedMapObject = null;
                // Preselection applies only to the map from the intent. After moving to another
                // floor's map no store is preselected, and moving back selects it again.
                if (map.getName().equals(initialMapName)) {
                    selectedMapObject = map.getObject(initialSelectedSvgId);
                }

                for (Floor floor : map.getFloors()) {
                    floorNames.add(floor.getName());
                    // currentFloor becomes the last floor whose mapName matches the loaded map. It
                    // stays "" when none matches, and then no floor button is highlighted.
                    if (floor.getMapName().equals(map.getName())) {
                        currentFloor = floor.getName();
                    }
                }

                // Reverses the data order, so floors ["1F","2F","3F"] are listed as 3F, 2F, 1F.
                Collections.reverse(floorNames);

                mView.showFloor(floorNames);
                // Must follow showFloor, because selectedFloor searches the buttons that showFloor
                // creates.
                mView.selectedFloor(currentFloor);

                if (selectedMapObject != null) {
                    mView.selectedStore(selectedMapObject.getSvgId());
                    mView.showStoreName(selectedMapObject);
                    mView.showMap(map.getSvgUrl(), selectedMapObject.getSvgId(), "");
                } else {
                    mView.selectedStore(null);
                    mView.hideStoreName();
                    mView.showMap(map.getSvgUrl(), "", "");
                }
            }
        });
    }

    @Override
    public void onError(String errorMessage) {
        Log.e(TAG, "Get map data failed: " + errorMessage);
        currentMap = null;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Makes the map view visible again, then showError swaps the whole content area
                // for the error view.
                mView.showLoading(false);
                mView.showError(true);
            }
        });
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy(boolean isFinishing) {

    }
}

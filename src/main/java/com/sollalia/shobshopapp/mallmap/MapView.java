/*
 * The calls MapPresenter uses to drive the map screen; MapActivity implements them, and the
 * presenter posts them to the main thread once map data arrives.
 */
package com.sollalia.shobshopapp.mallmap;

import com.sollalia.shobshopapp.BaseMVP;

import java.util.ArrayList;
import java.util.HashMap;

public interface MapView extends BaseMVP.View {
    void showFloor(ArrayList<String> floorNames);

    void showStoreName(MapObject mapObject);

    void hideStoreName();

    void selectedStore(String svgId);

    /**
     * floorName is matched against the floor buttons' tags.
     */
    void selectedFloor(String floorName);

    /**
     * The presenter passes "" for idSelected when nothing is preselected, and always passes "" for
     * baseStoreId.
     */
    void showMap(String url, String idSelected, String baseStoreId);

    void setSvgIdStore(HashMap<String, MapObject> storeSvgIdModels);
}

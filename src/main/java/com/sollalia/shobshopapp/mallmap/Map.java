/*
 * Holds a map's parsed data and indexes its shops and signs by svgId once, at construction, so
 * taps and preselection can look up an object in constant time. Floors are found by name.
 */
package com.sollalia.shobshopapp.mallmap;

import java.util.Arrays;
import java.util.HashMap;

/**
 * One parsed map: its SVG, the shops and signs on it keyed by svgId, and the floors of the mall.
 */
public class Map {

    private String name;
    private String svgUrl;
    private MapObject[] shops;
    private MapObject[] signs;
    private Floor[] floors;
    private HashMap<String, MapObject> objectMap;

    public Map(String name, String svgUrl, MapObject[] shops, MapObject[] signs, Floor[] floors) {
        this.name = name;
        this.svgUrl = svgUrl;
        this.shops = shops;
        this.signs = signs;
        this.floors = floors;
        // The index is built from the arrays as passed, so both must be non-null, and later
        // changes to their elements do not update it.
        this.objectMap = new HashMap<>();
        for (MapObject shop : shops) {
            objectMap.put(shop.getSvgId(), shop);
        }
        // Signs go in after shops, so a sign that shares a shop's svgId replaces it in the index,
        // and a repeated svgId keeps only its last object.
        for (MapObject sign : signs) {
            objectMap.put(sign.getSvgId(), sign);
        }
    }

    public String getName() {
        return name;
    }

    public String getSvgUrl() {
        return svgUrl;
    }

    /**
     * In JSON order.
     */
    public Floor[] getFloors() {
        return floors;
    }

    /**
     * Null when no floor has that name.
     */
    public Floor getFloor(String floorName) {
        // A linear scan in JSON order, in which the first floor with an equal name wins.
        for (Floor floor : floors) {
            if (floor.getName().equals(floorName)) {
                return floor;
            }
        }
        return null;
    }

    public HashMap<String, MapObject> getObjectMap() {
        return objectMap;
    }

    /**
     * Null when no shop or sign has that svgId.
     */
    public MapObject getObject(String svgId) {
        return objectMap.get(svgId);
    }

    public String toString() {
        return "{name: " + name +
                ", svgUrl: " + svgUrl +
                ", shops: " + Arrays.toString(shops) +
                ", signs: " + Arrays.toString(signs) +
                ", floors: " + Arrays.toString(floors) + "}";
    }
}

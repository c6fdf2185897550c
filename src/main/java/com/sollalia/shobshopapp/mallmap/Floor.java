/*
 * An immutable pair of a floor's display name and the name of the map that is loaded for it;
 * toString is for logging.
 */
package com.sollalia.shobshopapp.mallmap;

/**
 * One floor button: its name and the map name that holds that floor.
 */
public class Floor {

    private String name;
    private String mapName;

    public Floor(String name, String mapName) {
        this.name = name;
        this.mapName = mapName;
    }

    public String getName() {
        return name;
    }

    public String getMapName() {
        return mapName;
    }

    public String toString() {
        return "{name: " + name +
                ", mapName: " + mapName + "}";
    }
}

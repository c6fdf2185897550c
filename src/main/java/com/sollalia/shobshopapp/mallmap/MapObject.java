/*
 * An immutable record for one clickable area of the SVG map: a shop or a sign, identified by
 * svgId, with a name and a logo URL that may be "".
 */
package com.sollalia.shobshopapp.mallmap;

class MapObject {

    private String name;
    private String svgId;
    private String logoUrl;
    private ObjectType type;

    public MapObject(String name, String svgId, String logoUrl, ObjectType type) {
        this.name = name;
        this.svgId = svgId;
        this.logoUrl = logoUrl;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getSvgId() {
        return svgId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public ObjectType getType() {
        return type;
    }

    /**
     * Used when the presenter logs a loaded Map's contents.
     */
    public String toString() {
        return "{name: " + name +
                ", svgId: " + svgId +
                ", logoUrl: "+ logoUrl +
                ", type: "+ type +"}";
    }

    public enum ObjectType {
        SHOP, SIGN
    }
}

/*
 * Holds a place's location as nullable latitude and longitude values.
 */
package com.gallerex.taxiyes.Models;

public class PlaceGeometry {
    public PlaceLocation location;

    public class PlaceLocation {
        public Double lat;

        public Double lng;
    }
}

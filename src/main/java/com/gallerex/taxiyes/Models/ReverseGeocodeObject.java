/*
 * Holds a reverse-geocode reply: a status string and the places found.
 */
package com.gallerex.taxiyes.Models;

import java.util.List;

public class ReverseGeocodeObject {
    public String status;

    public List<PlaceObject> results;
}

/*
 * Holds a place-details reply: one place result and a status string.
 */
package com.gallerex.taxiyes.Models;

public class PlaceDetailsObject {
    public PlaceObject result;

    public String status;
}

/*
 * Describes a driver's identity, vehicle, score and current position for display and favouriting.
 */
package com.gallerex.taxiyes.Models;

public class Driver {
    public String ID;

    public String Name;

    public String PlateNo;

    public String Phone;

    public String Model;

    public String Color;

    public String License;

    public String Vehicle;

    public String Photo;

    public int Score;

    /**
     * Starts as a zero coordinate pair, so Lat and Long can be read before any position arrives.
     */
    public Coords Coords = new Coords();

    /**
     * Starts false, so a driver counts as non-favourite until set.
     */
    public boolean IsFavouriteDriver = false;

    public class Coords {
        public double Lat = 0.0d;

        public double Long = 0.0d;
    }
}

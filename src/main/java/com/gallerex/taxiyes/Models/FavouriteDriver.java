/*
 * Holds a favourited driver as a split name, taxi details, score, contact, photo and review count.
 */
package com.gallerex.taxiyes.Models;

public class FavouriteDriver {
    public String ID;

    public NameObject Name;

    public TaxiDetailsObject TaxiDetails;

    public int Score;

    public String Mobile;

    public String Photo;

    public int ReviewCnt;

    /**
     * An inner class, so creating one needs an enclosing FavouriteDriver instance.
     */
    public class TaxiDetailsObject {
        public String Model;

        public String NumberPlate;

        public String Vehicle;
    }
}

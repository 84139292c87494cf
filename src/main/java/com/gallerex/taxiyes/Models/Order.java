/*
 * Holds one trip: status, cost, timing, start and end addresses, assigned driver, waiting state
 * and route points. Most fields start as empty strings, zeros or new objects, so a freshly built
 * Order has no null fields.
 */
package com.gallerex.taxiyes.Models;

import java.util.ArrayList;

public class Order {
    public String UserName = "";

    public String ID = "";

    public String Status = "";

    public String DistToArrive = "";

    public String Created = "";

    public String LastUpdated = "";

    public String Cost = "";

    public AddressObject Start = new AddressObject();

    public AddressObject End = new AddressObject();

    /**
     * An inner class, so each AddressObject is tied to an enclosing Order instance.
     */
    public class AddressObject {
        public String LocationTitle = "";

        /**
         * Starts as an empty list.
         */
        public ArrayList<Double> Coords = new ArrayList<Double>();
    }

    /**
     * Starts as a blank Driver, so driver fields can be read before one is assigned.
     */
    public Driver DriverDetails = new Driver();

    public Long TimeToArrive = 0L;

    public float TripDistance = 0.0F;

    public Long TripDuration = 0L;

    public String NoteToDriver = "";

    public Long WaitingDuration = 0L;

    public String WaitingCost = "";

    public Boolean WaitingMode = false;

    /**
     * Each Double array holds one point of the route, in the order the points were added.
     */
    public ArrayList<Double[]> RoutePoints = new ArrayList<Double[]>();
}

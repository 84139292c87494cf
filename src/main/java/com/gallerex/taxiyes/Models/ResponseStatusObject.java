/*
 * Holds a general server reply: status, error and whichever order, message, photo, passenger or
 * favourite-driver data the call returns.
 */
package com.gallerex.taxiyes.Models;

import java.util.List;

public class ResponseStatusObject {

    public String Status;

    public String err;

    public String OrderID;

    public Order Order;

    public List<SavedMessage> Messages;

    public String Photo;

    public Passenger Data;

    public List<FavouriteDriver> FavouriteDrivers;

}

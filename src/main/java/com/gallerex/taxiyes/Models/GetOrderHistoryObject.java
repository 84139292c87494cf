/*
 * Holds an order-history reply: a status string and the list of trips.
 */
package com.gallerex.taxiyes.Models;

import java.util.List;

public class GetOrderHistoryObject {
    public String Status;

    public List<Order> Trips;
}

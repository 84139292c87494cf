/*
 * Groups a route result as point maps with a duration and a distance.
 */
package com.gallerex.taxiyes.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Direction output class
 */
public class DirectionOutput {
    /**
     * Each inner list is one path of points, and each point is a map of string keys to string
     * values.
     */
    public ArrayList<List<HashMap<String, String>>> Routes;

    public Long Duration;

    public String Distance;
}

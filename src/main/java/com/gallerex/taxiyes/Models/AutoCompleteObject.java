/*
 * Holds an autocomplete reply: predicted places plus a status string.
 */
package com.gallerex.taxiyes.Models;

import java.util.List;

public class AutoCompleteObject {
    public List<PlaceObject> predictions;

    public String status;
}

// Part of a small replacement of the TaxiYes server and of the Places/Geocoding services for running and
// testing the app here: autocomplete, place details and reverse geocoding over the places in places.json.
package com.gallerex.taxiyes.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class Places {
    static final int GEOCODE_RESULTS = 5;

    static class Place {
        String place_id;
        String description;
        double lat;
        double lng;
    }

    static class PlaceList {
        List<Place> places = new ArrayList<Place>();
    }

    private final List<Place> places;

    Places(List<Place> places) {
        this.places = places;
    }

    /** GET maps/api/place/autocomplete/json?input=TEXT: places whose description holds every typed word. */
    JsonObject autocomplete(String input) {
        // Predictions here carry only description and place_id. The Places Autocomplete service
        // also returns fields such as terms, types and matched_substrings.
        String[] words = input.toLowerCase(Locale.ROOT).trim().split("\\s+");
        JsonArray predictions = new JsonArray();
        for (Place place : places) {
            String description = place.description.toLowerCase(Locale.ROOT);
            boolean all = !input.trim().isEmpty();
            for (String word : words) {
                all = all && description.contains(word);
            }
            if (all) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", place.description);
                prediction.addProperty("place_id", place.place_id);
                predictions.add(prediction);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        answer.add("predictions", predictions);
        return answer;
    }

    /** GET maps/api/place/details/json?placeid=ID */
    JsonObject details(String placeId) {
        JsonObject answer = new JsonObject();
        for (Place place : places) {
            if (place.place_id.equals(placeId)) {
                answer.addProperty("status", "OK");
                answer.add("result", result(place));
                return answer;
            }
        }
        answer.addProperty("status", placeId.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND");
        return answer;
    }

    /** GET maps/api/geocode/json?latlng=LAT,LNG: the nearest places, nearest first. */
    JsonObject geocode(String latlng) {
        JsonObject answer = new JsonObject();
        JsonArray results = new JsonArray();
        answer.add("results", results);
        final double lat;
        final double lng;
        try {
            String[] parts = latlng.split(",");
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            answer.addProperty("status", "INVALID_REQUEST");
            return answer;
        }
        List<Place> sorted = new ArrayList<Place>(places);
        Collections.sort(sorted, (a, b) -> Double.compare(distance(lat, lng, a), distance(lat, lng, b)));
        // Returns at most five places from places.json, nearest first. The Geocoding service
        // instead returns addresses of several types for the point itself.
        for (Place place : sorted.subList(0, Math.min(GEOCODE_RESULTS, sorted.size()))) {
            results.add(result(place));
        }
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return answer;
    }

    /**
     * Results hold only place_id, formatted_address and geometry.location. Place Details and
     * Geocoding results also carry address_components and types.
     */
    private static JsonObject result(Place place) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", place.lat);
        location.addProperty("lng", place.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("place_id", place.place_id);
        result.addProperty("formatted_address", place.description);
        result.add("geometry", geometry);
        return result;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat, double lng, Place place) {
        double dLat = Math.toRadians(place.lat - lat);
        double dLng = Math.toRadians(place.lng - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(place.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

/*
 * Keeps the current passenger as a process-wide singleton and persists it as JSON in private
 * SharedPreferences. getInstance lazily creates the object and fills in a placeholder photo.
 * save() writes the object it is called on, while reload() reads the stored JSON and installs the
 * result with setInstance instead of changing the object it was called on. A reference taken from
 * getInstance before reload() therefore still points to the old object, so callers should fetch
 * the instance again afterwards.
 */
package com.gallerex.taxiyes.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gallerex.taxiyes.TaxiYesApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class Passenger {

    public String ID = "";

    public String Email = "";

    public String FullName = "";

    public String Photo = "";

    public Order CurrentOrder;

    public List<FavouriteDriver> FavouriteDrivers;

    public MobileObject Mobile;

    /**
     * Starts as a zero pair so both elements can be read before a location is set.
     */
    public Double[] Coords = {0.0, 0.0};

    public PassengerLocation Location;

    public boolean isRegistered = false;

    /**
     * Volatile so a thread that sees a non-null instance outside the lock also sees it fully
     * built.
     */
    static private volatile Passenger instance = null;

    static private String strPrefKey = "passenger_details";
    static private String strPrefPsngKey = "passenger";
    /**
     * Date pattern given to Gson in save() and reload(), so Date values are written and read in
     * the same format.
     */
    static private String strDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Lock shared by getInstance and setInstance for creating and swapping the singleton.
     */
    static private Object mutex = new Object();

    /**
     * Checks for null once without the lock and again inside it, so only one thread creates the
     * first instance while later calls skip locking. Each call then replaces an empty Photo with
     * the placeholder URL, so the returned object shows a photo whenever Photo is "".
     */
    public static Passenger getInstance() {
        if(instance == null) {
            synchronized (mutex) {
                if (instance == null)
                    instance = new Passenger();
            }
        }

        // Fall back to the placeholder photo when none is set
        if (instance.Photo.equals("")) {
            instance.Photo = "https://app.example/apis/photos/nouser.png";
        }

        return instance;
    }

    /**
     * Takes both the class lock and mutex, and mutex keeps the swap from overlapping creation
     * inside getInstance.
     */
    public static synchronized void setInstance(Passenger psg){
        synchronized (mutex) {
            instance = psg;
        }
    }

    public void setOrder(Order order) {
        this.CurrentOrder = order;
    }

    /**
     * Serialises this object, with every nested order, driver and favourite, to JSON under one
     * key. commit() writes synchronously before returning.
     */
    public void save() {
        Context context = TaxiYesApplication.getContext();
        SharedPreferences pref = context.getSharedPreferences(strPrefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        Gson gson = new GsonBuilder().setDateFormat(strDateFormat).create();
        String json = gson.toJson(this);
        Log.i("PassengerSave", "passenger saved");
        editor.putString(strPrefPsngKey, json);
        editor.commit();
    }

    /**
     * Reads back the JSON stored by save(), using an empty string as the default when nothing was
     * saved, and makes the parsed object the new singleton.
     */
    public void reload() {
        Context context = TaxiYesApplication.getContext();
        SharedPreferences pref = context.getSharedPreferences(strPrefKey, Context.MODE_PRIVATE);
        String json = pref.getString(strPrefPsngKey, "");
        Log.i("PassengerSave", "passenger reloaded");

        Gson gson = new GsonBuilder().setDateFormat(strDateFormat).create();
        Passenger savedPsg = gson.fromJson(json, Passenger.class);
        Passenger.setInstance(savedPsg);
    }

    /**
     * Clears only the current order and leaves the identity, contact and favourite fields as they
     * were.
     */
    public void reset(){
        this.CurrentOrder = null;
    }

    public class MobileObject {
        public String CountryCode = "";

        public String CountryAbbr = "";

        public String Number = "";
    }

    public class PassengerLocation {
        public String CountryCode = "";

        public String Country = "";

        public String City = "";
    }
}

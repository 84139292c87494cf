// A small replacement of the TaxiYes server and of the Places/Geocoding services for running and testing the
// app here. Everything is kept in memory; it listens on 127.0.0.1 only. Drivers come from drivers.json,
// places from places.json.
package com.gallerex.taxiyes.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaxiYesServer {
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Trip steps after NEW: ONWAY, ARRIVED, TRIPSTARTED follow any earlier step; TRIPENDED only TRIPSTARTED. */
    private static final List<String> STEPS = Arrays.asList("ORDERACCEPT", "ONWAY", "ARRIVED", "TRIPSTARTED", "TRIPENDED");
    private static final Map<String, String> COUNTRIES = new HashMap<String, String>();

    static {
        COUNTRIES.put("GBR", "United Kingdom");
        COUNTRIES.put("AZE", "Azerbaijan");
        COUNTRIES.put("UZB", "Uzbekistan");
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final Map<String, DriverRecord> drivers = new LinkedHashMap<String, DriverRecord>();
    private final Map<String, Passenger> passengers = new LinkedHashMap<String, Passenger>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
    private final Map<String, LinkedList<Order>> history = new HashMap<String, LinkedList<Order>>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    private final Places places;
    private HttpServer http;
    private ExecutorService executor;
    private long lastId = 0;

    // ---- JSON shapes (field names as the app reads them) ----

    static class Passenger {
        public String ID = "", Email = "", FullName = "", Photo = "";
        public MobileObject Mobile = new MobileObject();
        public LocationObject Location = new LocationObject();
        transient String pin, pushToken;
    }

    static class MobileObject {
        public String CountryCode = "", CountryAbbr = "", Number = "";
    }

    static class LocationObject {
        public String CountryCode = "", Country = "", City = "";
    }

    static class Order {
        public String ID = "", UserName = "", Status = "NEW", Created = "", LastUpdated = "";
        public Address Start = new Address(), End = new Address();
        public String NoteToDriver = "";
        public DriverDetails DriverDetails;   // set just before writing, once a driver accepted
        public long TimeToArrive = 0;
        public String DistToArrive = "";
        public float TripDistance = 0;
        public long TripDuration = 0, WaitingDuration = 0;
        public String Cost = "", WaitingCost = "";
        transient String userId, wantedDriverId, driverId;
        transient double driverLat, driverLng;
        transient List<MessageObject> messages = new ArrayList<MessageObject>();
    }

    static class Address {
        public String LocationTitle = "";
        public double[] Coords = {0, 0};
    }

    static class DriverDetails {
        public String ID, Name, PlateNo, Phone, Model, Color, License, Vehicle, Photo;
        public int Score;
        public LatLong Coords = new LatLong();
        public boolean IsFavouriteDriver;
    }

    static class LatLong {
        public double Lat, Long;
    }

    static class MessageObject {
        public String From, To, Message, Created;
    }

    /** A driver as written in drivers.json, plus the reviews received here. */
    static class DriverRecord {
        String ID = "", FirstName = "", LastName = "", Mobile = "", Photo = "";
        String Model = "", Color = "", NumberPlate = "", Vehicle = "", License = "", Country = "";
        transient int scoreSum, reviewCnt;

        int score() {
            return reviewCnt == 0 ? 0 : (int) Math.max(0, Math.min(5, Math.round((double) scoreSum / reviewCnt)));
        }
    }

    static class DriverList {
        List<DriverRecord> drivers = new ArrayList<DriverRecord>();
    }

    private static class Answer {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;
    }

    // ---- life cycle ----

    private TaxiYesServer() throws IOException {
        for (DriverRecord driver : read("/drivers.json", DriverList.class).drivers) {
            drivers.put(driver.ID, driver);
        }
        places = new Places(read("/places.json", Places.PlaceList.class).places);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static TaxiYesServer start(int port) throws IOException {
        final TaxiYesServer server = new TaxiYesServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "taxiyes-server");
            thread.setDaemon(true);
            return thread;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The PIN last "sent" to the passenger, or null. */
    public synchronized String pinOf(String passengerId) {
        Passenger passenger = passengers.get(passengerId);
        return passenger == null ? null : passenger.pin;
    }

    /** The push token the passenger's device sent, where the push service would send to. */
    public synchronized String pushTokenOf(String passengerId) {
        Passenger passenger = passengers.get(passengerId);
        return passenger == null ? null : passenger.pushToken;
    }

    private <T> T read(String resource, Class<T> type) throws IOException {
        InputStream in = TaxiYesServer.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException(resource + " is not on the classpath");
        }
        try {
            return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
        } finally {
            in.close();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                answer = route(request);
            }
        } catch (Request.Fail fail) {
            answer = json(fail.code, withError(fail.status, fail.getMessage()));
        } catch (RuntimeException e) {
            answer = json(500, withError("ERROR", String.valueOf(e)));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer.code);
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.code, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer.bytes);
        out.close();
    }

    // ---- routes ----

    private Answer route(Request r) {
        List<String> p = r.path;
        // These three routes read only their one query parameter and check no key. The Google web
        // services answer REQUEST_DENIED to a request without a valid API key.
        if (r.is("GET", "maps", "api", "place", "autocomplete", "json")) {
            return json(200, places.autocomplete(r.get("input")));
        }
        if (r.is("GET", "maps", "api", "place", "details", "json")) {
            return json(200, places.details(r.get("placeid").trim()));
        }
        if (r.is("GET", "maps", "api", "geocode", "json")) {
            return json(200, places.geocode(r.get("latlng")));
        }
        if (p.isEmpty() || !(p.get(0).equals("apisInter") || p.get(0).equals("apisTest"))) {
            throw notFound("no such route");
        }
        if (r.is("POST", "*", "upload", "photo")) {
            return upload(r);
        }
        if (r.is("GET", "*", "photos", "*")) {
            return photo(p.get(2));
        }
        if (p.size() < 2 || !p.get(1).equals("passengers")) {
            throw notFound("no such route");
        }
        if (r.is("POST", "*", "*")) {
            return register(r);
        }
        if (r.is("POST", "*", "*", "pin")) {
            return pin(r);
        }
        if (r.is("PUT", "*", "*", "app", "tokens")) {
            find(passengers, r.need("id"), "passenger").pushToken = r.get("token");
            return status("OK");
        }
        if (r.is("GET", "*", "*", "favourite", "drivers")) {
            return favouriteDrivers(r.need("user"));
        }
        if (r.is("DELETE", "*", "*", "favourite", "drivers")) {
            favouritesOf(r.need("user_id")).remove(r.need("driver_id"));
            return status("OK");
        }
        if (r.is("POST", "*", "*", "reviews", "driver")) {
            return review(r);
        }
        if (r.is("GET", "*", "*", "history", "*")) {
            LinkedList<Order> trips = history.get(p.get(3));
            return ok("Trips", toJson(trips == null ? new ArrayList<Order>() : trips));
        }
        if (r.is("POST", "*", "*", "orders")) {
            return newOrder(r);
        }
        if (r.is("GET", "*", "*", "orders", "*")) {
            return ok("Order", toJson(find(orders, p.get(3), "order")));
        }
        if (r.is("DELETE", "*", "*", "orders", "*")) {
            return changeStatus(find(orders, p.get(3), "order"), "CANCELLED", r);
        }
        if (r.is("PUT", "*", "*", "orders", "*", "status")) {
            return changeStatus(find(orders, p.get(3), "order"), r.need("status").toUpperCase(), r);
        }
        if (r.is("GET", "*", "*", "orders", "*", "messages")) {
            return ok("Messages", find(orders, p.get(3), "order").messages);
        }
        if (r.is("POST", "*", "*", "orders", "*", "messages")) {
            Order order = find(orders, p.get(3), "order");
            MessageObject message = new MessageObject();
            message.From = r.get("from");
            message.To = r.get("to");
            message.Message = r.get("message");
            r.need("message");   // not blank
            message.Created = now();
            order.messages.add(message);
            return status("OK");
        }
        if (r.is("PUT", "*", "*", "*")) {
            Passenger passenger = find(passengers, p.get(2), "passenger");
            fill(passenger, r);
            return ok("Data", passenger);
        }
        throw notFound("no such route");
    }

    private Answer register(Request r) {
        String email = r.need("email");
        Passenger passenger = null;
        for (Passenger known : passengers.values()) {
            if (known.Email.equalsIgnoreCase(email)) {
                passenger = known;
            }
        }
        if (passenger == null) {
            passenger = new Passenger();
            passenger.ID = newId();
            fill(passenger, r);
            passengers.put(passenger.ID, passenger);
        }
        if ("false".equalsIgnoreCase(r.get("fbregistration").trim())) {
            passenger.pin = String.valueOf(1000 + random.nextInt(9000));
            System.out.println("PIN for " + passenger.Email + ": " + passenger.pin);
        }
        return ok("Data", passenger);
    }

    /** Copies the passenger fields that were sent. */
    private void fill(Passenger passenger, Request r) {
        if (r.has("email")) passenger.Email = r.get("email").trim();
        if (r.has("fullname")) passenger.FullName = r.get("fullname").trim();
        if (r.has("photo")) passenger.Photo = r.get("photo").trim();
        if (r.has("mobile")) passenger.Mobile.Number = r.get("mobile").trim();
        if (r.has("mobilecode")) passenger.Mobile.CountryCode = r.get("mobilecode").trim();
        if (r.has("city")) passenger.Location.City = r.get("city").trim();
        if (r.has("mobilecountry")) {
            String abbr = r.get("mobilecountry").trim();
            String country = COUNTRIES.get(abbr.toUpperCase());
            passenger.Mobile.CountryAbbr = abbr;
            passenger.Location.CountryCode = abbr;
            passenger.Location.Country = country == null ? "" : country;
        }
    }

    private Answer pin(Request r) {
        Passenger passenger = find(passengers, r.need("id"), "passenger");
        boolean right = passenger.pin != null && passenger.pin.equals(r.get("pin").trim());
        return status(right ? "OK" : "WRONG_PIN");
    }

    private Answer upload(Request r) {
        byte[] bytes = r.part("file");
        if (bytes == null) {
            throw new Request.Fail(400, "INVALID", "no part named file");
        }
        String name = newId() + ".png";
        photos.put(name, bytes);
        return ok("Photo", url() + "apisInter/photos/" + name);
    }

    private Answer photo(String name) {
        byte[] bytes = photos.get(name);
        if (bytes == null) {
            throw notFound("no such photo");
        }
        Answer answer = new Answer();
        answer.type = "image/png";
        answer.bytes = bytes;
        return answer;
    }

    private Answer favouriteDrivers(String userId) {
        JsonArray list = new JsonArray();
        for (String driverId : favouritesOf(userId)) {
            DriverRecord driver = drivers.get(driverId);
            JsonObject name = new JsonObject();
            name.addProperty("First", driver.FirstName);
            name.addProperty("Last", driver.LastName);
            JsonObject taxi = new JsonObject();
            taxi.addProperty("Model", driver.Model);
            taxi.addProperty("NumberPlate", driver.NumberPlate);
            taxi.addProperty("Vehicle", driver.Vehicle);
            JsonObject item = new JsonObject();
            item.addProperty("ID", driver.ID);
            item.add("Name", name);
            item.add("TaxiDetails", taxi);
            item.addProperty("Score", driver.score());
            item.addProperty("Mobile", driver.Mobile);
            item.addProperty("Photo", driver.Photo);
            item.addProperty("ReviewCnt", driver.reviewCnt);
            list.add(item);
        }
        return ok("FavouriteDrivers", list);
    }

    private Answer review(Request r) {
        DriverRecord driver = find(drivers, r.need("driverid"), "driver");
        int score;
        try {
            score = Integer.parseInt(r.need("score"));
        } catch (NumberFormatException e) {
            throw new Request.Fail(400, "INVALID", "score is not a whole number");
        }
        if (score < 0 || score > 5) {
            throw new Request.Fail(400, "INVALID", "score must be 0..5");
        }
        if (score > 0) {
            driver.scoreSum += score;
            driver.reviewCnt++;
        }
        if ("true".equalsIgnoreCase(r.get("makefavourite").trim())) {
            favouritesOf(r.need("user")).add(driver.ID);
        }
        return status("OK");
    }

    private Answer newOrder(Request r) {
        Order order = new Order();
        order.ID = newId();
        order.userId = r.need("user");
        Passenger passenger = passengers.get(order.userId);
        order.UserName = passenger == null ? "" : passenger.FullName;
        order.Created = order.LastUpdated = now();
        order.Start.LocationTitle = r.get("from");
        order.Start.Coords = new double[] {r.number("fromlat"), r.number("fromlng")};
        order.End.LocationTitle = r.get("to");
        order.End.Coords = new double[] {r.number("tolat"), r.number("tolng")};
        order.NoteToDriver = r.get("note");
        String driverId = r.get("driver").trim();
        if (!driverId.isEmpty()) {
            order.wantedDriverId = find(drivers, driverId, "driver").ID;
        }
        orders.put(order.ID, order);
        return ok("OrderID", order.ID);
    }

    /** Moves an order on (driver's PUT .../status) or cancels it (DELETE, or status CANCELLED). */
    private Answer changeStatus(Order order, String status, Request r) {
        String driverId = r.get("driver").trim();
        int from = STEPS.indexOf(order.Status);   // -1 for NEW (and for CANCELLED)
        int to = STEPS.indexOf(status);
        if (status.equals("CANCELLED")) {
            if (order.Status.equals("CANCELLED")) {
                return status("OK");
            }
            if (from >= STEPS.indexOf("TRIPSTARTED")) {
                return status("INVALID");
            }
        } else if (status.equals("ORDERACCEPT")) {
            DriverRecord driver = find(drivers, r.need("driver"), "driver");
            if (!order.Status.equals("NEW")
                    || (order.wantedDriverId != null && !order.wantedDriverId.equals(driver.ID))) {
                return status("INVALID");
            }
            order.driverId = driver.ID;
            order.driverLat = r.has("lat") ? r.number("lat") : order.Start.Coords[0];
            order.driverLng = r.has("lng") ? r.number("lng") : order.Start.Coords[1];
            order.TimeToArrive = r.whole("timetoarrive");
            order.DistToArrive = r.get("disttoarrive");
        } else if (to < 0) {
            throw new Request.Fail(400, "INVALID", "unknown status " + status);
        } else {
            boolean next = to == STEPS.indexOf("TRIPENDED") ? order.Status.equals("TRIPSTARTED") : from >= 0 && from < to;
            if (!next || (!driverId.isEmpty() && !driverId.equals(order.driverId))) {
                return status("INVALID");
            }
            if (r.has("timetoarrive")) order.TimeToArrive = r.whole("timetoarrive");
            if (r.has("disttoarrive")) order.DistToArrive = r.get("disttoarrive");
            if (r.has("lat")) order.driverLat = r.number("lat");
            if (r.has("lng")) order.driverLng = r.number("lng");
            if (status.equals("TRIPENDED")) {
                order.TripDistance = (float) r.number("distance");
                order.TripDuration = r.whole("duration");
                order.WaitingDuration = r.whole("waiting");
                order.Cost = r.get("cost");
                order.WaitingCost = r.get("waitingcost");
                LinkedList<Order> trips = history.get(order.userId);
                if (trips == null) {
                    trips = new LinkedList<Order>();
                    history.put(order.userId, trips);
                }
                trips.addFirst(order);
            }
        }
        order.Status = status;
        order.LastUpdated = now();
        return ok("Order", toJson(order));
    }

    // ---- helpers ----

    private JsonObject toJson(Order order) {
        order.DriverDetails = null;
        DriverRecord driver = order.driverId == null ? null : drivers.get(order.driverId);
        if (driver != null) {
            DriverDetails details = new DriverDetails();
            details.ID = driver.ID;
            details.Name = (driver.FirstName + " " + driver.LastName).trim();
            details.PlateNo = driver.NumberPlate;
            details.Phone = driver.Mobile;
            details.Model = driver.Model;
            details.Color = driver.Color;
            details.License = driver.License;
            details.Vehicle = driver.Vehicle;
            details.Photo = driver.Photo;
            details.Score = driver.score();
            details.Coords.Lat = order.driverLat;
            details.Coords.Long = order.driverLng;
            details.IsFavouriteDriver = favouritesOf(order.userId).contains(driver.ID);
            order.DriverDetails = details;
        }
        return gson.toJsonTree(order).getAsJsonObject();
    }

    private JsonArray toJson(List<Order> list) {
        JsonArray array = new JsonArray();
        for (Order order : list) {
            array.add(toJson(order));
        }
        return array;
    }

    private static <T> T find(Map<String, T> map, String id, String what) {
        T found = map.get(id);
        if (found == null) {
            throw notFound("no " + what + " " + id);
        }
        return found;
    }

    private Set<String> favouritesOf(String userId) {
        Set<String> set = favourites.get(userId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            favourites.put(userId, set);
        }
        return set;
    }

    /** 24 hex digits, like the real server's ids. */
    private String newId() {
        lastId++;
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, lastId);
    }

    private static String now() {
        return ISO.format(Instant.now());
    }

    private static Request.Fail notFound(String message) {
        return new Request.Fail(404, "NOT_FOUND", message);
    }

    private Answer ok(String key, Object value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", "OK");
        answer.add(key, value instanceof JsonElement ? (JsonElement) value : gson.toJsonTree(value));
        return json(200, answer);
    }

    private static JsonObject withError(String status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", status);
        answer.addProperty("err", message);
        return answer;
    }

    private Answer status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", status);
        return json(200, answer);
    }

    private Answer json(int code, JsonObject body) {
        Answer answer = new Answer();
        answer.code = code;
        answer.bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        return answer;
    }
}

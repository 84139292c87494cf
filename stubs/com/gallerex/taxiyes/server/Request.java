// Part of a small replacement of the TaxiYes server and of the Places/Geocoding services for running and
// testing the app here: one HTTP request, read into path segments and parameters.
package com.gallerex.taxiyes.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Request {
    final String method;
    final List<String> path = new ArrayList<String>();
    final Map<String, String> params = new HashMap<String, String>();
    final String contentType;
    final byte[] body;

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod().toUpperCase();
        for (String segment : exchange.getRequestURI().getPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(segment);
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        contentType = type == null ? "" : type;
        body = readAll(exchange.getRequestBody());
        parseForm(exchange.getRequestURI().getRawQuery());
        if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    boolean is(String method, String... segments) {
        if (!this.method.equals(method) || path.size() != segments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (!segments[i].equals("*") && !segments[i].equals(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The parameter, or "" when it was not sent. */
    String get(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    String need(String name) {
        String value = get(name).trim();
        if (value.isEmpty()) {
            throw new Fail(400, "INVALID", "missing " + name);
        }
        return value;
    }

    double number(String name) {
        String value = get(name).trim();
        try {
            return value.isEmpty() ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new Fail(400, "INVALID", "not a number: " + name);
        }
    }

    long whole(String name) {
        return Math.round(number(name));
    }

    /** The bytes of the multipart/form-data part with the given name, or null. */
    byte[] part(String name) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int headersStart = at + delimiter.length();
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (text.startsWith("--", headersStart) || headersEnd < 0) {
                return null;
            }
            int end = text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (end < 0) {
                return null;
            }
            String headers = text.substring(headersStart, headersEnd).toLowerCase();
            if (headers.matches("(?s).*content-disposition:[^\\r\\n]*\\bname=\"" + name + "\".*")) {
                return text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
            at = end + 2;
        }
        return null;
    }

    private void parseForm(String form) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Ends a request with an HTTP code and a JSON {"Status": status, "err": message}. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String status;

        Fail(int code, String status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }
}

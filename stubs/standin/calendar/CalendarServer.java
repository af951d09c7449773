/*
 * Stand-in for Google's Calendar server (API v3), which cannot be reached from here: an HTTP server
 * on 127.0.0.1 that keeps one calendar, "primary", in memory and answers the calls the
 * google-api-services-calendar client makes for it: events list (events whose end is after timeMin
 * and whose start is before timeMax, orderBy=startTime, at most maxResults), insert (with the
 * given id; the body may come gzipped, as the client sends it) and delete by id.
 * Requests need an "Authorization: Bearer" header.
 * Errors come as the API sends them: {"error": {"code", "message", "errors": [...]}}, e.g. 409 on
 * an id that already exists, 404 on a missing id or calendar, 400 on an invalid id or time range,
 * 401 without a token. The client reaches it by its root URL, rootUrl().
 */
package standin.calendar;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class CalendarServer {
    private static final String BASE = "/calendar/v3/calendars/";
    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final HttpServer server;

    private CalendarServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext(BASE, this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static CalendarServer start() throws IOException {
        CalendarServer s = new CalendarServer();
        s.server.start();
        return s;
    }

    /** The root URL to give the client in place of its default one. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any value that starts with "Bearer " passes here, whereas the Calendar API rejects
            // with 401 a token it cannot verify.
            if (auth == null || !auth.startsWith("Bearer ")) {
                throw new ApiError(401, "required", "Login Required.");
            }
            String[] path = ex.getRequestURI().getRawPath().substring(BASE.length()).split("/");
            String method = ex.getRequestMethod();
            // Only the calendar id "primary" is served, so any other id gives 404 here, whereas
            // the Calendar API also accepts other calendar ids the account can reach.
            if (!"primary".equals(URLDecoder.decode(path[0], "UTF-8")) || path.length < 2 || !"events".equals(path[1])) {
                throw new ApiError(404, "notFound", "Not Found");
            }
            if (path.length == 2 && "GET".equals(method)) {
                send(ex, 200, json.toString(list(query(ex.getRequestURI().getRawQuery()))));
            } else if (path.length == 2 && "POST".equals(method)) {
                InputStream body = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                        ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
                send(ex, 200, json.toString(insert(json.fromInputStream(body, StandardCharsets.UTF_8, Event.class))));
            } else if (path.length == 3 && "DELETE".equals(method)) {
                if (events.remove(URLDecoder.decode(path[2], "UTF-8")) == null) {
                    throw new ApiError(404, "notFound", "Not Found");
                }
                send(ex, 204, null);
            } else {
                throw new ApiError(404, "notFound", "Not Found");
            }
        } catch (ApiError e) {
            send(ex, e.code, error(e));
        } catch (IllegalArgumentException | com.fasterxml.jackson.core.JsonProcessingException e) {
            send(ex, 400, error(new ApiError(400, "parseError", "Parse Error")));
        }
    }

    private Events list(Map<String, String> q) throws ApiError {
        long min = q.containsKey("timeMin") ? DateTime.parseRfc3339(q.get("timeMin")).getValue() : Long.MIN_VALUE;
        long max = q.containsKey("timeMax") ? DateTime.parseRfc3339(q.get("timeMax")).getValue() : Long.MAX_VALUE;
        int maxResults = Math.min(2500, Integer.parseInt(q.getOrDefault("maxResults", "250")));
        List<Event> found = new ArrayList<>();
        // Each stored event is matched as one span from its start to its end, and recurrence rules
        // are never expanded into instances, whereas the Calendar API expands them when
        // singleEvents is true.
        for (Event e : events.values()) {
            if (time(e.getEnd()) > min && time(e.getStart()) < max) {
                found.add(e);
            }
        }
        if ("startTime".equals(q.get("orderBy"))) {
            if (!"true".equals(q.get("singleEvents"))) {
                throw new ApiError(400, "invalid", "The requested ordering is not available for the particular query.");
            }
            Collections.sort(found, Comparator.comparingLong(e -> time(e.getStart())));
        }
        // Matches past maxResults are dropped and no nextPageToken is returned, whereas the
        // Calendar API hands back the rest through nextPageToken.
        return new Events().setKind("calendar#events").setSummary("primary")
                .setItems(new ArrayList<>(found.subList(0, Math.min(maxResults, found.size()))));
    }

    private Event insert(Event event) throws ApiError {
        if (event.getId() == null || !event.getId().matches("[0-9a-v]{5,1024}")) {
            throw new ApiError(400, "invalid", "Invalid resource id value.");
        }
        if (events.containsKey(event.getId())) {
            throw new ApiError(409, "duplicate", "The requested identifier already exists.");
        }
        if (missing(event.getStart()) || missing(event.getEnd())) {
            throw new ApiError(400, "required", missing(event.getStart()) ? "Missing start time." : "Missing end time.");
        }
        if (time(event.getEnd()) < time(event.getStart())) {
            throw new ApiError(400, "timeRangeEmpty", "The specified time range is empty.");
        }
        DateTime now = new DateTime(System.currentTimeMillis());
        // Only these server-set fields are filled in, whereas the Calendar API also sets fields
        // such as iCalUID, creator and organizer.
        event.setKind("calendar#event").setStatus("confirmed").setCreated(now).setUpdated(now)
                .setEtag("\"" + now.getValue() + "\"").setHtmlLink(rootUrl() + "calendar/event?eid=" + event.getId());
        events.put(event.getId(), event);
        return event;
    }

    private static boolean missing(EventDateTime t) {
        return t == null || (t.getDateTime() == null && t.getDate() == null);
    }

    private static long time(EventDateTime t) {
        return t.getDateTime() != null ? t.getDateTime().getValue() : t.getDate().getValue();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private String error(ApiError e) throws IOException {
        GenericJson detail = new GenericJson().set("domain", "global").set("reason", e.reason).set("message", e.getMessage());
        GenericJson body = new GenericJson().set("errors", Collections.singletonList(detail))
                .set("code", e.code).set("message", e.getMessage());
        return json.toString(new GenericJson().set("error", body));
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

// Stand-in for the places API server, which can't be had here: a small working replacement that
// serves the four calls the library makes, computing every answer from the request and the data
// files venues.tsv and places.tsv beside it. Only the requestId is made up per call.
// Run: java stubs/PlacesServer.java <port, 0 for any> [data folder, default stubs]
// It prints "listening on http://127.0.0.1:<port>" first, then one line for each accepted select.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlacesServer {
    private static final Pattern SELECT = Pattern.compile("/venues/([^/]+)/select");

    private final List<String[]> venues;
    private final List<String[]> places;
    private final Set<String> requestIds = ConcurrentHashMap.newKeySet();

    PlacesServer(Path data) throws IOException {
        venues = read(data.resolve("venues.tsv"));
        places = read(data.resolve("places.tsv"));
    }

    public static void main(String[] args) throws IOException {
        PlacesServer stub = new PlacesServer(Paths.get(args.length > 1 ? args[1] : "stubs"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static List<String[]> read(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        Matcher select = SELECT.matcher(path);
        String answer;
        if (path.equals("/venues/search")) {
            answer = search(params, venue -> contains(venue[1], params.get("query")));
        } else if (path.equals("/venues/suggestcompletion")) {
            answer = search(params, venue -> wordStarts(venue[1], params.get("query")));
        } else if (path.equals("/geo/geocode")) {
            answer = geocode(params);
        } else if (select.matches()) {
            answer = select(select.group(1), params);
        } else {
            answer = null;
        }
        int status = answer == null ? 400 : 200;
        String body = answer == null
                ? "{\"meta\":{\"code\":400,\"errorDetail\":\"bad request\"}}"
                : "{\"meta\":{\"code\":200,\"requestId\":\"" + newRequestId() + "\"},\"response\":" + answer + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String newRequestId() {
        String id = UUID.randomUUID().toString().replace("-", "");
        requestIds.add(id);
        return id;
    }

    /** Venues near nearGeoId's place, or else ll, that match, nearest first, at most limit. */
    private String search(Map<String, String> params, Predicate<String[]> matches) {
        double[] center = center(params);
        if (center == null) {
            return null;
        }
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 20;
        List<String[]> found = new ArrayList<>();
        for (String[] venue : venues) {
            if (matches.test(venue)) {
                found.add(venue);
            }
        }
        found.sort(Comparator.comparingDouble(venue -> distance(center, venue[6], venue[7])));
        StringBuilder json = new StringBuilder("{\"venues\":[");
        for (int i = 0; i < found.size() && i < limit; i++) {
            String[] venue = found.get(i);
            json.append(i == 0 ? "" : ",")
                    .append("{\"id\":").append(quote(venue[0]))
                    .append(",\"name\":").append(quote(venue[1]))
                    .append(",\"categories\":[{\"shortName\":").append(quote(venue[2]))
                    .append(",\"icon\":{\"prefix\":").append(quote(venue[3]))
                    .append(",\"suffix\":").append(quote(venue[4])).append("}}]")
                    .append(",\"location\":{\"address\":").append(quote(venue[5]))
                    .append(",\"distance\":").append(Math.round(distance(center, venue[6], venue[7])))
                    .append("}}");
        }
        boolean confident = !found.isEmpty() && params.containsKey("llAcc")
                && distance(center, found.get(0)[6], found.get(0)[7]) <= Double.parseDouble(params.get("llAcc"));
        return json.append("],\"confident\":").append(confident).append("}").toString();
    }

    /** Places whose name starts with query, nearest to ll first, at most maxInterpretations. */
    private String geocode(Map<String, String> params) {
        String query = params.get("query");
        if (query == null || query.isEmpty()) {
            return null;
        }
        double[] center = parseLatLng(params.get("ll"));
        int max = params.containsKey("maxInterpretations") ? Integer.parseInt(params.get("maxInterpretations")) : 5;
        List<String[]> found = new ArrayList<>();
        for (String[] place : places) {
            if (place[1].toLowerCase().startsWith(query.toLowerCase())) {
                found.add(place);
            }
        }
        if (center != null) {
            found.sort(Comparator.comparingDouble(place -> distance(center, place[2], place[3])));
        }
        StringBuilder json = new StringBuilder("{\"geocode\":{\"interpretations\":[");
        for (int i = 0; i < found.size() && i < max; i++) {
            json.append(i == 0 ? "" : ",").append("{\"feature\":{\"id\":").append(quote(found.get(i)[0]))
                    .append(",\"displayName\":").append(quote(found.get(i)[1])).append("}}");
        }
        return json.append("]}}").toString();
    }

    /** Accepts a pick of a known venue with a requestId this server issued, and prints it. */
    private String select(String venueId, Map<String, String> params) {
        boolean known = venues.stream().anyMatch(venue -> venue[0].equals(venueId));
        if (!known || !requestIds.contains(String.valueOf(params.get("requestId")))) {
            return null;
        }
        System.out.println("select venue=" + venueId + " requestId=" + params.get("requestId")
                + " visitSignature=" + params.get("visitSignature") + " did=" + params.get("did"));
        return "{}";
    }

    private double[] center(Map<String, String> params) {
        String geoId = params.get("nearGeoId");
        if (geoId != null) {
            for (String[] place : places) {
                if (place[0].equals(geoId)) {
                    return new double[]{Double.parseDouble(place[2]), Double.parseDouble(place[3])};
                }
            }
            return null;
        }
        return parseLatLng(params.get("ll"));
    }

    private static double[] parseLatLng(String ll) {
        if (ll == null) {
            return null;
        }
        String[] parts = ll.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static boolean contains(String name, String query) {
        return query == null || name.toLowerCase().contains(query.toLowerCase());
    }

    private static boolean wordStarts(String name, String query) {
        if (query == null) {
            return false;
        }
        for (String word : name.toLowerCase().split("[^\\p{L}\\p{N}']+")) {
            if (word.startsWith(query.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** Metres between the center and a point, on a sphere. */
    private static double distance(double[] center, String latitude, String longitude) {
        double lat1 = Math.toRadians(center[0]);
        double lat2 = Math.toRadians(Double.parseDouble(latitude));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(longitude) - center[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

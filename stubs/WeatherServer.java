// Stand-in for the widget's weather server, the app's own, which can't be had here. JDK only.
// Start: java stubs/WeatherServer.java PORT stubs/readings.csv (PORT 0 takes a free port; the port
// it listens on is printed). GET /api/weather?latitude=&longitude= answers with the readings of
// the place nearest those coordinates: each provider's, and the median over the providers.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {
  private static final String[] FIELDS = {"temperature", "rain", "wind", "code"};

  /** One line of the readings file; an empty cell is null. */
  record Reading(String place, double latitude, double longitude, String id, String name, Double[] values) {
  }

  public static void main(String[] args) throws IOException {
    List<Reading> readings = new ArrayList<>();
    // Columns: place, latitude, longitude, provider id, name, temperature, rain, wind, code.
    List<String> lines = Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8);
    for (String line : lines.subList(1, lines.size())) {
      if (line.isBlank()) continue;
      String[] cells = line.split(",", -1);
      Double[] values = new Double[FIELDS.length];
      for (int i = 0; i < FIELDS.length; i++) {
        values[i] = cells[5 + i].isBlank() ? null : Double.valueOf(cells[5 + i]);
      }
      readings.add(new Reading(cells[0], Double.parseDouble(cells[1]), Double.parseDouble(cells[2]),
        cells[3], cells[4], values));
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/api/weather", exchange -> answer(exchange, readings));
    server.start();
    System.out.println(server.getAddress().getPort());
  }

  private static void answer(HttpExchange exchange, List<Reading> readings) throws IOException {
    int status = 200;
    String body;
    try {
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
      body = forecast(readings, coordinate(query.get("latitude")), coordinate(query.get("longitude")));
    } catch (IllegalArgumentException | NullPointerException error) {
      status = 400;
      body = "{\"error\":\"latitude and longitude must be numbers\"}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static double coordinate(String value) {
    double parsed = Double.parseDouble(value.trim());
    if (!Double.isFinite(parsed)) throw new IllegalArgumentException(value);
    return parsed;
  }

  private static String forecast(List<Reading> readings, double latitude, double longitude) {
    Reading nearest = null;
    double nearestDistance = Double.POSITIVE_INFINITY;
    for (Reading reading : readings) {
      double distance = distance(reading, latitude, longitude);
      if (distance < nearestDistance) {
        nearest = reading;
        nearestDistance = distance;
      }
    }
    List<Reading> place = new ArrayList<>();
    for (Reading reading : readings) {
      if (reading.place().equals(nearest.place())) place.add(reading);
    }

    StringBuilder providers = new StringBuilder();
    Double[] medians = new Double[FIELDS.length];
    for (int field = 0; field < FIELDS.length; field++) {
      List<Double> given = new ArrayList<>();
      for (Reading reading : place) {
        if (reading.values()[field] != null) given.add(reading.values()[field]);
      }
      medians[field] = median(given, FIELDS[field].equals("code"));
    }
    for (Reading reading : place) {
      providers.append(providers.length() == 0 ? "" : ",").append("{\"id\":").append(quote(reading.id()));
      if (!reading.name().isBlank()) providers.append(",\"name\":").append(quote(reading.name()));
      providers.append(",\"current\":").append(current(reading.values())).append('}');
    }
    return "{\"median\":{\"current\":" + current(medians) + "},\"providers\":[" + providers + "]}";
  }

  /** Squared distance in degrees, with longitude shrunk by latitude and taken the short way round. */
  private static double distance(Reading reading, double latitude, double longitude) {
    double north = reading.latitude() - latitude;
    double east = Math.IEEEremainder(reading.longitude() - longitude, 360)
      * Math.cos(Math.toRadians((reading.latitude() + latitude) / 2));
    return north * north + east * east;
  }

  /**
   * The middle value, or for an even count the mean of the two middle values; for a weather code
   * the lower of the two, so that it stays a real code. Null when no provider gives the field.
   */
  private static Double median(List<Double> values, boolean lower) {
    if (values.isEmpty()) return null;
    values.sort(null);
    int middle = values.size() / 2;
    if (values.size() % 2 == 1) return values.get(middle);
    return lower ? values.get(middle - 1) : (values.get(middle - 1) + values.get(middle)) / 2;
  }

  private static String current(Double[] values) {
    StringBuilder json = new StringBuilder("{");
    for (int i = 0; i < FIELDS.length; i++) {
      if (values[i] == null) continue;
      double value = values[i];
      json.append(json.length() == 1 ? "" : ",").append('"').append(FIELDS[i]).append("\":")
        .append(value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
    }
    return json.append('}').toString();
  }

  private static String quote(String text) {
    return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }
}

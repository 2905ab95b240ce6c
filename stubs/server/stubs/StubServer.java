// Stand-in for the outside services the app asks, which can't be had here: the IP-location
// service (ip-api.com/json) and the weather service (api.open-meteo.com/v1/forecast).
// A loopback HTTP server that the app reaches as its HTTP proxy (http.proxyHost, http.proxyPort),
// so the app's URLs stay as written. It answers from the tables in stubs/data.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer
{
    // caller address -> city, country, lat, lon
    public final Map<String, String[]> ipTable = new HashMap<>();
    // lat, lon, temperature, windspeed
    public final List<double[]> weatherTable = new ArrayList<>();
    private final HttpServer server;

    // Starts on a free loopback port and points the JVM's HTTP proxy at it
    public StubServer() throws IOException
    {
        for (String[] row : read("stubs/data/ip-locations.csv"))
        {
            ipTable.put(row[0], new String[] {row[1], row[2], row[3], row[4]});
        }
        for (String[] row : read("stubs/data/weather.csv"))
        {
            weatherTable.add(new double[] {Double.parseDouble(row[0]), Double.parseDouble(row[1]),
                    Double.parseDouble(row[2]), Double.parseDouble(row[3])});
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop()
    {
        server.stop(0);
    }

    private static List<String[]> read(String file) throws IOException
    {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file)))
        {
            if (!line.isBlank() && !line.startsWith("#"))
            {
                rows.add(line.split(","));
            }
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        String body = null;
        if ("ip-api.com".equals(host) && uri.getPath().equals("/json"))
        {
            String[] place = ipTable.get(exchange.getRemoteAddress().getAddress().getHostAddress());
            body = place == null ? "{\"status\":\"fail\"}" : String.format(Locale.ROOT,
                    "{\"status\":\"success\",\"city\":\"%s\",\"country\":\"%s\",\"lat\":%s,\"lon\":%s}",
                    place[0], place[1], place[2], place[3]);
        }
        else if ("api.open-meteo.com".equals(host) && uri.getPath().equals("/v1/forecast"))
        {
            body = weather(uri.getQuery());
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    // The readings of the place nearest to the asked point
    private String weather(String query)
    {
        Matcher point = Pattern.compile("latitude=([-0-9.]+)&longitude=([-0-9.]+)").matcher(String.valueOf(query));
        if (!point.find() || weatherTable.isEmpty())
        {
            return null;
        }
        double lat = Double.parseDouble(point.group(1));
        double lon = Double.parseDouble(point.group(2));
        // Readings are copied from the nearest table row by squared degree distance. Open-meteo
        // gives the point's own readings and more fields than temperature and windspeed.
        double[] nearest = Collections.min(weatherTable, Comparator.comparingDouble(row -> distance(row, lat, lon)));
        return String.format(Locale.ROOT,
                "{\"latitude\":%s,\"longitude\":%s,\"current_weather\":{\"temperature\":%s,\"windspeed\":%s}}",
                lat, lon, nearest[2], nearest[3]);
    }

    private static double distance(double[] row, double lat, double lon)
    {
        return (row[0] - lat) * (row[0] - lat) + (row[1] - lon) * (row[1] - lon);
    }
}

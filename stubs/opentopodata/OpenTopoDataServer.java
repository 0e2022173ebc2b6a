// Stand-in for the OpenTopoData elevation API, which these machines cannot reach: a local HTTP
// server on 127.0.0.1 that answers /v1/eudem25m?locations=LAT,LON like it does, computing the
// elevation from the grid of heights in eudem25m.csv beside it by bilinear interpolation.
package opentopodata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OpenTopoDataServer {
    private final HttpServer server;
    private final double south, west, step;
    private final double[][] heights;

    public OpenTopoDataServer() throws IOException {
        List<double[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                OpenTopoDataServer.class.getResourceAsStream("eudem25m.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                String[] cells = line.split(",");
                double[] row = new double[cells.length];
                for (int i = 0; i < cells.length; i++) row[i] = Double.parseDouble(cells[i]);
                rows.add(row);
            }
        }
        south = rows.get(0)[0];
        west = rows.get(0)[1];
        step = rows.get(0)[2];
        heights = rows.subList(1, rows.size()).toArray(new double[0][]);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/eudem25m", this::answer);
        server.start();
    }

    /** The value for the app's setting elevation_url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/eudem25m";
    }

    public void stop() {
        server.stop(0);
    }

    /** The interpolated height, or null outside the grid. */
    Double elevation(double lat, double lon) {
        double y = (lat - south) / step, x = (lon - west) / step;
        int last = heights.length - 1, lastColumn = heights[0].length - 1;
        if (y < 0 || x < 0 || y > last || x > lastColumn) return null;
        int i = Math.min((int) y, last - 1), j = Math.min((int) x, lastColumn - 1);
        double fy = y - i, fx = x - j;
        return (heights[i][j] * (1 - fx) + heights[i][j + 1] * fx) * (1 - fy)
                + (heights[i + 1][j] * (1 - fx) + heights[i + 1][j + 1] * fx) * fy;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int status = 400;
        String body = "{\"error\":\"Invalid locations argument.\",\"status\":\"INVALID_REQUEST\"}";
        String[] location = query != null && query.startsWith("locations=") ? query.substring(10).split(",") : new String[0];
        try {
            double lat = Double.parseDouble(location[0]), lon = Double.parseDouble(location[1]);
            // Only one location is accepted. The public API also takes several, separated by "|",
            // which here leave three or more parts and get the 400 answer.
            if (location.length == 2 && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                status = 200;
                body = "{\"results\":[{\"dataset\":\"eudem25m\",\"elevation\":" + elevation(lat, lon)
                        + ",\"location\":{\"lat\":" + lat + ",\"lng\":" + lon + "}}],\"status\":\"OK\"}";
            }
        } catch (RuntimeException malformed) {
            // answered as an invalid request
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

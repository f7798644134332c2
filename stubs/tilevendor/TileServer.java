/*
 * A stand-in for the tile vendor's server (https://geom.tiles.tilevendor.example/proto, a reserved
 * name that no run may call), for tests and local runs. It answers GET (and HEAD) <url>/<prefix>.zip,
 * <prefix> being the first 10 digits of a zoom-14 quadkey, with a zip it builds from the road
 * network it was given: one entry <14-digit quadkey>.proto for each zoom-14 tile under the prefix
 * that a segment touches, holding length-delimited DraradexProtobuf.Geom messages, the NODE
 * messages of the tile's segments first, then its SEGMENTs (the format geom.loader.GeomParser
 * reads). Quadkeys use digits 1..4: '1' plus 1 for an x bit plus 2 for a y bit, most significant
 * level first. The engine is pointed at it by in_vehicle_location_provider_url.
 *
 * Road network file, one item a line, '#' starts a comment:
 *   node <id> <latitude> <longitude>       in degrees
 *   segment <start id> <end id> <speed>    directed (a two-way road needs both), speed in m/s
 *
 * Standalone: mvn -q test-compile exec:java -Dexec.args="<network file> [port]"
 * then serves http://localhost:<port>/proto (port 8080 unless given).
 */
package tilevendor;

import com.draradex.protobuf.DraradexProtobuf.Geom;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class TileServer {

    static final int ZOOM = 14;
    static final int PREFIX_LENGTH = 10;

    /** Node id to {latitude, longitude} in degrees. */
    final Map<Long, double[]> nodes = new HashMap<>();
    /** {start id, end id, speed in tenths of m/s}, in file order. */
    final List<long[]> segments = new ArrayList<>();
    final HttpServer server;

    /** Reads the network and serves it on localhost:port (0 picks a free port). */
    public TileServer(Path network, int port) throws IOException {
        for (String line : Files.readAllLines(network)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].equals("node")) {
                nodes.put(Long.parseLong(f[1]), new double[]{Double.parseDouble(f[2]), Double.parseDouble(f[3])});
            } else if (f[0].equals("segment")) {
                segments.add(new long[]{Long.parseLong(f[1]), Long.parseLong(f[2]), Math.round(Double.parseDouble(f[3]) * 10)});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/proto/", this::handle);
        server.start();
    }

    /** The base URL to give the engine. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/proto";
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/proto/".length());
        if (!name.matches("[1-4]{" + PREFIX_LENGTH + "}\\.zip")) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] zip = zip(name.substring(0, PREFIX_LENGTH));
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(zip);
                }
            }
        }
        exchange.close();
    }

    /** Builds the archive of every zoom-14 tile under the prefix; no tile gives an empty zip. */
    byte[] zip(String prefix) throws IOException {
        // A segment goes into every tile of the box its two ends span, so a tile lookup finds
        // the segments that cross it.
        Map<String, List<long[]>> tiles = new TreeMap<>();
        for (long[] s : segments) {
            double[] a = nodes.get(s[0]), b = nodes.get(s[1]);
            for (int x = tileX(Math.min(a[1], b[1])); x <= tileX(Math.max(a[1], b[1])); x++) {
                for (int y = tileY(Math.max(a[0], b[0])); y <= tileY(Math.min(a[0], b[0])); y++) {
                    String key = quadKey(x, y);
                    if (key.startsWith(prefix)) {
                        tiles.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
                    }
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, List<long[]>> tile : tiles.entrySet()) {
                zip.putNextEntry(new ZipEntry(tile.getKey() + ".proto"));
                // A segment names its nodes by their position among the entry's NODE messages.
                List<Long> ids = new ArrayList<>();
                for (long[] s : tile.getValue()) {
                    for (int i = 0; i < 2; i++) {
                        if (!ids.contains(s[i])) {
                            ids.add(s[i]);
                            double[] n = nodes.get(s[i]);
                            Geom.newBuilder().setType(Geom.GeomType.NODE).setNodeId(s[i])
                                    .setNodeLat(Math.round(n[0] * 1e8)).setNodeLon(Math.round(n[1] * 1e8))
                                    .build().writeDelimitedTo(zip);
                        }
                    }
                }
                for (long[] s : tile.getValue()) {
                    Geom.newBuilder().setType(Geom.GeomType.SEGMENT).setSegmentSpeed((int) s[2])
                            .setSegmentStartNodeIndex(ids.indexOf(s[0])).setSegmentEndNodeIndex(ids.indexOf(s[1]))
                            .build().writeDelimitedTo(zip);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Web Mercator tile column and row at ZOOM. */
    static int tileX(double lon) {
        return (int) Math.floor((lon + 180.0) / 360.0 * (1 << ZOOM));
    }

    static int tileY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (1 << ZOOM));
    }

    static String quadKey(int x, int y) {
        StringBuilder key = new StringBuilder();
        for (int i = ZOOM - 1; i >= 0; i--) {
            key.append((char) ('1' + ((x >> i) & 1) + 2 * ((y >> i) & 1)));
        }
        return key.toString();
    }

    public static void main(String[] args) throws IOException {
        TileServer server = new TileServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + server.url());
    }
}

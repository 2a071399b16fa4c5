// Replacement for the IP lookup service (ip-api.com style), written for this project; not the real
// service. Answers /ipinfo for the requester's address, /ipinfo/{ip} for a given one, from the
// ranges in stubs/data/networks.txt.
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class IpLookup implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (LocalServices.isFailing()) {
            LocalServices.send(exchange, 503, "text/plain", "unavailable");
            return;
        }
        String ip = exchange.getRequestURI().getPath().replaceFirst("^/ipinfo/?", "");
        if (ip.isEmpty()) {
            ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        }
        // Any address not in the data file fails as "reserved range", even a public one the real
        // service locates.
        String json = "{\"status\":\"fail\",\"message\":\"reserved range\",\"query\":\"" + ip + "\"}";
        long address = toLong(ip);
        for (String line : LocalServices.data("networks.txt").split("\n")) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 4 || address < 0) {
                continue;
            }
            String[] range = f[0].split("/");
            long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(range[1]))) & 0xFFFFFFFFL;
            if ((address & mask) == (toLong(range[0]) & mask)) {
                // Only org, isp and as; real answers also carry country, city and other location
                // fields.
                json = "{\"status\":\"success\",\"query\":\"" + ip + "\",\"org\":\"" + f[1]
                        + "\",\"isp\":\"" + f[2] + "\",\"as\":\"" + f[3] + "\"}";
                break;
            }
        }
        LocalServices.send(exchange, 200, "application/json", json);
    }

    /** An IPv4 address as a number, or -1 when it is not one. */
    private static long toLong(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            try {
                value = value * 256 + Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }
}

// Replacement for the app store's details pages, written for this project; not the real store.
// /store/apps/details?id=X answers a page carrying X's version from stubs/data/store.txt, or 404
// when X is not listed there.
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class StorePage implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (LocalServices.isFailing()) {
            LocalServices.send(exchange, 503, "text/plain", "unavailable");
            return;
        }
        String id = LocalServices.query(exchange).get("id");
        if (exchange.getRequestURI().getPath().equals("/store/apps/details") && id != null) {
            for (String line : LocalServices.data("store.txt").split("\n")) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 2 && f[0].equals(id)) {
                    LocalServices.send(exchange, 200, "text/html", "<html><body><h1>" + id
                            + "</h1><div>Current Version</div><div itemprop=\"softwareVersion\"> "
                            + f[1] + " </div></body></html>");
                    return;
                }
            }
        }
        LocalServices.send(exchange, 404, "text/html", "<html><body>Not Found</body></html>");
    }
}

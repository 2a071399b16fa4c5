// Replacement written for this project, not the real service: a small working stand-in for the
// YouTube Data API v3 search.list, answering from the video list in stubs/data/youtube-videos.txt.
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * GET {root}youtube/v3/search?part=id&q=...&type=video&maxResults=N&key=... Results are the
 * entries sharing the most words with q (title and channel), ties in data order, at most
 * maxResults (default 5, as the API). type, when given, keeps only those kinds.
 */
final class YouTubeSearchService implements HttpHandler {

    static final String CONTEXT = "/youtube/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = LocalServices.query(exchange);
        if (LocalServices.isFailing()) {
            error(exchange, 503, "The service is currently unavailable.", "backendError", "UNAVAILABLE");
            return;
        }
        if (!exchange.getRequestURI().getPath().equals(CONTEXT + "v3/search")) {
            error(exchange, 404, "Not Found", "notFound", "NOT_FOUND");
            return;
        }
        if (params.get("key") == null) {
            error(exchange, 403, "The request is missing a valid API key.", "forbidden", "PERMISSION_DENIED");
            return;
        }
        String part = params.get("part");
        if (part == null) {
            error(exchange, 400, "Required parameter: part", "required", "INVALID_ARGUMENT");
            return;
        }
        int max = 5;
        try {
            max = Integer.parseInt(params.getOrDefault("maxResults", "5"));
        } catch (NumberFormatException ex) {
            max = -1;
        }
        if (max < 0 || max > 50) {
            error(exchange, 400, "Invalid value for maxResults", "invalidParameter", "INVALID_ARGUMENT");
            return;
        }
        String type = params.get("type");
        Set<String> words = words(params.getOrDefault("q", ""));

        List<String[]> ranked = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (String line : LocalServices.data("youtube-videos.txt").split("\n")) {
            String[] entry = line.trim().split("\\|");
            if (entry.length < 4 || line.startsWith("#") || (type != null && !type.contains(entry[0]))) {
                continue;
            }
            Set<String> found = words(entry[2] + " " + entry[3]);
            found.retainAll(words);
            int score = found.size();
            if (score == 0 && !words.isEmpty()) {
                continue;
            }
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) {
                at++;
            }
            ranked.add(at, entry);
            scores.add(at, score);
        }

        StringBuilder items = new StringBuilder();
        for (String[] entry : ranked.subList(0, Math.min(max, ranked.size()))) {
            items.append(items.length() == 0 ? "" : ",")
                    .append("{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#").append(entry[0])
                    .append("\",\"").append(entry[0]).append("Id\":\"").append(entry[1]).append("\"}");
            if (part.contains("snippet")) {
                items.append(",\"snippet\":{\"title\":\"").append(escape(entry[2]))
                        .append("\",\"channelTitle\":\"").append(escape(entry[3])).append("\"}");
            }
            items.append('}');
        }
        LocalServices.send(exchange, 200, "application/json", "{\"kind\":\"youtube#searchListResponse\","
                + "\"pageInfo\":{\"totalResults\":" + ranked.size() + ",\"resultsPerPage\":" + max + "},"
                + "\"items\":[" + items + "]}");
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void error(HttpExchange exchange, int code, String message, String reason, String status)
            throws IOException {
        LocalServices.send(exchange, code, "application/json", "{\"error\":{\"code\":" + code + ",\"message\":\""
                + message + "\",\"errors\":[{\"message\":\"" + message + "\",\"domain\":\"global\",\"reason\":\""
                + reason + "\"}],\"status\":\"" + status + "\"}}");
    }
}

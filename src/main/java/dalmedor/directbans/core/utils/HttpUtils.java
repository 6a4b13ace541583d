/*
 * Static helpers that turn a request from the JDK HTTP server into plain maps: a url-encoded body
 * into decoded fields, and Cookie headers into name and value pairs. Neither keeps state between
 * calls.
 */
package dalmedor.directbans.core.utils;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

public class HttpUtils {

    /**
     * Reads the url-encoded request body into name and value pairs.
     */
    public static HashMap<String, String> getPostData(HttpExchange exchange) throws IOException {
        HashMap<String, String> data = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Empty pieces, as in an empty body or "a&&b", are skipped.
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                // Splitting at the first '=' only keeps later '=' in the value, so "a=b=c" maps a
                // to "b=c" and a bare "flag" maps to "". A repeated name keeps its last value.
                String[] parts = pair.split("=", 2);
                data.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return data;
    }

    /**
     * Reads every Cookie header into cookie names and values.
     */
    public static HashMap<String, String> readCookies(HttpExchange exchange) {
        HashMap<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                // Parts are trimmed but not URL-decoded. A part without '=' is dropped, while
                // "sessionId=" still maps to an empty value because the limit keeps the trailing
                // empty piece.
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2) {
                    cookies.put(parts[0], parts[1]);
                }
            }
        }
        return cookies;
    }

}

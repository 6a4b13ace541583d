/*
 * Serves two stylesheets and a script that are read from resources once in the constructor and
 * kept as byte arrays. Request paths match /res/login, /res/interface or /res/utils, ignoring
 * case; any other path gets a 404 with a short text body.
 */
package dalmedor.directbans.core.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

import dalmedor.directbans.core.utils.HttpUtils;
import dalmedor.directbans.core.utils.ResourceReader;

public class ResHandler implements HttpHandler {

    /**
     * All three reads share one try block, so a failed read leaves it and every later field null,
     * and handle then answers those paths with 404.
     */
    private byte[] login_css, interface_css, utils_js;

    public ResHandler() {
        try {
            this.login_css = ResourceReader.readResource("res/login.css");
            this.interface_css = ResourceReader.readResource("res/interface.css");
            this.utils_js = ResourceReader.readResource("res/utils.js");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {

        HttpUtils.readCookies(exchange);

        byte[] res = null;

        if (exchange.getRequestURI().getPath().equalsIgnoreCase("/res/login")) {
            res = this.login_css;
        } else if (exchange.getRequestURI().getPath().equalsIgnoreCase("/res/interface")) {
            res = this.interface_css;
        } else if (exchange.getRequestURI().getPath().equalsIgnoreCase("/res/utils")) {
            res = this.utils_js;
        }

        // A null entry, whether the path is unknown or its resource failed to load, falls through
        // to the 404 branch.
        if (res != null) {
            exchange.sendResponseHeaders(200, res.length);
            OutputStream os = exchange.getResponseBody();
            os.write(res);
            os.close();
        } else {
            String notFoundStr = "Unknown Resource";

            // The char count works as the byte length because this text is plain ASCII.
            exchange.sendResponseHeaders(404, notFoundStr.length());
            OutputStream os = exchange.getResponseBody();
            os.write(notFoundStr.getBytes());
            os.close();
        }

    }
}

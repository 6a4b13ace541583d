/*
 * Serves the web front end at /web: a request with a non-empty sessionId cookie gets the interface
 * page, and any other gets the login page. Every other path is answered with status 308 and a
 * small script that sets window.location to /web. Pages are read from resources once in the
 * constructor and kept as byte arrays.
 */
package dalmedor.directbans.core.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import dalmedor.directbans.core.utils.HttpUtils;
import dalmedor.directbans.core.utils.ResourceReader;

public class RootHandler implements HttpHandler {

    /**
     * Loaded in order inside one try block, so a failed read leaves that field and every later one
     * null.
     */
    private byte[] interface_res, login_res, setup_res, mfa_res;

    public RootHandler() {
        try {
            this.interface_res = ResourceReader.readResource("web/interface.html");
            this.login_res = ResourceReader.readResource("web/login.html");
            this.setup_res = ResourceReader.readResource("web/setup.html");
            this.mfa_res = ResourceReader.readResource("web/2fa.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {

        HashMap<String, String> cookies = HttpUtils.readCookies(exchange);

        if (exchange.getRequestURI().getPath().equalsIgnoreCase("/web")) {
            // Only the presence and non-emptiness of the cookie are checked; its value is not
            // compared against anything in this handler.
            if (cookies.containsKey("sessionId") && !cookies.get("sessionId").isEmpty()) {
                exchange.sendResponseHeaders(200, interface_res.length);
                OutputStream os = exchange.getResponseBody();
                os.write(interface_res);
                os.close();
            } else {
                exchange.sendResponseHeaders(200, login_res.length);
                OutputStream os = exchange.getResponseBody();
                os.write(login_res);
                os.close();
            }
        } else {
            String redirStr = "<script>window.location = \"/web\";</script>";

            // No Location header is set before sending, so the move to /web comes from the browser
            // running the script in the body.
            exchange.sendResponseHeaders(308, redirStr.length());
            OutputStream os = exchange.getResponseBody();
            os.write(redirStr.getBytes());
            os.close();
        }

    }
}

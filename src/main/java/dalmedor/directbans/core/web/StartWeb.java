/*
 * Runs the JDK's built-in HTTP server for the web panel on the configured port. startWeb binds the
 * port, routes requests by path prefix and starts serving, and stopWeb relies on the server that
 * startWeb created.
 */
package dalmedor.directbans.core.web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import dalmedor.directbans.core.handler.ApiHandler;
import dalmedor.directbans.core.handler.ResHandler;
import dalmedor.directbans.core.handler.RootHandler;
import dalmedor.directbans.core.logger.Logger;

public class StartWeb {

    private final Logger logger;
    private final int port;

    private HttpServer server;

    public StartWeb(Logger logger, int port) {
        this.logger = logger;
        this.port = port;
    }

    public void startWeb() throws IOException {
        logger.logInfo("Starting webserver on port " + port + "...");
        server = HttpServer.create(new InetSocketAddress(port), 0);
        logger.logInfo("Webserver started.");
        // The server uses the longest matching prefix, so "/" gets only paths outside /api and
        // /res.
        server.createContext("/", new RootHandler());
        server.createContext("/api", new ApiHandler());
        server.createContext("/res", new ResHandler());
        // A null executor makes handlers run on the server's own dispatcher thread.
        server.setExecutor(null);
        server.start();
    }

    public void stopWeb() throws IOException {
        logger.logInfo("Stopping Webserver...");
        // A delay of 0 stops at once without waiting for exchanges still in progress.
        server.stop(0);
        logger.logInfo("Webserver Stopped.");
    }

}

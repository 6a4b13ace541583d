/*
 * Starts the core with its web interface on a free local port and a temporary SQLite file, stores
 * three players, and exercises the pages and the /api route over the JDK HTTP client. Each test
 * gets a fresh core and port, stopped afterwards. Log messages and kicks are ignored, and a stop
 * request throws.
 */
package dalmedor.directbans.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalmedor.directbans.core.DirectBans;
import dalmedor.directbans.core.config.WebInterfaceConfig;
import dalmedor.directbans.core.platform.Platform;
import dalmedor.directbans.core.sql.SQLite;

/**
 * The web panel of a started core, over real HTTP.
 */
class WebTest {

    /**
     * Fixed so that a search by its dashless prefix can find it.
     */
    static final UUID STEVE = UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641");

    @TempDir
    File dir;
    DirectBans directBans;
    String base;
    final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        int port;
        // Binding port 0 picks a free port, released before the core binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        directBans = new DirectBans(Platform.WEB, message -> { }, new SQLite(new File(dir, "db.sqlite")),
                () -> { throw new AssertionError("server stopped"); }, new WebInterfaceConfig(true, port), (uuid, banInfo) -> { });
        directBans.start();
        directBans.getUserDataManager().addPlayer(STEVE, "Steve", true);
        // Stored offline with random UUIDs.
        directBans.getUserDataManager().addPlayer(UUID.randomUUID(), "Stephanie", false);
        directBans.getUserDataManager().addPlayer(UUID.randomUUID(), "Alex", false);
    }

    @AfterEach
    void stop() {
        directBans.stop();
    }

    HttpResponse<String> get(String path, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Every call goes to /api as a form body and must answer 200, even an unknown call.
     */
    String post(String body) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + "/api"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    @Test
    void webShowsTheLoginPageOrWithASessionTheInterface() throws Exception {
        assertTrue(get("/web", null).body().contains("A session is needed"));
        // An empty sessionId still gets the login page, while the value abc123 gets the interface
        // page.
        assertTrue(get("/web", "theme=dark; sessionId=").body().contains("A session is needed"));
        String page = get("/web", "theme=dark; sessionId=abc123").body();
        assertTrue(page.contains("id=\"search\"") && page.contains("src=\"/res/utils\""), page);
    }

    @Test
    void resourcesAndRedirects() throws Exception {
        assertTrue(get("/res/utils", null).body().contains("action: \"search\""));
        assertEquals(200, get("/res/login", null).statusCode());
        assertEquals(200, get("/res/interface", null).statusCode());
        assertEquals(404, get("/res/missing", null).statusCode());
        HttpResponse<String> other = get("/players", null);
        // Any other path answers 308 with a script that moves the browser to /web.
        assertEquals(308, other.statusCode());
        assertTrue(other.body().contains("window.location = \"/web\""));
    }

    @Test
    void searchListsStoredPlayersByNameOrUuid() throws Exception {
        // "steph" matches Stephanie regardless of case, and matches neither Alex nor Steve.
        String byName = post("action=search&search=steph");
        assertTrue(byName.contains("\"playername\": \"Stephanie\""), byName);
        assertFalse(byName.contains("Alex") || byName.contains("\"Steve\""), byName);
        // "5627dd98e6be" is the start of STEVE without dashes; the answer shows the dashed UUID
        // and his online flag.
        String byUuid = post("action=search&search=5627dd98e6be");
        assertTrue(byUuid.contains("\"playername\": \"Steve\"") && byUuid.contains(STEVE.toString()), byUuid);
        assertTrue(byUuid.contains("\"online\": true"), byUuid);
        // With no search field every stored player is listed.
        String all = post("action=search");
        assertTrue(all.contains("Steve") && all.contains("Stephanie") && all.contains("Alex"), all);
        // An unknown action or an empty body gives the "Unknown call" message.
        assertTrue(post("action=delete&search=Steve").contains("\"message\": \"Unknown call\""));
        assertTrue(post("").contains("Unknown call"));
    }
}

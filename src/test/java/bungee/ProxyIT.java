/*
 * Seeds a SQLite database with a ban stored by another issuer, then starts proxy.StandInProxy as a
 * child JVM in a temporary directory holding the built plugin jar, and drives it by writing
 * command lines to its standard input. A daemon thread appends every output line to a shared
 * buffer. send records the buffer length before writing, so awaitFrom only searches text printed
 * after that command. All tests share one process and the player Alex, who joins at startup, so
 * each test joins players of its own names.
 */
package bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalmedor.directbans.core.sql.SQLite;

/**
 * The packaged plugin jar, loaded by the proxy stand-in as README's start command loads it, driven
 * through the stand-in's console.
 */
class ProxyIT {

    static Path dir;
    static Process proxy;
    static Writer console;
    /**
     * StringBuffer is synchronized, because the reader thread appends while test threads search.
     */
    static final StringBuffer output = new StringBuffer();
    /**
     * Taken just after the enable line is seen; the sweep test compares against it.
     */
    static long enabledAt;

    /**
     * Builds the name-based UUID of "OfflinePlayer:" plus the name, without dashes, so the seeded
     * row matches the UUID Alex gets when he joins.
     */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /**
     * Opens a new connection on each call, which the caller must close; a failed connect fails the
     * test at once.
     */
    static SQLite database() {
        SQLite sql = new SQLite(dir.resolve("plugins/DirectBans/database.sqlite").toFile());
        assertTrue(sql.connect());
        return sql;
    }

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("proxy");
        Path data = Files.createDirectories(dir.resolve("plugins/DirectBans"));
        Files.copy(Path.of("target/DirectBans.jar"), dir.resolve("plugins/DirectBans.jar"));
        // Only a MySQL host is given; startWritesDefaultsAndKeepsSetValues checks that the other
        // settings are filled in and this one kept.
        Files.writeString(data.resolve("config.yml"), "sql:\n  mysql:\n    host: db.local\n");
        // A ban stored by another proxy sharing the database, for a player this proxy has not seen.
        SQLite sql = database();
        // The plugin has not run yet, so the tables must be created before inserting. DURATION -1
        // is the value a ban without a time stores, and UNBAN 0 leaves the ban in force.
        sql.createTables();
        sql.executeUpdate("INSERT INTO Ban (TEMPLATE, PLAYER_UUID, ISSUER, REASON, MESSAGE, NOTE, DURATION, TIME, UNBAN)"
                + " VALUES (0, '" + uuid("Alex") + "', 'OtherProxy', 'xray', '', '', -1, 0, 0);");
        sql.close();

        // The compiled classes directory comes first, then the dependency path read from the file,
        // trimmed of its trailing newline.
        String classpath = Path.of("target/stand-in").toAbsolutePath() + File.pathSeparator
                + Files.readString(Path.of("target/stand-in.classpath")).trim();
        // Uses the java binary of the running JVM. The working directory is the temporary
        // directory, so plugins/ resolves there, and stderr is merged so stack traces land in the
        // buffer too.
        proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath,
                "proxy.StandInProxy").directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(proxy.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(proxy.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(line -> output.append(line).append('\n')));
        // A daemon thread cannot keep the test JVM alive if the proxy never closes its output.
        reader.setDaemon(true);
        reader.start();
        // Searching from 0 is safe because nothing has been sent yet.
        awaitFrom(0, "Enabled plugin DirectBans");
        enabledAt = System.nanoTime();
        // Alex stays joined and is never banned through the console, so only the periodic sweep
        // can disconnect him.
        send("join Alex", "Alex joined the proxy.");
    }

    @AfterAll
    static void end() throws Exception {
        // awaitFrom stops at the disabled line, so the database close message must be printed
        // before it to be caught.
        String stop = send("end", "DirectBans is disabled.");
        assertTrue(stop.contains("Connection closed."), stop);
        // waitFor returns false when the process is still running after 20 seconds.
        assertTrue(proxy.waitFor(20, TimeUnit.SECONDS));
    }

    static String awaitFrom(int from, String expected) throws InterruptedException {
        // Polls every 20 ms for up to 60 seconds; on timeout the failure message shows everything
        // printed since from.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (output.indexOf(expected, from) < 0) {
            assertTrue(System.nanoTime() < deadline, "no \"" + expected + "\" in:\n" + output.substring(from));
            Thread.sleep(20);
        }
        // Returns the text from from through the end of the first match, so output that arrives
        // later is not included.
        return output.substring(from, output.indexOf(expected, from) + expected.length());
    }

    /** Types a console line and returns what the proxy printed up to the expected text. */
    static String send(String line, String expected) throws IOException, InterruptedException {
        // The length is read before writing, because a fast reply could otherwise fall before from
        // and be missed.
        int from = output.length();
        console.write(line + "\n");
        console.flush();
        return awaitFrom(from, expected);
    }

    static boolean online(String name) throws Exception {
        SQLite sql = database();
        // Fails the test if the player has no row.
        try (ResultSet result = sql.executeQuery("SELECT ONLINE FROM Players WHERE PLAYER_NAME = '" + name + "';")) {
            assertTrue(result.next(), name);
            return result.getBoolean("ONLINE");
        } finally {
            sql.close();
        }
    }

    @Test
    void startWritesDefaultsAndKeepsSetValues() throws Exception {
        String config = Files.readString(dir.resolve("plugins/DirectBans/config.yml"));
        // Expected lines include the kept host and defaults such as both port lines; no other host
        // value may be written in.
        for (String line : new String[]{"type: sqlite", "host: db.local", "port: 3306", "enable: false", "port: 9000"}) {
            assertTrue(config.contains(line), config);
        }
        assertFalse(config.contains("db.example"), config);
        assertTrue(output.toString().contains("Starting DirectBans for platform BUNGEE..."));
    }

    @Test
    void consoleBanDisconnectsTheOnlinePlayer() throws Exception {
        send("join Steve", "Steve joined the proxy.");
        // The console sends the ban, so the kick shows the system issuer, and "-n" starts the
        // note.
        String ban = send("ban Steve griefing -n second time", "Steve was successfully banned.");
        assertTrue(ban.contains("""
                Steve was disconnected: You are banned from this server:
                --- --- --- ---
                by CheatDetect - SYSTEM
                reason griefing"""), ban);
        assertTrue(ban.contains("Steve left the proxy."), ban);
    }

    @Test
    void bannedPlayersJoinIsRefused() throws Exception {
        send("join Carl", "Carl joined the proxy.");
        send("quit Carl", "Carl left the proxy.");
        send("ban Carl", "Carl was successfully banned.");
        // A refused join prints the full kick text; the awaited footer is its last line.
        String join = send("join Carl", "DirectBans by ExampleDev");
        assertTrue(join.contains("Carl was refused: You are banned from this server:\n"), join);
        // A refused join must leave the stored ONLINE flag false.
        assertFalse(online("Carl"));
        send("unban Carl", "Carl was unbanned.");
        send("join Carl", "Carl joined the proxy.");
    }

    @Test
    void loginAndQuitSetTheOnlineState() throws Exception {
        send("join Dave", "Dave joined the proxy.");
        assertTrue(online("Dave"));
        send("quit Dave", "Dave left the proxy.");
        assertFalse(online("Dave"));
        send("join Dave", "Dave joined the proxy.");
        assertTrue(online("Dave"));
    }

    @Test
    void playerWithoutPermissionIsToldWhichItNeeds() throws Exception {
        send("join Eve", "Eve joined the proxy.");
        send("as Eve ban Dave", "[Eve] [DirectBans] You need the permission \"directbans.ban\".");
        // The empty expected text matches at from at once, so this send does not wait; the next
        // send waits for its own output.
        send("perm Eve directbans.history", "");
        assertTrue(send("as Eve history Eve", "[Eve] DirectBans by ExampleDev").contains("The player was 0 times banned."));
    }

    @Test
    void sweepDisconnectsBannedOnlinePlayersAfterThirtySeconds() throws Exception {
        // Searches from 0 because the sweep may have run before this test starts.
        String sweep = awaitFrom(0, "Alex was disconnected: You are banned from this server:\n--- --- --- ---\nby OtherProxy\nreason xray");
        assertTrue(System.nanoTime() - enabledAt > TimeUnit.SECONDS.toNanos(29));
        assertTrue(sweep.contains("Alex joined the proxy."));
    }
}

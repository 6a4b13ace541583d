/*
 * Runs the core on a real MySQL-protocol server named by environment variables, and skips through
 * assumeTrue when no host is set. The first test drops the plugin's tables, bans, unbans and bans
 * again, changes a message text, and after a restart checks the history, ids and text read back
 * from the database. The second points the core at a port nobody listens on and checks that start
 * logs the failure, calls the stop callback and leaves the core's parts unset with no web port
 * open. Log lines, kicked bans and the stop flag are kept in instance fields.
 */
package dalmedor.directbans.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import dalmedor.directbans.core.CommandTest.Sender;
import dalmedor.directbans.core.ban.BanInfo;
import dalmedor.directbans.core.command.UniversalCommand;
import dalmedor.directbans.core.config.WebInterfaceConfig;
import dalmedor.directbans.core.platform.Platform;
import dalmedor.directbans.core.sql.MySQL;

/**
 * The core on MySQL (MariaDB here), whose server the settings DIRECTBANS_MYSQL_HOST, _PORT,
 * _DATABASE, _USER and _PASSWORD name; .ci/run sets them.
 */
class MySQLTest {

    final List<String> log = new ArrayList<>();
    final List<BanInfo> bans = new ArrayList<>();
    /**
     * Set only by the stop callback, so false shows no shutdown was requested.
     */
    boolean stopped;

    static MySQL mysql() {
        String host = System.getenv("DIRECTBANS_MYSQL_HOST");
        assumeTrue(host != null, "no MariaDB or MySQL server set in DIRECTBANS_MYSQL_*");
        // A missing port variable makes parseInt throw NumberFormatException.
        return new MySQL(host, Integer.parseInt(System.getenv("DIRECTBANS_MYSQL_PORT")), System.getenv("DIRECTBANS_MYSQL_DATABASE"),
                System.getenv("DIRECTBANS_MYSQL_USER"), System.getenv("DIRECTBANS_MYSQL_PASSWORD"));
    }

    /**
     * A webPort of 0 or less turns the web interface off; a positive one turns it on at that port.
     */
    DirectBans start(MySQL sql, int webPort) {
        DirectBans core = new DirectBans(Platform.WEB, log::add, sql, () -> stopped = true,
                new WebInterfaceConfig(webPort > 0, webPort), (uuid, banInfo) -> bans.add(banInfo));
        core.start();
        return core;
    }

    static String run(UniversalCommand command, String line) {
        // Joins all messages of a fresh Admin sender with newlines, so one string can be searched
        // across lines.
        return String.join("\n", CommandTest.run(command, new Sender("Admin", CommandTest.ALL), line).messages);
    }

    @Test
    void bansHistoryAndUnbanOnMySQLSurviveARestart() throws Exception {
        MySQL clean = mysql();
        assertTrue(clean.connect());
        // Dropping every table keeps rows from earlier runs out of the counts and ids.
        for (String table : List.of("Ban", "Players", "Users", "Sessions", "Messages")) {
            clean.executeUpdate("DROP TABLE IF EXISTS " + table + ";");
        }
        clean.close();

        DirectBans core = start(mysql(), 0);
        assertTrue(log.contains("§c[DirectBans] §b[INFORMATION] §aDirectBans by ExampleDev is now running."), log.toString());
        // A random UUID each run, so the player never matches one from an earlier run.
        core.getUserDataManager().addPlayer(UUID.randomUUID(), "Steve", true);
        UniversalCommand command = new UniversalCommand(core.getMessage(), core.getUserDataManager(), core.getBanInteractor());
        run(command, "ban Steve don't grief -n first");
        run(command, "unban Steve");
        run(command, "ban Steve spam");
        // The ids are consecutive, so the unban in between did not use one.
        assertEquals(bans.get(0).getId() + 1, bans.get(1).getId());
        assertTrue(bans.get(1).getKickMessage().contains("§4ban #" + bans.get(1).getId()));
        core.getMessage().updateMessage("command.history.footer", "end of history");
        core.stop();

        core = start(mysql(), 0);
        command = new UniversalCommand(core.getMessage(), core.getUserDataManager(), core.getBanInteractor());
        String history = run(command, "history Steve");
        assertTrue(history.contains("The player was 2 times banned.\n§cis banned: true"), history);
        // The history shows the reason with a trailing space and the note with a leading one, as
        // they were stored from the words around "-n".
        assertTrue(history.contains("§cBan reason: don't grief \n§cID: " + bans.get(0).getId() + "\n"), history);
        assertTrue(history.contains("§cnote:  first\n§cunban: true"), history);
        assertTrue(history.contains("§cID: " + bans.get(1).getId() + "\n"), history);
        assertTrue(history.endsWith("end of history"), history);
        assertEquals("§4[DirectBans] §cSteve was unbanned.", run(command, "unban Steve"));
        // The lowercase name still finds the player.
        assertFalse(core.getUserDataManager().getPlayerInfo("steve", true).isBanned());
        core.stop();
        assertFalse(stopped);
    }

    @Test
    void unreachableDatabaseStopsTheServerAndStartsNothing() throws Exception {
        // Binding port 0 picks a free port, which is closed again so nothing listens; the same
        // port is used for the database and the web interface.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DirectBans core = start(new MySQL("127.0.0.1", port, "bans", "user", "password"), port);
        assertTrue(stopped);
        // The third log line is the disconnect error and the last is the shutdown notice.
        assertEquals("§c[DirectBans] §4[ERROR] §cDatabase disconnected.", log.get(2));
        assertEquals("§c[DirectBans] §4[ERROR] §cShutting down...", log.get(log.size() - 1));
        assertNull(core.getMessage());
        assertNull(core.getUserDataManager());
        // Connecting throws because the web interface never opened its port.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }
}

/*
 * Starts the core on a SQLite file in a per-test temporary folder, stores Steve as online, and
 * runs console-style command lines through UniversalCommand with a sender that records its
 * messages. Every kick reaches the test through the last constructor argument, which appends the
 * ban's kick text to kicks, and the stop callback throws, so any path that stops the server fails
 * the test. setUp builds a fresh core for each test and tearDown stops it;
 * storedMessageTextsSurviveARestart restarts on the same file. Expected strings keep their §
 * colour codes, so they must change together with the message texts.
 */
package dalmedor.directbans.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalmedor.directbans.core.ban.BanInfo;
import dalmedor.directbans.core.command.UniversalCommand;
import dalmedor.directbans.core.command.UniversalCommandSender;
import dalmedor.directbans.core.config.WebInterfaceConfig;
import dalmedor.directbans.core.data.PlayerInfo;
import dalmedor.directbans.core.data.UserDataManager;
import dalmedor.directbans.core.platform.Platform;
import dalmedor.directbans.core.sql.SQLite;

/**
 * The ban commands through the core as its start() joins the parts, on a temporary SQLite file.
 */
class CommandTest {

    /**
     * Space-separated, as Sender splits them, and covering all four command permissions.
     */
    static final String ALL = "directbans.ban directbans.help directbans.unban directbans.history";
    /**
     * A name-based UUID of the bare name bytes in the default charset, not the "OfflinePlayer:"
     * form.
     */
    static final UUID STEVE = UUID.nameUUIDFromBytes("Steve".getBytes());

    @TempDir
    File dir;
    DirectBans directBans;
    UniversalCommand command;
    UserDataManager users;
    /**
     * JUnit creates a new instance per test by default, so each test starts with an empty list.
     */
    final List<String> kicks = new ArrayList<>();

    /** A command sender with a name (null for the console) and the permissions it holds. */
    static class Sender extends UniversalCommandSender {
        final String name;
        final Set<String> permissions;
        final List<String> messages = new ArrayList<>();

        /**
         * Splits on single spaces: "" gives a set holding only the empty string, which matches no
         * permission, and a repeated permission makes Set.of throw IllegalArgumentException.
         */
        Sender(String name, String permissions) {
            this.name = name;
            this.permissions = Set.of(permissions.split(" "));
        }

        protected void sendMessage(String message) {
            messages.add(message);
        }

        protected boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        protected String getName() {
            return name;
        }

        /**
         * Throws if the sender received no message.
         */
        String last() {
            return messages.get(messages.size() - 1);
        }
    }

    /**
     * The web interface is off with port 0, log messages are dropped, and a stop request throws.
     */
    DirectBans start() {
        DirectBans core = new DirectBans(Platform.WEB, message -> { }, new SQLite(new File(dir, "db.sqlite")),
                () -> { throw new AssertionError("server stopped"); }, new WebInterfaceConfig(false, 0),
                (uuid, banInfo) -> kicks.add(banInfo.getKickMessage()));
        core.start();
        return core;
    }

    @BeforeEach
    void setUp() {
        directBans = start();
        users = directBans.getUserDataManager();
        // The command is built outside the core from the core's parts, so it must be rebuilt after
        // a restart.
        command = new UniversalCommand(directBans.getMessage(), users, directBans.getBanInteractor());
        // The third argument sets the online flag; the restart test reads it back.
        users.addPlayer(STEVE, "Steve", true);
    }

    @AfterEach
    void tearDown() {
        directBans.stop();
    }

    /**
     * Splits on single spaces: the first word is the label and the rest are arguments, so "ban
     * Steve griefing" runs label "ban" with ["Steve", "griefing"]. Returns the sender so callers
     * can read last().
     */
    static Sender run(UniversalCommand command, Sender sender, String line) {
        String[] words = line.split(" ");
        command.onCommand(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return sender;
    }

    Sender run(Sender sender, String line) {
        return run(command, sender, line);
    }

    Sender run(String line) {
        return run(new Sender("Admin", ALL), line);
    }

    /**
     * Fails unless the player holds exactly one ban.
     */
    BanInfo onlyBan() {
        PlayerInfo info = users.getPlayerInfo("Steve", true);
        assertEquals(1, info.getBans().size());
        return info.getBans().get(0);
    }

    @Test
    void banWithANameBansForGoodAndKicks() {
        assertEquals("§4[DirectBans] §cSteve was successfully banned.", run("ban Steve").last());
        assertTrue(users.getPlayerInfo(STEVE.toString(), true).isBanned());
        BanInfo ban = onlyBan();
        assertEquals("Admin", ban.getIssuer());
        assertEquals(-1L, ban.getDuration());
        // Exactly one kick, with empty reason and message, issued by Admin, permanent, and
        // carrying the stored id and time.
        assertEquals(List.of(users.generateKickMessage("", "", "Admin", ban.getId(), ban.getTime(), -1L)), kicks);
    }

    @Test
    void banWithReasonAndNote() {
        // The lowercase name still finds Steve, and the words after "-n" become the note. trim is
        // needed because a stored reason can keep a trailing space, as MySQLTest's history shows.
        run("directban steve griefing on spawn -n second time");
        BanInfo ban = onlyBan();
        assertEquals("griefing on spawn", ban.getReason().trim());
        assertEquals("second time", ban.getNote().trim());
        assertTrue(kicks.get(0).contains("§4reason griefing on spawn"), kicks.get(0));
    }

    @Test
    void banHelpShowsTheHelpText() {
        assertEquals(directBans.getMessage().getMessage("command.help"), run("banhelp").last());
        assertTrue(run("directbanhelp").last().contains("DirectBans - Help"));
    }

    @Test
    void unbanLiftsTheBan() {
        run("ban Steve");
        assertEquals("§4[DirectBans] §cSteve was unbanned.", run("unban Steve").last());
        assertFalse(users.getPlayerInfo("Steve", true).isBanned());
        // The ban record stays stored and is only marked as lifted.
        assertTrue(onlyBan().isUnban());
    }

    @Test
    void historyListsEveryBan() {
        // Before any ban the history is a header and the not-banned line.
        Sender sender = run("history Steve");
        assertTrue(sender.messages.get(0).contains("The player was 0 times banned."));
        assertTrue(sender.messages.get(1).contains("This player was not banned."));
        run("ban Steve cheating");
        run("unban Steve");
        run("ban Steve spam");
        sender = run("banhistory Steve");
        // Header, one entry for each of the two bans, and the footer.
        assertEquals(4, sender.messages.size());
        assertTrue(sender.messages.get(0).contains("UUID: " + STEVE));
        assertTrue(sender.messages.get(0).contains("The player was 2 times banned.\n§cis banned: true"));
        assertTrue(sender.messages.get(1).contains("§cBan reason: cheating\n"));
        assertTrue(sender.messages.get(1).contains("§cunban: true"));
        assertTrue(sender.messages.get(2).contains("§cBan reason: spam\n"));
        assertTrue(sender.messages.get(2).contains("§cBan duration: ---"));
        assertEquals("§cDirectBans by ExampleDev", sender.last());
    }

    @Test
    void banWithoutArgumentShowsDisplayToAnyone() {
        // The bare command needs no permission.
        assertTrue(run(new Sender("Guest", ""), "ban").last().contains("This server is running DirectBans"));
    }

    @Test
    void eachCommandNeedsItsPermission() {
        // Map.of has no fixed order, but each line runs on its own; sysban needs the ban
        // permission.
        Map.of("ban Steve", "ban", "sysban Steve reason", "ban", "banhelp", "help", "unban Steve", "unban",
                "history Steve", "history").forEach((line, perm) -> assertEquals(
                "§4[DirectBans] §cYou need the permission \"directbans." + perm + "\".", run(new Sender("Guest", ""), line).last(), line));
        // None of the refused commands changed Steve's state.
        assertFalse(users.getPlayerInfo("Steve", true).isBanned());
    }

    @Test
    void unknownPlayerAlreadyBannedAndNotBanned() {
        String unknown = "§4[DirectBans] §cThis player could not be found in the database.";
        // Alex is never stored, so every command answers the same not-found text.
        for (String line : List.of("ban Alex", "ban Alex reason", "unban Alex", "history Alex")) {
            assertEquals(unknown, run(line).last(), line);
        }
        assertEquals("§4[DirectBans] §cSteve is not banned.", run("unban Steve").last());
        run("ban Steve");
        assertEquals("§4[DirectBans] §cThis player is banned.", run("ban Steve").last());
        // A second ban by either path is refused and adds no record.
        assertEquals("§4[DirectBans] §cThis player is banned.", run("sysban Steve again").last());
        assertEquals(1, users.getPlayerInfo("Steve", true).getBans().size());
    }

    @Test
    void usageTexts() {
        assertEquals("§4[DirectBans] §cUse \"unban [player]\".", run("unban").last());
        // Extra arguments also give the usage text, and an unknown label points to banhelp.
        assertEquals("§4[DirectBans] §cUse \"unban [player]\".", run("directunban Steve Alex").last());
        assertEquals("§4[DirectBans] §cUse \"history [player]\".", run("history").last());
        assertEquals("§4[DirectBans] §cUnknown command. Try \"banhelp\" for more informations.", run("kick Steve").last());
    }

    @Test
    void consoleAndSysAliasesBanAsTheSystem() {
        // A sender named null is the console, which bans under the system issuer.
        run(new Sender(null, ALL), "ban Steve");
        assertEquals("CheatDetect - SYSTEM", onlyBan().getIssuer());
        // Each alias needs an unban first, because a banned player cannot be banned again;
        // "SystemDirectBan" shows that aliases ignore case.
        for (String alias : List.of("sysban", "sysdirectban", "systemban", "SystemDirectBan")) {
            run("unban Steve");
            run(alias + " Steve hacking");
            PlayerInfo info = users.getPlayerInfo("Steve", true);
            assertEquals("CheatDetect - SYSTEM", info.getCurrentBan().getIssuer(), alias);
        }
        assertTrue(kicks.get(kicks.size() - 1).contains("§4by CheatDetect - SYSTEM"));
    }

    @Test
    void kickMessageForms() {
        // With empty reason and message their lines are left out; a duration of -1 shows "---" as
        // remaining.
        assertEquals("""
                §4You are banned from this server:
                §4--- --- --- ---
                §4by Admin
                §4remaining ---
                §4ban #7
                §4--- --- --- ---
                §4DirectBans by ExampleDev""", users.generateKickMessage("", "", "Admin", 7, 0, -1));
        String half = users.generateKickMessage("spam", "", "Admin", 7, 0, -1);
        assertTrue(half.contains("§4reason spam\n§4remaining ---\n§4ban #7"), half);
        String full = users.generateKickMessage("spam", "read the rules", "Admin", 7, 0, -1);
        assertTrue(full.contains("§4reason spam\n§4remaining ---\n§4message read the rules\n"), full);
        String timed = users.generateKickMessage("", "", "Admin", 7, System.currentTimeMillis(), 3_600_000L);
        // 3,600,000 ms is one hour from now, so depending on elapsed time and rounding the
        // remaining text is 1h 0m 0s or 0h 59m 59s.
        assertTrue(timed.contains("§4remaining 0d 1h 0m 0s") || timed.contains("§4remaining 0d 0h 59m 59s"), timed);
        run("ban Steve don't grief");
        // A reason holding a single quote still bans and reaches the kick text unchanged.
        assertTrue(kicks.get(0).contains("§4reason don't grief"), kicks.get(0));
    }

    @Test
    void formatTimeRoundsToTheNearestSecond() {
        // Rounds milliseconds to the nearest second: 499 gives 0s, 500 and 1499 give 1s, 59,500
        // gives 60s shown as 1m 0s, and 90,061,000 is 86,400,000 + 3,600,000 + 60,000 + 1,000, so
        // 1d 1h 1m 1s.
        assertEquals("---", users.formatTime(-1));
        assertEquals("0d 0h 0m 0s", users.formatTime(499));
        assertEquals("0d 0h 0m 1s", users.formatTime(500));
        assertEquals("0d 0h 0m 1s", users.formatTime(1499));
        assertEquals("0d 0h 1m 0s", users.formatTime(59_500));
        assertEquals("1d 1h 1m 1s", users.formatTime(90_061_000));
    }

    @Test
    void storedMessageTextsSurviveARestart() throws Exception {
        // Both an existing key and a new one must come back from the database file after the
        // restart, along with Steve's online flag.
        directBans.getMessage().updateMessage("command.banned.banned", "already banned, see history");
        directBans.getMessage().updateMessage("command.custom", "kept");
        directBans.stop();
        directBans = start();
        assertEquals("already banned, see history", directBans.getMessage().getMessage("command.banned.banned"));
        assertEquals("kept", directBans.getMessage().getMessage("command.custom"));
        assertTrue(directBans.getUserDataManager().getPlayerInfo("Steve", false).isOnline());
    }
}

/*
 * Keeps the text of every player-facing message in an in-memory map, keyed by a dotted id, and
 * mirrors it in a Messages table with INPUT and OUTPUT columns. The expected order is
 * loadMessages() to read stored rows into the map, then addMessages() to insert each built-in
 * default whose key is not yet present. After that getMessage() reads only from the map, while
 * updateMessage() changes both map and table so edits last across restarts. Texts carry §
 * formatting codes and %name% placeholders that callers replace themselves.
 */
package dalmedor.directbans.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import dalmedor.directbans.core.logger.Logger;
import dalmedor.directbans.core.sql.SQL;

public class Message {
    private final SQL sql;
    private final Logger logger;
    /**
     * Cache of key to text; getMessage() answers only from here, and a loaded row replaces an
     * entry with the same key.
     */
    private HashMap<String, String> messages = new HashMap<>();
    public Message(SQL sql, Logger logger) {
        this.sql = sql;
        this.logger = logger;

    }

    /**
     * Registers the built-in defaults. Because addMessage() skips keys already in the map, a text
     * loaded from the database is kept and only new keys are inserted; a second call inserts
     * nothing.
     */
    public void addMessages() throws SQLException {
        String prefix = "§4[DirectBans] §c";
        this.addMessage("command.display", prefix + "This server is running DirectBans by ExampleDev. More informations on https://www.exampledev.example/directbans");
        this.addMessage("command.unknown", prefix + "Unknown command. Try \"banhelp\" for more informations.");
        this.addMessage("command.permissions", prefix + "You need the permission \"%permission%\".");
        // Every line repeats the prefix so the tag and colour also appear after each newline.
        this.addMessage("command.help", prefix + "DirectBans - Help\n" +
                prefix + "Use one of the following commands to ban a player:\n" +
                prefix + "ban [player]\n" +
                prefix + "ban [player] [template]\n" +
                prefix + "ban [player] [message]\n" +
                prefix + "ban [player] [template] [message]\n" +
                prefix + "\n" +
                prefix + "Tip:\n" +
                prefix + "Add \"-n  [note]\" to add notes to the ban.\n" +
                prefix + "Use \"sysban\" instead of \"ban\" as the command. This will ban the player without a name.");

        this.addMessage("command.banned.successful", prefix + "%player% was successfully banned.");
        this.addMessage("command.banned.not_exists", prefix + "This player could not be found in the database.");
        this.addMessage("command.banned.banned", prefix + "This player is banned.");
        this.addMessage("command.banned.admin", prefix + "%player% was banned by %issuer% for %time%. -> %reason%");
        this.addMessage("command.banned.reason_format", "[%reason%]");
        this.addMessage("command.banned.message_format", "[%message%]");
        this.addMessage("command.banned.player", prefix + "A player was banned by %issuer%.");
        // The full, half and none variants differ only in their lines: full shows reason and
        // message, half drops the message line, and none drops both.
        this.addMessage("command.banned.kick.full", "§4You are banned from this server:\n" +
                "§4--- --- --- ---\n" +
                "§4by %issuer%\n" +
                "§4reason %reason%\n" +
                "§4remaining %time%\n" +
                "§4message %message%\n" +
                "§4ban #%id%\n" +
                "§4--- --- --- ---\n" +
                "§4DirectBans by ExampleDev");
        this.addMessage("command.banned.kick.half", "§4You are banned from this server:\n" +
                "§4--- --- --- ---\n" +
                "§4by %issuer%\n" +
                "§4reason %reason%\n" +
                "§4remaining %time%\n" +
                "§4ban #%id%\n" +
                "§4--- --- --- ---\n" +
                "§4DirectBans by ExampleDev");
        this.addMessage("command.banned.kick.none", "§4You are banned from this server:\n" +
                "§4--- --- --- ---\n" +
                "§4by %issuer%\n" +
                "§4remaining %time%\n" +
                "§4ban #%id%\n" +
                "§4--- --- --- ---\n" +
                "§4DirectBans by ExampleDev");

        this.addMessage("command.kick.successful", prefix + "%player% was successfully kicked.");
        this.addMessage("command.kick.not_online", prefix + "%player% is not online.");
        this.addMessage("command.kick.admin", prefix + "%player% was kicked by %issuer%. -> %reason%");
        this.addMessage("command.kick.reason_format", "[%reason%]");
        this.addMessage("command.kick.message_format", "[%message%]");
        this.addMessage("command.kick.player", prefix + "A player was kicked by %issuer%.");
        this.addMessage("command.kick.kick.full", "§4You were kicked from this server:\n" +
                "§4--- --- --- ---\n" +
                "§4by %issuer%\n" +
                "§4reason %reason%\n" +
                "§4message %message%\n" +
                "§4--- --- --- ---\n" +
                "§4DirectBans by ExampleDev");
        this.addMessage("command.kick.kick.half", "§4You were kicked from this server:\n" +
                "§4--- --- --- ---\n" +
                "§4by %issuer%\n" +
                "§4reason %reason%\n" +
                "§4--- --- --- ---\n" +
                "§4DirectBans by ExampleDev");
        this.addMessage("command.kick.kick.none", "§4You were kicked from this server:\n" +
                "§4--- --- --- ---\n" +
                "§4by %issuer%\n" +
                "§4--- --- --- ---\n" +
                "§4DirectBans by ExampleDev");

        // Used as the issuer name when a ban comes from a command starting with sys or from a
        // sender whose name is null.
        this.addMessage("command.ban.system", "CheatDetect - SYSTEM");
        this.addMessage("command.unban.not_banned", prefix + "%player% is not banned.");
        this.addMessage("command.unban.player", prefix + "%player% was unbanned.");
        this.addMessage("command.unban.usage", prefix + "Use \"unban [player]\".");
        this.addMessage("command.history.usage", prefix + "Use \"history [player]\".");
        // %ban_number% and %banned% receive the ban count and the banned flag as text; the
        // trailing §a lines add blank spacing before the ban entries.
        this.addMessage("command.history.header", "§c--- DirectBans History ---\n" +
                "§cHistory of: %player%\n" +
                "§cUUID: %uuid%\n" +
                "§cThe player was %ban_number% times banned.\n" +
                "§cis banned: %banned%\n" +
                "§c--- --- --- ---\n" +
                "§a\n" +
                "§a\n");
        // Sent once per ban record, between the header and the footer.
        this.addMessage("command.history.ban", "§cBan reason: %reason%\n" +
                "§cID: %id%\n" +
                "§cBan duration: %duration%\n" +
                "§cBan remaining: %remaining%\n" +
                "§cissuer: %issuer%\n" +
                "§cmessage: %message%\n" +
                "§cnote: %note%\n" +
                "§cunban: %unban%\n" +
                "§c--- --- --- ---\n" +
                "§a\n");
        this.addMessage("command.history.no_ban", "§aThis player was not banned.\n" +
                "§c--- --- --- ---\n" +
                "§a\n");
        this.addMessage("command.history.footer", "§cDirectBans by ExampleDev");


    }

    /**
     * Writes to the map and the table only for a new key; an existing key, loaded or added
     * earlier, leaves both untouched, so this never overwrites.
     */
    public void addMessage(String input, String output) throws SQLException {
        if (!this.messages.containsKey(input)) {
            this.messages.put(input, output);
            // The map is updated before the insert, so if executeUpdate throws, the key stays
            // cached but unsaved and the exception reaches the caller.
            this.sql.executeUpdate("INSERT INTO Messages (INPUT, OUTPUT) VALUES ('"+escape(input)+"', '"+escape(output)+"');");
            this.logger.logInfo("Added message "+input+" to database.");
        }
    }

    /**
     * Works as an upsert: a known key gets an UPDATE of its OUTPUT, an unknown key a new row, and
     * the map holds the new text either way.
     */
    public void updateMessage(String input, String output) throws SQLException {
        if (this.messages.containsKey(input)) {
            this.messages.remove(input);
            this.messages.put(input, output);
            this.sql.executeUpdate("UPDATE Messages SET OUTPUT = '"+escape(output)+"' WHERE INPUT = '"+escape(input)+"';");
        } else {
            this.messages.put(input, output);
            this.sql.executeUpdate("INSERT INTO Messages (INPUT, OUTPUT) VALUES ('"+escape(input)+"', '"+escape(output)+"');");
            this.logger.logInfo("Updated message "+input+" in database.");
        }

    }

    // doubles single quotes so the text stays inside its SQL string literal
    private static String escape(String text) {
        return text == null ? null : text.replace("'", "''");
    }

   /**
    * Returns null for a key that was neither loaded nor added.
    */
   public String getMessage(String input) {
        return this.messages.get(input);
   }

   /**
    * Reads every row of the table into the map, replacing any cached text with the same key.
    */
   public void loadMessages() throws SQLException {
        ResultSet result = this.sql.executeQuery("SELECT * FROM Messages;");
        while (result.next()) {
            String input = result.getString("INPUT");
            String output = result.getString("OUTPUT");
            this.messages.put(input, output);
        }
        result.close();
   }

}

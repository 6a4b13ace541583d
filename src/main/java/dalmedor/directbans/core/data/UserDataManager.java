/*
 * Reads and writes player and ban records through the SQL wrapper, using a Players table keyed by
 * formatted UUID and a Ban table holding any number of ban rows per UUID. Player lookups build
 * PlayerInfo objects; a detailed lookup also loads the player's ban rows, turns each into a
 * BanInfo with a kick message, and picks the active one. Kick messages come from Message
 * templates, with placeholders filled from the ban and a remaining-time string made by
 * getRemainingTime and formatTime. SQL failures are printed and turned into an empty list, false
 * or null instead of being thrown.
 */
package dalmedor.directbans.core.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import dalmedor.directbans.core.Message;
import dalmedor.directbans.core.ban.BanInfo;
import dalmedor.directbans.core.sql.SQL;
import dalmedor.directbans.core.sql.SQLType;
import dalmedor.directbans.core.utils.SQLUtils;
import dalmedor.directbans.core.utils.UUIDUtils;

public class UserDataManager {

    private final SQL sql;
    private final Message messageparser;

    public UserDataManager(SQL sql, Message message) {
        this.sql = sql;
        this.messageparser = message;
    }

    /**
     * Substring match on either name or UUID, returning at most 50 players sorted by name
     * descending; the result is empty on no match or on an SQL error. These entries are not
     * detailed and carry no bans.
     */
    public ArrayList<PlayerInfo> findPlayers(String search) {
        ArrayList<PlayerInfo> playerInfos = new ArrayList<>();

        try (ResultSet result = sql.executeQuery("SELECT * FROM Players WHERE PLAYER_NAME LIKE '%"
                            + SQLUtils.escapeString(search)+"%' OR PLAYER_UUID LIKE '%"
                            + SQLUtils.escapeString(search)+"%' ORDER BY PLAYER_NAME DESC LIMIT 50;")) {
            while(result.next()) {
                String name = result.getString("PLAYER_NAME");
                UUID uuid = UUIDUtils.fromShortUUID(result.getString("PLAYER_UUID"));
                boolean online = result.getBoolean("ONLINE");
                playerInfos.add(new PlayerInfo(name, uuid, online));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return playerInfos;
    }

    /**
     * Online is stored as 1 or 0 in the ONLINE column, the same encoding setOnline writes.
     */
    public void addPlayer(UUID uuid, String name, boolean online) {
        try {
            String uuid_f = UUIDUtils.formatUUID(uuid);
            if (online) {
                sql.executeUpdate("INSERT INTO Players (" +
                        "PLAYER_UUID, " +
                        "PLAYER_NAME, " +
                        "ONLINE" +
                        ") VALUES ('"+uuid_f+"', '"+SQLUtils.escapeString(name)+"', 1);");
            } else {
                sql.executeUpdate("INSERT INTO Players (" +
                        "PLAYER_UUID, " +
                        "PLAYER_NAME, " +
                        "ONLINE" +
                        ") VALUES ('"+uuid_f+"', '"+SQLUtils.escapeString(name)+"', 0);");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setOnline(UUID playerUUID, boolean online) {
        try {
            if (online) {
                sql.executeUpdate("UPDATE Players SET ONLINE = 1 WHERE PLAYER_UUID = '"+UUIDUtils.formatUUID(playerUUID)+"';");
            } else {
                sql.executeUpdate("UPDATE Players SET ONLINE = 0 WHERE PLAYER_UUID = '"+UUIDUtils.formatUUID(playerUUID)+"';");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True as soon as one row exists for the UUID; an SQL error also yields false, so callers
     * cannot tell it apart from an unknown player.
     */
    public boolean hasPlayer(UUID uuid) {
        try (ResultSet result = sql.executeQuery("SELECT * FROM Players WHERE PLAYER_UUID = '"+UUIDUtils.formatUUID(uuid)+"';")) {
            if (result.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void updateUsername(UUID uuid, String name) {
        try {
            sql.executeUpdate("UPDATE Players SET PLAYER_NAME = '"+SQLUtils.escapeString(name)+"' WHERE PLAYER_UUID = '"+UUIDUtils.formatUUID(uuid)+"';");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The search text is tried both as a UUID and as a name, compared in lower case, and only the
     * first matching row is used. Returns null when nothing matches or a query fails.
     */
    public PlayerInfo getPlayerInfo(String search, boolean detailed) {
        String escapedSearch = SQLUtils.escapeString(search);
        try (ResultSet playerSet = sql.executeQuery("SELECT * FROM Players WHERE LOWER(PLAYER_UUID) = '"+UUIDUtils.formatUUID(escapedSearch).toLowerCase()+
                    "' OR LOWER(PLAYER_NAME) = '"+escapedSearch.toLowerCase()+"';")) {
            if (playerSet.next()) {
                PlayerInfo playerInfo = new PlayerInfo(playerSet.getString("PLAYER_NAME"),
                        UUIDUtils.fromShortUUID(playerSet.getString("PLAYER_UUID")), playerSet.getBoolean("ONLINE"));

                // Every Ban row for the player is loaded, including lifted and expired ones, and
                // each row that qualifies overwrites the current ban, so the last active row in
                // result order wins.
                if (detailed) {
                    playerInfo.setDetailed(true);
                    ResultSet banSet = sql.executeQuery("SELECT * FROM Ban WHERE PLAYER_UUID = '"+UUIDUtils.formatUUID(playerInfo.getPlayerUuid())+"';");
                    while (banSet.next()) {
                        int id = banSet.getInt("ID");
                        int template = banSet.getInt("TEMPLATE");
                        String issuer = banSet.getString("ISSUER");
                        String reason = banSet.getString("REASON");
                        String message = banSet.getString("MESSAGE");
                        String note = banSet.getString("NOTE");
                        long duration = banSet.getLong("DURATION");
                        long time = banSet.getLong("TIME");
                        boolean unban = banSet.getBoolean("UNBAN");

                        BanInfo banInfo = new BanInfo(id, template, issuer, reason, message, note, duration, time, unban,
                                generateKickMessage(reason, message, issuer, id, time, duration));
                        playerInfo.addBan(banInfo);

                        // A row is active when not unbanned and either permanent (duration -1) or
                        // not yet expired; for example time 1000 and duration 5000 stay active
                        // while the clock is below 6000 ms.
                        if (!unban) {
                            if (duration == -1L) {
                                playerInfo.setCurrentBan(banInfo);
                            } else if (time + duration > System.currentTimeMillis()) {
                                playerInfo.setCurrentBan(banInfo);
                            }
                        }
                    }
                    banSet.close();
                } else {
                    playerInfo.setDetailed(false);
                }

                return playerInfo;
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The stored row uses the escaped strings while the returned BanInfo keeps the raw ones, so
     * the returned object matches what the caller passed in. New bans are always stored with UNBAN
     * 0. Returns null if the insert fails.
     */
    public BanInfo banPlayer(int template, UUID uuid, String issuerRaw, String reasonRaw, String messageRaw, String noteRaw, long duration, long time) {
        try {
            String issuer = SQLUtils.escapeString(issuerRaw);
            String reason = SQLUtils.escapeString(reasonRaw);
            String message = SQLUtils.escapeString(messageRaw);
            String note = SQLUtils.escapeString(noteRaw);

            int id = -1;

            // SQLite takes the generated id from last_insert_rowid() after the insert; other
            // database types get it straight from executeUpdateAndGetID.
            if (sql.getSqlType() == SQLType.SQLite) {
                sql.executeUpdate("INSERT INTO Ban(" +
                        "TEMPLATE, " +
                        "PLAYER_UUID, " +
                        "ISSUER, " +
                        "REASON, " +
                        "MESSAGE, " +
                        "NOTE, " +
                        "DURATION, " +
                        "TIME, " +
                        "UNBAN" +
                        ") VALUES (" +
                        template+", " +
                        "'"+UUIDUtils.formatUUID(uuid)+"', " +
                        "'"+issuer+"', " +
                        "'"+reason+"', " +
                        "'"+message+"', " +
                        "'"+note+"', " +
                        duration+", " +
                        time+", " +
                        "0);");

                try (ResultSet idResult = sql.executeQuery("SELECT last_insert_rowid()")) {
                    idResult.next();
                    id = idResult.getInt(1);
                }
            } else {
                id = sql.executeUpdateAndGetID("INSERT INTO Ban(" +
                        "TEMPLATE, " +
                        "PLAYER_UUID, " +
                        "ISSUER, " +
                        "REASON, " +
                        "MESSAGE, " +
                        "NOTE, " +
                        "DURATION, " +
                        "TIME, " +
                        "UNBAN" +
                        ") VALUES (" +
                        template+", " +
                        "'"+UUIDUtils.formatUUID(uuid)+"', " +
                        "'"+issuer+"', " +
                        "'"+reason+"', " +
                        "'"+message+"', " +
                        "'"+note+"', " +
                        duration+", " +
                        time+", " +
                        "0);");
            }

            return new BanInfo(id, template, issuerRaw, reasonRaw, messageRaw, noteRaw, duration, time, false,
                    generateKickMessage(reasonRaw, messageRaw, issuerRaw, id, time, duration));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Marks every ban row of the player as lifted at once, so a later detailed getPlayerInfo finds
     * no current ban for them.
     */
    public void unbanPlayer(UUID uuid) {
        try {
            sql.executeUpdate("UPDATE Ban SET UNBAN = 1 WHERE PLAYER_UUID = '"+UUIDUtils.formatUUID(uuid)+"';");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one of three templates: reason with no message uses the half template, reason and
     * message use the full template, and no reason uses the none template. %reason% and %message%
     * are replaced only in the branches that have them, while %issuer%, %id% and %time% are filled
     * in every case; issuer must be non-null because String.replace rejects a null replacement.
     */
    public String generateKickMessage(String reason, String message, String issuer, int id, long time, long duration) {
        String kick_message = "";

        if (reason != null && !reason.isEmpty()) {
            if (message == null || message.isEmpty()) {
                kick_message = messageparser.getMessage("command.banned.kick.half");
            } else {
                kick_message = messageparser.getMessage("command.banned.kick.full");
                kick_message = kick_message.replace("%message%", message);
            }
            kick_message = kick_message.replace("%reason%", reason);
        } else {
            kick_message = messageparser.getMessage("command.banned.kick.none");
        }

        kick_message = kick_message.replace("%issuer%", issuer);
        kick_message = kick_message.replace("%id%", String.valueOf(id));
        kick_message = kick_message.replace("%time%", getRemainingTime(time, duration));
        return kick_message;
    }

    /**
     * Duration -1 means permanent and yields "---". Otherwise the time left is the duration minus
     * the time elapsed since start, e.g. a 3600000 ms ban started 600000 ms ago leaves 3000000 ms,
     * shown as 0d 0h 50m 0s.
     */
    public String getRemainingTime(long start, long duration) {
        if (duration == -1)
            return "---";
        long leftTime = duration - (System.currentTimeMillis()-start);
        return formatTime(leftTime);
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds by repeated subtraction; e.g.
     * 90061000 ms gives 90061 s, then 1501 min 1 s, then 25 h 1 min, then 1d 1h 1m 1s. A negative
     * input other than -1 gives 0d 0h 0m 0s.
     */
    public String formatTime(long duration) {
        if (duration == -1)
            return "---";

        long seconds = 0;
        long minutes = 0;
        long hours = 0;
        long days = 0;

        // rounds milliseconds to the nearest second
        while (duration >= 500) {
            duration -= 1000;
            seconds++;
        }

        while (seconds >= 60) {
            seconds -= 60;
            minutes++;
        }

        while (minutes >= 60) {
            minutes -= 60;
            hours++;
        }

        while (hours >= 24) {
            hours -= 24;
            days++;
        }

        return days+"d "+hours+"h "+minutes+"m "+seconds+"s";
    }

}

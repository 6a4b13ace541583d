/*
 * Carries one player's name, UUID and online flag, plus an optional ban history and current ban.
 * The detailed flag marks whether the ban list was loaded: the first constructor starts with an
 * empty list and detailed false, while the second takes a list and sets detailed true. The current
 * ban is set separately after construction, and isBanned reports only whether it is non-null.
 */
package dalmedor.directbans.core.data;

import java.util.ArrayList;
import java.util.UUID;

import dalmedor.directbans.core.ban.BanInfo;

/**
 * Represents a player
 */
public class PlayerInfo {

    private final String playername;
    private final UUID playeruuid;
    private final boolean online;
    /**
     * Stays null until setCurrentBan is given a ban, so a new PlayerInfo always reports not
     * banned.
     */
    private BanInfo currentBan;
    private boolean detailed;
    private ArrayList<BanInfo> bans;

    public PlayerInfo(String playername, UUID playeruuid, boolean online) {
        this.playername = playername;
        this.playeruuid = playeruuid;
        this.online = online;
        this.detailed = false;
        this.bans = new ArrayList<>();
    }

    public PlayerInfo(String playername, UUID playeruuid, boolean online,
                      ArrayList<BanInfo> bans) {
        this.playername = playername;
        this.playeruuid = playeruuid;
        this.online = online;
        // The given list is stored by reference, so addBan appends to the caller's list, and a
        // null list makes addBan throw.
        this.bans = bans;
        this.detailed = true;
    }

    public UUID getPlayerUuid() {
        return this.playeruuid;
    }

    public String getPlayerName() {
        return this.playername;
    }

    public boolean isOnline() {
        return this.online;
    }

    public BanInfo getCurrentBan() {
        return currentBan;
    }

    public void setCurrentBan(BanInfo ban) {
        this.currentBan = ban;
    }

    public ArrayList<BanInfo> getBans() {
        return this.bans;
    }

    public boolean isBanned() {
        return this.currentBan != null;
    }

    public boolean isDetailed() {
        return this.detailed;
    }

    public void setDetailed(boolean value) {
        this.detailed = value;
    }

    public void addBan(BanInfo banInfo) {
        this.bans.add(banInfo);
    }
}

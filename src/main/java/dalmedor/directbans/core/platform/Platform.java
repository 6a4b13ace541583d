package dalmedor.directbans.core.platform;

/**
 * Environment the core is running under; WEB runs standalone.
 */
public enum Platform {

    /**
     * Bungeecord Platform
     */
    BUNGEE,

    /**
     * Spigot(Bukkit) Platform
     */
    SPIGOT,

    /**
     * Web(without platform)
     */
    WEB

}

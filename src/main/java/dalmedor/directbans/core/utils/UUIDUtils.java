package dalmedor.directbans.core.utils;

import java.util.UUID;

/**
 * Converts between UUIDs and the 32-character form without dashes stored in PLAYER_UUID columns.
 */
public class UUIDUtils {

    public static String formatUUID(UUID uuid) {
        return formatUUID(uuid.toString());
    }

    /**
     * Drops the dashes of a UUID; a player's name holds none and stays as it is.
     */
    public static String formatUUID(String uuid) {
        return uuid.replace("-", "");
    }

    public static UUID fromShortUUID(String uuid) {
        // Expects the 32 hex digits formatUUID yields, high 64 bits first; fewer than 17
        // characters, or more than 32, throw.
        return new UUID(Long.parseUnsignedLong(uuid.substring(0, 16), 16), Long.parseUnsignedLong(uuid.substring(16), 16));
    }

}

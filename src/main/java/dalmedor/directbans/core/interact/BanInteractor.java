package dalmedor.directbans.core.interact;

import java.util.UUID;

import dalmedor.directbans.core.ban.BanInfo;

/**
 * Callback the core uses to apply a ban on the hosting platform.
 */
public interface BanInteractor {

    /**
     * Process a ban of the player.
     * @param uuid of player
     * @param banInfo of ban
     */
    void processBan(UUID uuid, BanInfo banInfo);

}

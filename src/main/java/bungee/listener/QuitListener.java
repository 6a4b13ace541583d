/*
 * Marks players offline when they leave the proxy, pairing with the join listener, which marks
 * them online.
 */
package bungee.listener;

import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import dalmedor.directbans.core.data.UserDataManager;
import dalmedor.directbans.core.logger.Logger;

public class QuitListener implements Listener {
    private final UserDataManager userDataManager;

    private final Logger logger;

    public QuitListener(UserDataManager userDataManager, Logger logger) {
        this.userDataManager = userDataManager;
        this.logger = logger;
    }

    @EventHandler
    public void onPlayerQuit(PlayerDisconnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // A UUID with no record is added as offline, so every player who leaves ends up stored.
        if (userDataManager.hasPlayer(playerUUID)) {
            userDataManager.setOnline(playerUUID, false);
        } else {
            userDataManager.addPlayer(playerUUID, player.getName(), false);
        }
    }
}

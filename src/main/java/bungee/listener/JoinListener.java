/*
 * Keeps the stored player records current on login and refuses the connection of banned players. A
 * known UUID gets its username refreshed and is marked online before the ban lookup. An unknown
 * UUID is added as online.
 */
package bungee.listener;

import java.util.UUID;

import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import dalmedor.directbans.core.data.PlayerInfo;
import dalmedor.directbans.core.data.UserDataManager;
import dalmedor.directbans.core.logger.Logger;

public class JoinListener implements Listener {
    private final UserDataManager userDataManager;
    private final Logger logger;

    public JoinListener(UserDataManager userDataManager, Logger logger) {
        this.userDataManager = userDataManager;
        this.logger = logger;
    }

    @EventHandler
    public void onPlayerLogin(LoginEvent event) {
        String playerName = event.getConnection().getName();
        UUID playerUUID = event.getConnection().getUniqueId();

        if (userDataManager.hasPlayer(playerUUID)) {
            // Refreshing the name keeps the stored username in step with the name the player logs
            // in with.
            userDataManager.updateUsername(playerUUID, playerName);
            userDataManager.setOnline(playerUUID, true);
            // if player is banned, disconnect them
            PlayerInfo playerInfo = userDataManager.getPlayerInfo(String.valueOf(playerUUID), true);
            // Null info means there is no record to check, so the login goes ahead.
            if (playerInfo != null && playerInfo.isBanned()) {
                event.getConnection().disconnect(playerInfo.getCurrentBan().getKickMessage());
                // A refused login fires no disconnect event, so the player is set offline here.
                userDataManager.setOnline(playerUUID, false);
                logger.logInfo("Disconnected " + playerName + ". Banned.");
            }
        } else {
            // A first login is recorded as online, with no ban lookup.
            userDataManager.addPlayer(playerUUID, playerName, true);
        }
    }
}

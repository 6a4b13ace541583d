/*
 * Carries out a ban on the proxy by kicking the target player if they are online.
 */
package bungee.interact;

import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import dalmedor.directbans.core.ban.BanInfo;
import dalmedor.directbans.core.interact.BanInteractor;

public class BungeeBanInteractor implements BanInteractor {
    @Override
    public void processBan(UUID uuid, BanInfo banInfo) {
        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(uuid);
        // getPlayer gives null for players not connected to this proxy. They are left alone here,
        // and the join listener enforces the stored ban at their next login.
        if (player != null) {
            player.disconnect(banInfo.getKickMessage());
        }
    }
}

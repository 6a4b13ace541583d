/*
 * Lets the core shut down the whole proxy through ProxyServer.stop.
 */
package bungee.interact;

import net.md_5.bungee.api.ProxyServer;

import dalmedor.directbans.core.interact.ServerInteractor;

public class BungeeServerInteractor implements ServerInteractor {
    @Override
    public void stopServer() {
        ProxyServer.getInstance().stop();
    }
}

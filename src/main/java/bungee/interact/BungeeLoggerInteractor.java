/*
 * Sends the core's log messages to the proxy console.
 */
package bungee.interact;

import net.md_5.bungee.api.ProxyServer;

import dalmedor.directbans.core.interact.LoggerInteractor;

public class BungeeLoggerInteractor implements LoggerInteractor {
    @Override
    public void logMessage(String message) {
        ProxyServer.getInstance().getConsole().sendMessage(message);
    }
}

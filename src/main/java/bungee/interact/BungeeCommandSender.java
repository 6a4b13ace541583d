/*
 * Wraps a BungeeCord CommandSender for the core's command code, forwarding messages and permission
 * checks to it.
 */
package bungee.interact;

import net.md_5.bungee.api.CommandSender;

import dalmedor.directbans.core.command.UniversalCommandSender;

public class BungeeCommandSender extends UniversalCommandSender {
    private final CommandSender sender;
    /**
     * Stays null when the one-argument constructor is used, which BungeeCommand does for senders
     * that are not players.
     */
    private String name = null;

    public BungeeCommandSender(CommandSender sender) {
        this.sender = sender;
    }

    public BungeeCommandSender(CommandSender sender, String name) {
        this.sender = sender;
        this.name = name;
    }

    @Override
    protected void sendMessage(String msg) {
        sender.sendMessage(msg);
    }

    @Override
    protected boolean hasPermission(String permission) {
        // Permission checks go to the wrapped sender, so the console answers by its own permission
        // rules.
        return getSender().hasPermission(permission);
    }

    @Override
    protected String getName() {
        return name;
    }

    public CommandSender getSender() {
        return sender;
    }
}

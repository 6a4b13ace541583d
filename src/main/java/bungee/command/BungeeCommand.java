/*
 * Adapts one BungeeCord command name to the shared UniversalCommand. It wraps the sender so the
 * core can message it and check its permissions.
 */
package bungee.command;

import bungee.interact.BungeeCommandSender;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import dalmedor.directbans.core.Message;
import dalmedor.directbans.core.command.UniversalCommand;

public class BungeeCommand extends Command {
    private final Message message;
    private final UniversalCommand universalCommand;
    /**
     * Kept so that execute can tell the shared handler which alias ran.
     */
    private final String command;
    public BungeeCommand(String command, Message message, UniversalCommand universalCommand) {
        super(command);
        this.message = message;
        this.universalCommand = universalCommand;
        this.command = command;
    }

    public void execute(CommandSender sender, String[] args) {
        // Players are wrapped with their display name. Other senders, such as the console, get no
        // name, so getName returns null for them.
        if(sender instanceof ProxiedPlayer) {
            universalCommand.onCommand(new BungeeCommandSender(sender, ((ProxiedPlayer) sender).getDisplayName()), command, args);
        } else {
            universalCommand.onCommand(new BungeeCommandSender(sender), command, args);
        }
    }
}

/*
 * Stand-in for the BungeeCord proxy, which no reachable registry serves; it is not the proxy.
 * It loads the plugin jars in plugins/ through the API's own PluginManager, as the proxy does, and
 * its console stands in for the proxy's network clients: join NAME, quit NAME, perm NAME
 * PERMISSION, as NAME COMMAND..., end; any other line is a console command.
 */
package proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager;
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private final CommandSender console = implement(CommandSender.class, (method, args) -> switch (method) {
        case "getName" -> "CONSOLE";
        case "sendMessage" -> print(args[0]);
        case "hasPermission" -> true;
        default -> throw new UnsupportedOperationException(method);
    });

    private final TaskScheduler scheduler = implement(TaskScheduler.class, (method, args) -> {
        if (!method.equals("schedule") || args.length != 4) {
            throw new UnsupportedOperationException(method);
        }
        // The owning plugin in args[0] is ignored, and null is returned where BungeeCord's
        // TaskScheduler.schedule returns a ScheduledTask, so a task cannot be cancelled through
        // this scheduler. Any other scheduler method throws here.
        timer.schedule((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]);
        return null;
    });

    public StandInProxy() {
        ProxyServer.setInstance(this);
        this.pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy();
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                proxy.handle(line.trim());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        proxy.stop();
    }

    private void handle(String line) {
        String[] words = line.split(" ", 3);
        ProxiedPlayer player = words.length > 1 ? getPlayer(words[1]) : null;
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1]);
            case "quit", "as" -> {
                if (player == null) {
                    print(words[1] + " is not online.");
                } else if (words[0].equals("quit")) {
                    quit(player.getUniqueId());
                } else {
                    dispatch(player, words[2]);
                }
            }
            case "perm" -> permissions.computeIfAbsent(words[1], name -> ConcurrentHashMap.newKeySet()).add(words[2]);
            case "end" -> stop();
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String command) {
        if (!pluginManager.dispatchCommand(sender, command)) {
            print("Unknown command: " + command);
        }
    }

    /** A player connects with its offline-mode UUID; the login is refused when a plugin disconnects it. */
    private void join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        List<String> refused = new ArrayList<>();
        pluginManager.callEvent(new LoginEvent(connection(PendingConnection.class, name, uuid, refused::add), (event, error) -> { }));
        // Only a disconnect call on the pending connection refuses the login. Unlike BungeeCord, a
        // plugin that cancels the LoginEvent still lets the player join.
        if (refused.isEmpty()) {
            players.put(uuid, connection(ProxiedPlayer.class, name, uuid, reason -> {
                print(name + " was disconnected: " + reason);
                quit(uuid);
            }));
            print(name + " joined the proxy.");
        } else {
            print(name + " was refused: " + refused.get(0));
        }
    }

    private void quit(UUID uuid) {
        ProxiedPlayer player = players.remove(uuid);
        if (player != null) {
            pluginManager.callEvent(new PlayerDisconnectEvent(player));
            print(player.getName() + " left the proxy.");
        }
    }

    /** A player or a pending connection, with only the members that the plugin calls. */
    private <T> T connection(Class<T> type, String name, UUID uuid, Consumer<String> disconnect) {
        return implement(type, (method, args) -> switch (method) {
            case "getName", "getDisplayName", "toString" -> name;
            case "getUniqueId" -> uuid;
            case "sendMessage" -> print("[" + name + "] " + args[0]);
            // Permissions come only from perm console lines, unlike BungeeCord, where players get
            // them from the configured groups and a PermissionCheckEvent.
            case "hasPermission" -> permissions.getOrDefault(name, Set.of()).contains(args[0]);
            case "disconnect" -> {
                disconnect.accept((String) args[0]);
                yield null;
            }
            default -> throw new UnsupportedOperationException(method);
        });
    }

    private interface Members {
        /** Answers a call by the member's name; a member that the stand-in does not have throws. */
        Object call(String method, Object[] args);
    }

    private static <T> T implement(Class<T> type, Members members) {
        return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> members.call(method.getName(), args)));
    }

    /** Prints a line on the console; the proxy's console shows colours, not their codes. */
    private static Object print(Object text) {
        System.out.println(ChatColor.stripColor(String.valueOf(text)));
        return null;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void stop() {
        // Unlike BungeeCord's stop, players are not disconnected first; only each plugin's
        // onDisable runs before the JVM exits.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        System.exit(0);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // This is always empty, whereas BungeeCord returns the disabled commands from its
        // configuration.
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        return implement(ProxyConfig.class, (method, args) -> {
            if (!method.equals("isLogCommands")) {
                throw new UnsupportedOperationException(method);
            }
            // Command logging is fixed at false rather than read from the proxy's configuration.
            return false;
        });
    }

    // What follows the plugin does not call.

    @Override
    public String getName() {
        // These members throw UnsupportedOperationException here, whereas the real proxy
        // implements them.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }
}

/*
 * Starts the ban system on a BungeeCord proxy. It loads or creates config.yml, fills in any
 * missing defaults and writes them back, then builds the DirectBans core with a MySQL or SQLite
 * backend and the proxy-side interactors. After start() it syncs the online flag of players
 * already connected, registers the join and quit listeners, and binds thirteen command names to
 * one shared UniversalCommand. It also schedules a one-off sweep that kicks banned players. The
 * core must be started before its logger and UserDataManager are handed to the listeners and
 * commands, and onDisable stops that same instance.
 */
package bungee;

import bungee.command.BungeeCommand;
import bungee.interact.BungeeBanInteractor;
import bungee.interact.BungeeLoggerInteractor;
import bungee.interact.BungeeServerInteractor;
import bungee.listener.JoinListener;
import bungee.listener.QuitListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import dalmedor.directbans.core.DirectBans;
import dalmedor.directbans.core.command.UniversalCommand;
import dalmedor.directbans.core.config.WebInterfaceConfig;
import dalmedor.directbans.core.data.PlayerInfo;
import dalmedor.directbans.core.data.UserDataManager;
import dalmedor.directbans.core.logger.Logger;
import dalmedor.directbans.core.platform.Platform;
import dalmedor.directbans.core.sql.MySQL;
import dalmedor.directbans.core.sql.SQLType;
import dalmedor.directbans.core.sql.SQLite;

public class BungeeMain extends Plugin {
    /**
     * Assigned only in onEnable, after the configuration has loaded; onDisable uses it to stop the
     * core.
     */
    private DirectBans directBans;
    public void onEnable() {
        File config_file = new File(getDataFolder(), "config.yml");

        // mkdirs creates the plugin data folder, so createNewFile below has a parent directory to
        // write into.
        if(!config_file.getParentFile().exists()) {
            config_file.getParentFile().mkdirs();
        }

        // A new empty file loads as an empty configuration, so every default below gets added. If
        // the file cannot be created, enabling stops here.
        if(!config_file.exists()) {
            try {
                config_file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        Configuration cfg;

        // If the file cannot be loaded, enabling stops here and no core is started.
        try {
            cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(config_file);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Defaults are added only for missing keys, so values an admin has already edited survive
        // the save below. The SQLite path defaults to database.sqlite inside the data folder.
        addDefaultToConfig(cfg, "sql.type", "sqlite");
        addDefaultToConfig(cfg, "sql.sqlite.database", new File(getDataFolder(), "database.sqlite").getPath());
        addDefaultToConfig(cfg, "sql.mysql.host", "db.example");
        addDefaultToConfig(cfg, "sql.mysql.username", "root");
        addDefaultToConfig(cfg, "sql.mysql.password", "root");
        addDefaultToConfig(cfg, "sql.mysql.database", "some_db");
        addDefaultToConfig(cfg, "sql.mysql.port", 3306);
        addDefaultToConfig(cfg, "webinterface.enable", false);
        addDefaultToConfig(cfg, "webinterface.port", 9000);

        // A failed save is only printed; the merged configuration in memory is still used.
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, config_file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The match ignores case, so "MySQL" and "mysql" both select MySQL. Any other value, or a
        // missing key, leaves NONE or SQLite.
        SQLType type = SQLType.NONE;
        String sqltype = cfg.getString("sql.type");

        if(sqltype != null && sqltype.equalsIgnoreCase("sqlite")) type = SQLType.SQLite;
        if(sqltype != null && sqltype.equalsIgnoreCase("mysql")) type = SQLType.MySQL;
        // The settings for both backends are read whatever the type is, but only the one chosen in
        // the constructor call below is used.
        String sqlite_path = cfg.getString("sql.sqlite.database");
        assert (sqlite_path != null);
        File sqlite_file = new File(sqlite_path);

        String my_host = cfg.getString("sql.mysql.host");
        String my_username = cfg.getString("sql.mysql.username");
        String my_password = cfg.getString("sql.mysql.password");
        String my_database = cfg.getString("sql.mysql.database");
        int my_port = cfg.getInt("sql.mysql.port");


        // Only the MySQL type gets a MySQL connection. SQLite and NONE both fall through to the
        // SQLite file, so for example "sql.type: postgres" still runs on SQLite.
        directBans = new DirectBans(Platform.BUNGEE, new BungeeLoggerInteractor(),
                type == SQLType.MySQL ? new MySQL(my_host, my_port, my_database, my_username, my_password) : new SQLite(sqlite_file),
                new BungeeServerInteractor(), new WebInterfaceConfig(cfg.getBoolean("webinterface.enable"), cfg.getInt("webinterface.port")), new BungeeBanInteractor());

        directBans.start();

        // Both come from the started core and are shared by the listeners, the commands and the
        // kick task.
        Logger logger = directBans.getLogger();
        UserDataManager userDataManager = directBans.getUserDataManager();

        // Players who are already connected when the plugin enables never fire a login event, so
        // they are marked online or recorded here.
        for(ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
            if(userDataManager.hasPlayer(player.getUniqueId())) {
                userDataManager.setOnline(player.getUniqueId(), true);
            } else {
                userDataManager.addPlayer(player.getUniqueId(), player.getName(), true);
            }
        }

        ProxyServer.getInstance().getPluginManager().registerListener(this, new JoinListener(userDataManager, logger));
        ProxyServer.getInstance().getPluginManager().registerListener(this, new QuitListener(userDataManager, logger));

        // One UniversalCommand instance serves every alias. Each BungeeCommand passes its own
        // name, so the shared handler can tell which command was typed.
        UniversalCommand universalCommand = new UniversalCommand(directBans.getMessage(), directBans.getUserDataManager(), directBans.getBanInteractor());
        
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("ban", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("directban", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("sysban", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("sysdirectban", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("systemban", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("systemdirectban", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("banhelp", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("directbanhelp", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("unban", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("directunban", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("history", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("banhistory", directBans.getMessage(), universalCommand));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new BungeeCommand("directbanhistory", directBans.getMessage(), universalCommand));
        
        // With a delay and no period, the scheduler runs this task once, 30 seconds after
        // enabling. It kicks any online player whose stored record shows an active ban, using that
        // ban's kick message.
        ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                for(ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                    PlayerInfo playerInfo = userDataManager.getPlayerInfo(player.getUniqueId().toString(), true);
                    // Players with no stored record are skipped, not kicked.
                    if(playerInfo == null || !playerInfo.isBanned()) {
                        continue;
                    }
                    player.disconnect(playerInfo.getCurrentBan().getKickMessage());
                }
            }
        }, 30, TimeUnit.SECONDS);
    }
    /**
     * contains checks the key path, so a key already set to any value, even false or 0, keeps that
     * value.
     */
    public void addDefaultToConfig(Configuration cfg, String key, Object value) {
        if(!cfg.contains(key)) {
            cfg.set(key, value);
        }
    }

    /**
     * Stops the core instance that onEnable started.
     */
    public void onDisable() {
        directBans.stop();
    }
}

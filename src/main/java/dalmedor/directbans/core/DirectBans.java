/*
 * Boots and shuts down the ban system: the constructor stores the platform adapters and publishes
 * the object as a static singleton. start() then brings up the database, messages, user data and
 * optional web interface in that order, and stop() closes the connection and web server. Each part
 * built in start() needs the earlier ones: Message needs the open connection, and UserDataManager
 * needs both the connection and the loaded messages. A failure in start() logs an error, asks the
 * server to stop through ServerInteractor and returns early, so later parts stay null. Other
 * classes reach the shared parts through getInstance() and the getters.
 */
package dalmedor.directbans.core;

import java.io.IOException;
import java.sql.SQLException;

import dalmedor.directbans.core.config.WebInterfaceConfig;
import dalmedor.directbans.core.data.UserDataManager;
import dalmedor.directbans.core.interact.BanInteractor;
import dalmedor.directbans.core.interact.LoggerInteractor;
import dalmedor.directbans.core.interact.ServerInteractor;
import dalmedor.directbans.core.logger.Logger;
import dalmedor.directbans.core.platform.Platform;
import dalmedor.directbans.core.sql.SQL;
import dalmedor.directbans.core.web.StartWeb;

public class DirectBans {

    /**
     * Set by every constructor call, so the most recently built object wins; it is null until one
     * has been built.
     */
    private static DirectBans instance;
    private final Platform platform;
    private final Logger logger;
    private final SQL sqlConnection;
    private final ServerInteractor serverInteractor;
    private final WebInterfaceConfig webinterfaceConfig;
    private final BanInteractor banInteractor;
    /**
     * Stays null when the web interface is disabled or start() never reached it; stop() relies on
     * that null to skip web shutdown.
     */
    private StartWeb startWeb = null;
    /**
     * Null until start() has connected and loaded messages, so getUserDataManager() returns null
     * before that or after an early failure.
     */
    private UserDataManager userDataManager = null;
    private Message message;

    public DirectBans(Platform platform, LoggerInteractor loggerInteractor, SQL sqlConnection,
                      ServerInteractor serverInteractor, WebInterfaceConfig webinterfaceConfig,
                      BanInteractor banInteractor) {

        instance = this;
        this.platform = platform;
        this.logger = new Logger(loggerInteractor);
        this.sqlConnection = sqlConnection;
        this.serverInteractor = serverInteractor;
        this.webinterfaceConfig = webinterfaceConfig;
        this.banInteractor = banInteractor;
    }

    public void start() {
        this.logger.logInfo("Starting DirectBans for platform " + this.getPlatform() + "...");
        this.logger.logInfo("Connecting to Database using " + this.sqlConnection.getSqlType() + "...");
        // connect() reports failure by returning false rather than throwing, which leads to the
        // shutdown branch at the end.
        if(this.sqlConnection.connect()) {
            this.logger.logInfo("Database connected.");
            try {
                // Tables must exist before messages are read or written, so a failure here stops
                // start() before Message is built.
                this.sqlConnection.createTables();
            } catch (SQLException e) {
                e.printStackTrace();
                this.logger.logError("Failed to create tables.");
                this.logger.logError("Shutting down...");
                this.serverInteractor.stopServer();
                return;
            }
            this.logger.logInfo("Downloading messages...");
            this.message = new Message(sqlConnection, this.logger);
            try {
                // Loading stored rows first lets addMessages() skip keys already in the database
                // and insert only missing defaults, which keeps texts edited in the table.
                this.message.loadMessages();
                this.message.addMessages();
            } catch (SQLException e) {
                e.printStackTrace();
                this.logger.logError("Failed to download messages.");
                this.logger.logError("Shutting down...");
                this.serverInteractor.stopServer();
                return;
            }
            this.logger.logInfo("Messages downloaded.");

            // Built only after messages are loaded, since it receives the populated Message
            // object.
            this.userDataManager = new UserDataManager(this.sqlConnection, this.message);

            if (this.webinterfaceConfig.isEnabled()) {
                this.startWeb = new StartWeb(this.logger, this.webinterfaceConfig.getPort());
                try {
                    // An IOException here stops the server even though the database and messages
                    // are already set up.
                    this.startWeb.startWeb();
                } catch (IOException e) {
                    e.printStackTrace();
                    this.logger.logError("Failed to start webserver.");
                    this.logger.logError("Shutting down...");
                    this.serverInteractor.stopServer();
                    return;
                }
            } else {
                this.logger.logInfo("WebInterface is disabled.");
            }

            this.logger.logInfo("DirectBans by ExampleDev is now running.");
        } else {
            this.logger.logError("Database disconnected.");
            this.logger.logError("Shutting down...");
            this.serverInteractor.stopServer();
        }
    }

    /**
     * Closes the database first, then the web server if one was created; it does not check whether
     * start() succeeded.
     */
    public void stop() {
        this.logger.logInfo("Stopping DirectBanns...");
        this.logger.logInfo("Closing " + this.sqlConnection.getSqlType() + " connection...");
        this.sqlConnection.close();
        this.logger.logInfo("Connection closed.");

        if (this.startWeb != null) {
            this.logger.logInfo("Shutting down webinterface...");
            try {
                // An IOException while stopping is only printed, so shutdown still reaches the
                // final log line.
                this.startWeb.stopWeb();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.logger.logInfo("Webinterface is down.");
        }
        this.logger.logInfo("DirectBans is disabled.");
    }

    public Platform getPlatform() {
        return this.platform;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public SQL getSqlConnection() {
        return this.sqlConnection;
    }

    /**
     * Returns null before any constructor has run.
     */
    public static DirectBans getInstance() {
        return instance;
    }
    public UserDataManager getUserDataManager() {
        return this.userDataManager;
    }

    public Message getMessage() {
        return this.message;
    }

    public BanInteractor getBanInteractor() {
        return this.banInteractor;
    }
}

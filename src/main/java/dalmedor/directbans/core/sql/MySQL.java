package dalmedor.directbans.core.sql;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * MySQL (or MariaDB) storage on a database server.
 */
public class MySQL extends SQL {

    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;

    public MySQL(String host, int port, String database, String username, String password) {
        super(SQLType.MySQL);
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean connect() {
        try {
            // Registers the driver packed in the plugin jar, which DriverManager does not look into.
            Class.forName("com.mysql.cj.jdbc.Driver");
            // Host, port and database are joined into the URL exactly as given, with no connection
            // options, so the driver's defaults apply.
            connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
            return true;
        } catch (SQLException | ClassNotFoundException e) {
            e.printStackTrace();
            // A failed connect is reported only by the printed trace and the false result; nothing
            // is thrown to the caller.
            return false;
        }
    }

}

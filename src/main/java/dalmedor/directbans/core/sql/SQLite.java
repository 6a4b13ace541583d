package dalmedor.directbans.core.sql;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * SQLite storage in a single database file.
 */
public class SQLite extends SQL {

    private final File file;

    public SQLite(File file) {
        super(SQLType.SQLite);
        this.file = file;
    }

    @Override
    public boolean connect() {
        try {
            // Registers the driver packed in the plugin jar, which DriverManager does not look into.
            Class.forName("org.sqlite.JDBC");
            // SQLite creates the file when it is missing, but not its parent directories.
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
            return true;
        } catch (SQLException | ClassNotFoundException e) {
            e.printStackTrace();
            // As with MySQL, failure shows only as the printed trace and the false result.
            return false;
        }
    }

}

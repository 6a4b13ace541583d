package dalmedor.directbans.core.sql;

/**
 * Storage engine selector; MySQL is the non-SQLite branch in table creation.
 */
public enum SQLType {

    /**
     * Returned if the SQL engine has not been set.
     */
    NONE,

    /**
     * Returned if the SQL engine being used is mySQL.
     */
    MySQL,

    /**
     * Returned if the SQL engine being used is SQLite.
     */
    SQLite

}

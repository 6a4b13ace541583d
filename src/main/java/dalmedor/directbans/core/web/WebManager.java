/*
 * Holds the SQL wrapper handed in at construction.
 */
package dalmedor.directbans.core.web;

import dalmedor.directbans.core.sql.SQL;

public class WebManager {

    private final SQL sql;

    public WebManager(SQL sql) {
        this.sql = sql;
    }

}

package dalmedor.directbans.core.utils;

public class SQLUtils {

    /**
     * Doubles single quotes so the text stays inside its SQL string literal.
     */
    public static String escapeString(String text) {
        // Null passes through, e.g. "don't grief" becomes "don''t grief".
        return text == null ? null : text.replace("'", "''");
    }

}

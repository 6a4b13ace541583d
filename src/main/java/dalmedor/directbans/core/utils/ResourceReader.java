/*
 * Loads a bundled classpath resource fully into memory through the class loader of the DirectBans
 * instance, and the stream is closed once reading ends.
 */
package dalmedor.directbans.core.utils;

import java.io.IOException;
import java.io.InputStream;

import dalmedor.directbans.core.DirectBans;

public class ResourceReader {

    /**
     * Returns null when the resource is absent.
     */
    public static byte[] readResource(String filename) throws IOException {
        try (InputStream is = DirectBans.getInstance().getClass().getClassLoader().getResourceAsStream(filename)) {
            if (is != null) {
                return is.readAllBytes();
            }
        }
        return null;
    }

}

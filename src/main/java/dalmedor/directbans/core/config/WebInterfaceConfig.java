/*
 * Immutable settings for the web interface: whether it is enabled and which port it uses, both
 * fixed in the constructor.
 */
package dalmedor.directbans.core.config;

public class WebInterfaceConfig {

    private final boolean enable;
    private final int port;

    public WebInterfaceConfig(boolean enable, int port) {
        this.enable = enable;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public boolean isEnabled() {
        return enable;
    }
}

/*
 * Platform hook the core calls to shut the hosting server down.
 */
package dalmedor.directbans.core.interact;

public interface ServerInteractor {

    /**
     * Stop server.
     */
    void stopServer();

}

package dalmedor.directbans.core.interact;

/**
 * Sink for log lines; receives text with section-sign color codes.
 */
public interface LoggerInteractor {

    /**
     * Log the message.
     *
     * @param message to log
     */
    void logMessage(String message);

}

package dalmedor.directbans.core.logger;

import dalmedor.directbans.core.interact.LoggerInteractor;

/**
 * Formats messages with a plugin tag and colored severity label before handing them to the
 * interactor.
 */
public class Logger {

    // Подключитель к логгеру
    private LoggerInteractor loggerInteractor;

    public Logger(LoggerInteractor loggerInteractor) {
        this.loggerInteractor = loggerInteractor;
    }

    /**
     * Вывод какой-либо информации в консоль.
     *
     * @param logType {@link LogType}
     * @param message to log
     */
    public void log(LogType logType, String message) {
        // Every LogType has a case; a new constant without one would be silently dropped.
        switch (logType) {
            case INFO -> loggerInteractor.logMessage("§c[DirectBans] §b[INFORMATION] §a" + message);
            case ERROR -> loggerInteractor.logMessage("§c[DirectBans] §4[ERROR] §c" + message);
            case WARN -> loggerInteractor.logMessage("§c[DirectBans] §e[WARNING] §6" + message);
        }
    }

    /**
     * Вывод информации в консоль.
     *
     * @param message to log
     */
    public void logInfo(String message) {
        log(LogType.INFO, message);
    }

    /**
     * Вывод ошибки в консоль.
     *
     * @param message to log
     */
    public void logError(String message) {
        log(LogType.ERROR, message);
    }

    /**
     * Вывод предупреждения в консоль.
     *
     * @param message to log
     */
    public void logWarn(String message) {
        log(LogType.WARN, message);
    }

}

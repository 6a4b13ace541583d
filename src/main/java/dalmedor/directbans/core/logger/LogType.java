package dalmedor.directbans.core.logger;

/**
 * Severity levels; each maps to a colored prefix in Logger.
 */
public enum LogType {

    INFO, // Информация
    ERROR, // Ошибка
    WARN // Предупреждение

}

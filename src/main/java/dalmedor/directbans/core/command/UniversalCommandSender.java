/*
 * Platform-neutral sender that UniversalCommand uses for replies, permission checks and issuer
 * names.
 */
package dalmedor.directbans.core.command;

public abstract class UniversalCommandSender {

    protected abstract void sendMessage(String message);

    protected abstract boolean hasPermission(String permission);
    protected abstract String getName();
}

/*
 * Immutable holder for a web user: name, player UUID, and whether the user is marked as having
 * passed two-factor verification, all fixed by the constructor.
 */
package dalmedor.directbans.core.web;

import java.util.UUID;

public class UserInfo {

    private final String username;
    private final UUID uuid;
    private final boolean isUser2faVerified;

    public UserInfo(String username, UUID uuid, boolean isUser2faVerified) {
        this.username = username;
        this.uuid = uuid;
        this.isUser2faVerified = isUser2faVerified;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isUser2faVerified() {
        return isUser2faVerified;
    }

}

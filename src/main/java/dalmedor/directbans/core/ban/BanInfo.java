/*
 * Holds one ban record, passed from UserDataManager.banPlayer to BanInteractor.processBan and
 * listed by the history command; all ten values are set once in the constructor and exposed
 * through getters.
 */
package dalmedor.directbans.core.ban;

public class BanInfo {
    private final int id;
    private final int template;
    private final String issuer;
    private final String reason;
    private final String message;
    private final String note;
    /**
     * The ban command passes -1 for every ban it creates; formatTime and getRemainingTime(time,
     * duration) interpret it.
     */
    private final long duration;
    /**
     * The ban command supplies System.currentTimeMillis() at the moment of banning.
     */
    private final long time;
    /**
     * Shown in the history output as %unban%.
     */
    private final boolean unban;
    private final String kick_message;

    public BanInfo(int id,
                   int template,
                   String issuer,
                   String reason,
                   String message,
                   String note,
                   long duration,
                   long time,
                   boolean unban,
                   String kick_message) {
        this.id = id;
        this.template = template;
        this.issuer = issuer;
        this.reason = reason;
        this.message = message;
        this.note = note;
        this.duration = duration;
        this.time = time;
        this.unban = unban;
        this.kick_message = kick_message;
    }

    public int getId() {
        return id;
    }

    public int getTemplate() {
        return template;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }

    public String getNote() {
        return note;
    }

    public long getDuration() {
        return duration;
    }

    public long getTime() {
        return time;
    }

    public boolean isUnban() {
        return unban;
    }

    public String getKickMessage() {
        return kick_message;
    }

    public String getIssuer() {
        return issuer;
    }
}

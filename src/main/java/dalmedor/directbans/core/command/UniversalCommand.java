/*
 * Dispatches the ban, banhelp, unban and history command families, each under several
 * case-insensitive aliases, for any platform sender. Each branch checks argument count and
 * permission, looks the player up by name through UserDataManager, acts on the result and answers
 * with a Message text whose placeholders it fills here. A ban is first stored through banPlayer,
 * then the returned BanInfo goes to BanInteractor.processBan. Unknown command names get the
 * command.unknown text.
 */
package dalmedor.directbans.core.command;

import dalmedor.directbans.core.Message;
import dalmedor.directbans.core.ban.BanInfo;
import dalmedor.directbans.core.data.PlayerInfo;
import dalmedor.directbans.core.data.UserDataManager;
import dalmedor.directbans.core.interact.BanInteractor;

public class UniversalCommand {
    public final Message message;
    public final UserDataManager userDataManager;

    public final BanInteractor banInteractor;

    public UniversalCommand(Message message, UserDataManager userDataManager, BanInteractor banInteractor) {
        this.message = message;
        this.userDataManager = userDataManager;
        this.banInteractor = banInteractor;
    }

    /**
     * command is compared case-insensitively against each alias group; the first group that
     * matches decides the branch.
     */
    public void onCommand(UniversalCommandSender sender, String command, String[] args) {
        if (command.equalsIgnoreCase("ban")||command.equalsIgnoreCase("directban")||
                command.equalsIgnoreCase("sysban")||command.equalsIgnoreCase("sysdirectban")||
                command.equalsIgnoreCase("systemban")||command.equalsIgnoreCase("systemdirectban")) {
            // With no arguments the info text is sent without any permission check.
            if (args.length == 0) {
                sender.sendMessage(this.message.getMessage("command.display"));
            } else if (args.length == 1) {
                String perm = "directbans.ban";
                if (sender.hasPermission(perm)) {
                    // A null result means the name is not in the database, which leads to
                    // command.banned.not_exists.
                    PlayerInfo playerInfo = this.userDataManager.getPlayerInfo(args[0], true);
                    if (playerInfo != null) {
                        if (!playerInfo.isBanned()) {
                            // The issuer is the sender's name unless the command starts with sys
                            // or the name is null; then the command.ban.system text is used. The
                            // record stores template 0, empty reason, message and note, duration
                            // -1 and the current time in milliseconds.
                            BanInfo banInfo = this.userDataManager.banPlayer(0, playerInfo.getPlayerUuid(), sender.getName() != null && !command.toLowerCase().startsWith("sys") ? sender.getName() : this.message.getMessage("command.ban.system"), "", "", "", -1L, System.currentTimeMillis());
                            // processBan receives the BanInfo returned by banPlayer, so the ban is
                            // stored before the platform acts on it.
                            this.banInteractor.processBan(playerInfo.getPlayerUuid(), banInfo);
                            sender.sendMessage(this.message.getMessage("command.banned.successful").replace("%player%", playerInfo.getPlayerName()));
                        } else {
                            sender.sendMessage(this.message.getMessage("command.banned.banned"));
                        }
                    } else {
                        sender.sendMessage(this.message.getMessage("command.banned.not_exists"));
                    }
                } else {
                    sender.sendMessage(this.message.getMessage("command.permissions").replace("%permission%", perm));
                }
            } else {
                // Two or more arguments: the first is the player, the rest form the reason and an
                // optional note.
                String perm = "directbans.ban";
                if (sender.hasPermission(perm)) {
                    PlayerInfo playerInfo = this.userDataManager.getPlayerInfo(args[0], true);
                    if (playerInfo != null) {
                        if (!playerInfo.isBanned()) {
                            StringBuilder reason = new StringBuilder();
                            // Joins each argument after the player name with single spaces; the
                            // trailing space is removed by trim() before splitting.
                            for (int i = 1; i < args.length; i++) {
                                reason.append(args[i]).append(" ");
                            }
                            // text before the first word "-n" is the reason, text after it the note
                            String[] reasons = reason.toString().trim().split("(?<=^| )-n(?= |$)", 2);

                            // Example: arguments Steve hacking -n seen twice give "hacking -n seen
                            // twice", split into "hacking " and " seen twice", so both keep the
                            // space next to the marker. A leading -n gives an empty reason,
                            // "-nfoo" is not a marker, and only the first marker splits because of
                            // the limit 2.
                            BanInfo banInfo = this.userDataManager.banPlayer(0,
                                    playerInfo.getPlayerUuid(),
                                    sender.getName() != null && !command.toLowerCase().startsWith("sys") ? sender.getName() : this.message.getMessage("command.ban.system"),
                                    reasons[0],
                                    "",
                                    reasons.length > 1 ? reasons[1] : "",
                                    -1L,
                                    System.currentTimeMillis());
                            this.banInteractor.processBan(playerInfo.getPlayerUuid(), banInfo);
                            sender.sendMessage(this.message.getMessage("command.banned.successful").replace("%player%", playerInfo.getPlayerName()));
                        } else {
                            sender.sendMessage(this.message.getMessage("command.banned.banned"));
                        }
                    } else {
                        sender.sendMessage(this.message.getMessage("command.banned.not_exists"));
                    }
                } else {
                    sender.sendMessage(this.message.getMessage("command.permissions").replace("%permission%", perm));
                }
            }
        } else if (command.equalsIgnoreCase("banhelp")||command.equalsIgnoreCase("directbanhelp")) {
            String perm = "directbans.help";
            if (sender.hasPermission(perm)) {
                sender.sendMessage(this.message.getMessage("command.help"));
            } else {
                sender.sendMessage(this.message.getMessage("command.permissions").replace("%permission%", perm));
            }
        } else if (command.equalsIgnoreCase("unban")||command.equalsIgnoreCase("directunban")) {
            // Exactly one argument is required; any other count shows the usage text without a
            // permission check.
            if (args.length == 1) {
                String perm = "directbans.unban";
                if (sender.hasPermission(perm)) {
                    PlayerInfo playerInfo = this.userDataManager.getPlayerInfo(args[0], true);
                    if (playerInfo != null) {
                        if (playerInfo.isBanned()) {
                            // Unbans by UUID, taken from the looked-up record rather than the
                            // typed name.
                            this.userDataManager.unbanPlayer(playerInfo.getPlayerUuid());
                            sender.sendMessage(this.message.getMessage("command.unban.player").replace("%player%", playerInfo.getPlayerName()));
                        } else {
                            sender.sendMessage(this.message.getMessage("command.unban.not_banned").replace("%player%", playerInfo.getPlayerName()));
                        }
                    } else {
                        sender.sendMessage(this.message.getMessage("command.banned.not_exists"));
                    }
                } else {
                    sender.sendMessage(this.message.getMessage("command.permissions").replace("%permission%", perm));
                }
            } else {
                sender.sendMessage(this.message.getMessage("command.unban.usage"));
            }
        } else if (command.equalsIgnoreCase("history")||command.equalsIgnoreCase("banhistory")||command.equalsIgnoreCase("directbanhistory")) {
            // Like unban, any argument count other than one shows the usage text without a
            // permission check.
            if (args.length == 1) {
                String perm = "directbans.history";
                if (sender.hasPermission(perm)) {
                    PlayerInfo playerInfo = this.userDataManager.getPlayerInfo(args[0], true);
                    if (playerInfo != null) {
                        // %ban_number% is the size of getBans(), and every entry in that list is
                        // printed below, including those with the unban flag set.
                        sender.sendMessage(this.message.getMessage("command.history.header")
                                .replace("%player%", playerInfo.getPlayerName())
                                .replace("%uuid%", playerInfo.getPlayerUuid().toString())
                                .replace("%ban_number%", String.valueOf(playerInfo.getBans().size()))
                                .replace("%banned%", String.valueOf(playerInfo.isBanned()))
                        );
                        if (playerInfo.getBans().isEmpty()) {
                            sender.sendMessage(this.message.getMessage("command.history.no_ban"));
                        } else {
                            // Sends one history.ban message per record in getBans() order;
                            // %remaining% comes from getRemainingTime with the ban's start time
                            // and duration.
                            for (BanInfo ban : playerInfo.getBans()) {
                                sender.sendMessage(this.message.getMessage("command.history.ban")
                                    .replace("%reason%", ban.getReason())
                                    .replace("%id%", String.valueOf(ban.getId()))
                                    .replace("%duration%", this.userDataManager.formatTime(ban.getDuration()))
                                    .replace("%remaining%", this.userDataManager.getRemainingTime(ban.getTime(), ban.getDuration()))
                                    .replace("%issuer%", ban.getIssuer())
                                    .replace("%message%", ban.getMessage())
                                    .replace("%note%", ban.getNote())
                                    .replace("%unban%", String.valueOf(ban.isUnban()))
                                );
                            }
                        }
                        // The footer is sent whether or not any bans were listed.
                        sender.sendMessage(this.message.getMessage("command.history.footer"));
                    } else {
                        sender.sendMessage(this.message.getMessage("command.banned.not_exists"));
                    }
                } else {
                    sender.sendMessage(this.message.getMessage("command.permissions").replace("%permission%", perm));
                }
            } else {
                sender.sendMessage(this.message.getMessage("command.history.usage"));
            }
        } else {
            sender.sendMessage(this.message.getMessage("command.unknown"));
        }
    }
}

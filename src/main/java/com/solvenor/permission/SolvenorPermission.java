/*
 * Lists each permission node the mod checks, with a vanilla operator level used as a fallback and
 * a flag saying whether that fallback may still grant access while LuckPerms is active. The check
 * methods pass the constant to SolvenorPermissions, which asks LuckPerms first when it is active
 * and otherwise uses only the level. Node strings are the exact values passed to LuckPerms'
 * permission check, so changing one stops existing grants on the old string from matching.
 */
package com.solvenor.permission;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public enum SolvenorPermission {
    /**
     * Level 0 entries: SolvenorPermissions allows the fallback whenever the level is 0, and a
     * player at level 0 or above meets that level, so a player passes these whether or not
     * LuckPerms grants the node.
     */
    COMMAND_HOME("solvenor.command.home", 0, false),
    COMMAND_SET_HOME("solvenor.command.sethome", 0, false),
    COMMAND_DELETE_HOME("solvenor.command.delhome", 0, false),
    COMMAND_LIST_HOMES("solvenor.command.homes", 0, false),
    /**
     * Two-argument form, so the flag is true: with LuckPerms active, an operator at level 3 keeps
     * access even when LuckPerms does not grant the node.
     */
    COMMAND_BACK("solvenor.command.back", 3),
    COMMAND_WARP("solvenor.command.warp", 0, false),
    COMMAND_LIST_WARPS("solvenor.command.warps", 0, false),
    /**
     * Level 2 with fallback allowed: with LuckPerms active, a player passes if LuckPerms grants
     * the node or the player's operator level is 2 or higher.
     */
    COMMAND_SET_WARP("solvenor.command.setwarp", 2),
    COMMAND_DELETE_WARP("solvenor.command.delwarp", 2),
    COMMAND_CREATE_KIT("solvenor.command.createkit", 3),
    COMMAND_DELETE_KIT("solvenor.command.delkit", 3),
    COMMAND_SET_SPAWN("solvenor.command.setspawn", 2),
    COMMAND_SPAWN("solvenor.command.spawn", 0, false),
    COMMAND_TELEPORT("solvenor.command.tp", 3),
    COMMAND_TELEPORT_HERE("solvenor.command.tphere", 3),
    COMMAND_TELEPORT_POS("solvenor.command.tppos", 3),
    COMMAND_TPA("solvenor.command.tpa", 0),
    COMMAND_TP_ACCEPT("solvenor.command.tpaccept", 0),
    COMMAND_TP_DENY("solvenor.command.tpdeny", 0),
    COMMAND_FLY("solvenor.command.fly", 2),
    COMMAND_FLY_OTHERS("solvenor.command.fly.others", 3),
    COMMAND_VANISH("solvenor.command.vanish", 3),
    COMMAND_BALANCE("solvenor.command.balance", 0, false),
    COMMAND_BALANCE_OTHERS("solvenor.command.balance.others", 2),
    COMMAND_PAY("solvenor.command.pay", 0, false),
    COMMAND_HEAL("solvenor.command.heal", 2),
    COMMAND_HEAL_OTHERS("solvenor.command.heal.others", 3),
    COMMAND_FEED("solvenor.command.feed", 2),
    COMMAND_FEED_OTHERS("solvenor.command.feed.others", 3),
    COMMAND_KIT("solvenor.command.kit", 0, false),
    COMMAND_REPAIR("solvenor.command.repair", 2),
    COMMAND_REPAIR_ALL("solvenor.command.repair.all", 2),
    COMMAND_REPAIR_ARMOR("solvenor.command.repair.armor", 2),
    COMMAND_AFK("solvenor.command.afk", 0, false),
    COMMAND_NICK("solvenor.command.nick", 3),
    COMMAND_NICK_COLOR("solvenor.command.nick.color", 2),
    COMMAND_NICK_FORMAT("solvenor.command.nick.format", 2),
    COMMAND_NICK_RESET_OTHERS("solvenor.command.nick.reset.others", 3),
    COMMAND_NEAR("solvenor.command.near", 0, false),
    COMMAND_SUICIDE("solvenor.command.suicide", 0, false),
    COMMAND_GOD("solvenor.command.god", 3),
    COMMAND_GOD_OTHERS("solvenor.command.god.others", 3),
    COMMAND_GAMEMODE("solvenor.command.gm", 3),
    COMMAND_GAMEMODE_OTHERS("solvenor.command.gm.others", 3),
    COMMAND_HAT("solvenor.command.hat", 3),
    COMMAND_REALNAME("solvenor.command.realname", 3),
    COMMAND_MAIL("solvenor.command.mail", 0),
    COMMAND_MESSAGE("solvenor.command.msg", 0),
    COMMAND_HELPOP("solvenor.command.helpop", 0),
    COMMAND_HELPOP_REPLY("solvenor.command.helpop.reply", 3),
    COMMAND_RULES("solvenor.command.rules", 0),
    COMMAND_HELP("solvenor.command.help", 0),
    COMMAND_MOTD("solvenor.command.motd", 0, false),
    COMMAND_FREEZE("solvenor.command.freeze", 3),
    COMMAND_ECO("solvenor.command.eco", 3),
    /**
     * Moderation groups follow one pattern: the base command and its exempt and force nodes need
     * level 3, while the notify node is level 0 with the flag false.
     */
    COMMAND_BAN("solvenor.command.ban", 3),
    COMMAND_BAN_EXEMPT("solvenor.command.ban.exempt", 3),
    COMMAND_BAN_FORCE("solvenor.command.ban.force", 3),
    COMMAND_BAN_NOTIFY("solvenor.command.ban.notify", 0, false),
    COMMAND_TEMPBAN("solvenor.command.tempban", 3),
    COMMAND_TEMPBAN_EXEMPT("solvenor.command.tempban.exempt", 3),
    COMMAND_TEMPBAN_FORCE("solvenor.command.tempban.force", 3),
    COMMAND_TEMPBAN_NOTIFY("solvenor.command.tempban.notify", 0, false),
    COMMAND_BAN_IP("solvenor.command.banip", 3),
    COMMAND_UNBAN("solvenor.command.unban", 3),
    COMMAND_UNBAN_IP("solvenor.command.unbanip", 3),
    COMMAND_BANLIST("solvenor.command.banlist", 3),
    COMMAND_KICK("solvenor.command.kick", 3),
    COMMAND_KICK_EXEMPT("solvenor.command.kick.exempt", 3),
    COMMAND_KICK_FORCE("solvenor.command.kick.force", 3),
    COMMAND_KICK_NOTIFY("solvenor.command.kick.notify", 0, false),
    COMMAND_CLEAR_CHAT("solvenor.command.clearchat", 3),
    COMMAND_CLEAR_INVENTORY("solvenor.command.clear", 3),
    COMMAND_CLEAR_INVENTORY_EXEMPT("solvenor.command.clear.exempt", 3),
    COMMAND_CLEAR_INVENTORY_FORCE("solvenor.command.clear.force", 3),
    COMMAND_CLEAR_INVENTORY_NOTIFY("solvenor.command.clear.notify", 0, false),
    COMMAND_WHOIS("solvenor.command.whois", 3),
    /**
     * Kill breaks that pattern: the base command needs only level 2 while its exempt and force
     * nodes stay at 3.
     */
    COMMAND_KILL("solvenor.command.kill", 2),
    COMMAND_KILL_EXEMPT("solvenor.command.kill.exempt", 3),
    COMMAND_KILL_FORCE("solvenor.command.kill.force", 3),
    COMMAND_KILL_NOTIFY("solvenor.command.kill.notify", 0, false),
    COMMAND_LIST("solvenor.command.list", 3),
    COMMAND_LIST_SEE_HIDDEN("solvenor.command.list.hidden", 3),
    COMMAND_GC("solvenor.command.gc", 3),
    COMMAND_TAB_RELOAD("solvenor.command.tab.reload", 3),
    COMMAND_TIME("solvenor.command.time", 2),
    COMMAND_WEATHER("solvenor.command.weather", 2),
    COMMAND_EFFECT("solvenor.command.effect", 2),
    COMMAND_JAIL("solvenor.command.jail", 3),
    COMMAND_SET_JAIL("solvenor.command.setjail", 3),
    COMMAND_UNJAIL("solvenor.command.unjail", 3),
    COMMAND_MUTE("solvenor.command.mute", 3),
    COMMAND_MUTE_EXEMPT("solvenor.command.mute.exempt", 3),
    COMMAND_MUTE_FORCE("solvenor.command.mute.force", 3),
    COMMAND_MUTE_NOTIFY("solvenor.command.mute.notify", 0, false),
    COMMAND_TEMP_MUTE("solvenor.command.tempmute", 3),
    COMMAND_TEMP_MUTE_EXEMPT("solvenor.command.tempmute.exempt", 3),
    COMMAND_TEMP_MUTE_FORCE("solvenor.command.tempmute.force", 3),
    COMMAND_TEMP_MUTE_NOTIFY("solvenor.command.tempmute.notify", 0, false),
    COMMAND_UNMUTE("solvenor.command.unmute", 3),
    COMMAND_INVSEE("solvenor.command.invsee", 3),
    COMMAND_ENDERCHEST_SMALL("solvenor.command.enderchest.small", 3),
    COMMAND_ENDERCHEST_LARGE("solvenor.command.enderchest.large", 3),
    COMMAND_ENDERCHEST_OTHER("solvenor.command.enderchest.other", 3),
    COMMAND_STORAGE_MIGRATE("solvenor.command.storage.migrate", 3),
    CHAT_COLOR("solvenor.chat.color", 2),
    CHAT_FORMATTING("solvenor.chat.format", 2),
    AFK_KICK_EXEMPT("solvenor.afk.kick_exempt", 3);

    /**
     * Exact string handed to the LuckPerms check.
     */
    private final String node;
    /**
     * Operator level tested by the vanilla check; SolvenorPermissions treats a negative value as
     * no vanilla route, though no constant here uses one.
     */
    private final int fallbackLevel;
    /**
     * When false and the level is above 0, a LuckPerms denial is final even for operators; when
     * true, operators at the level pass anyway.
     */
    private final boolean allowFallbackWithLuckPerms;

    /**
     * Defaults the flag to true, so commands declared this way stay open to operators at the level
     * when LuckPerms lacks the node.
     */
    SolvenorPermission(String node, int fallbackLevel) {
        this(node, fallbackLevel, true);
    }

    SolvenorPermission(String node, int fallbackLevel, boolean allowFallbackWithLuckPerms) {
        this.node = node;
        this.fallbackLevel = fallbackLevel;
        this.allowFallbackWithLuckPerms = allowFallbackWithLuckPerms;
    }

    public String node() {
        return node;
    }

    public int fallbackLevel() {
        return fallbackLevel;
    }

    public boolean allowFallbackWithLuckPerms() {
        return allowFallbackWithLuckPerms;
    }

    /**
     * Both check overloads delegate to SolvenorPermissions so they share one decision rule; the
     * source overload also covers console and command blocks.
     */
    public boolean check(CommandSourceStack source) {
        return SolvenorPermissions.check(source, this);
    }

    public boolean check(ServerPlayer player) {
        return SolvenorPermissions.check(player, this);
    }
}

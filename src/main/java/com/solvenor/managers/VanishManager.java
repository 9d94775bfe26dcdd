/*
 * Hides vanished players by making them invisible and silent and by sending each online player
 * without see rights packets that drop the player's tab entry and entity. Revealing resends the
 * player info and entity pairing data. A scoreboard team with see-friendly-invisibles groups
 * vanished players and those allowed to see them. TEAM_STATES keeps each member's former team so
 * it can be restored. Team membership is rebuilt on every apply, reveal and join, and the team is
 * torn down once no vanished player is online.
 */
package com.solvenor.managers;

import com.solvenor.permission.SolvenorPermissions;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/**
 * Handles vanishing mechanics by hiding players from other online players.
 */
public final class VanishManager {

    /**
     * Membership alone decides isVanished. handleQuit never removes an entry, so a vanished player
     * who rejoins is hidden again by handleJoin.
     */
    private static final Set<UUID> VANISHED_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * A key exists exactly while this class has placed that player in the vanish team; the value
     * records what to restore.
     */
    private static final ConcurrentHashMap<UUID, TeamState> TEAM_STATES = new ConcurrentHashMap<>();
    private static final String VANISH_TEAM_NAME = "essx_vanish";
    private static final String VANISH_SEE_PERMISSION = "solvenor.vanish.see";

    private VanishManager() {
    }

    public static boolean isVanished(ServerPlayer player) {
        return VANISHED_PLAYERS.contains(player.getUUID());
    }

    /**
     * The set is updated before apply or reveal because refreshTeamMembership reads it to decide
     * who belongs in the team.
     */
    public static void setVanished(ServerPlayer player, boolean vanished) {
        if (vanished) {
            VANISHED_PLAYERS.add(player.getUUID());
            apply(player);
        } else {
            VANISHED_PLAYERS.remove(player.getUUID());
            reveal(player);
        }
    }

    public static void toggle(ServerPlayer player) {
        setVanished(player, !isVanished(player));
    }

    /**
     * apply does not add the player to the set; called alone it hides the player without
     * isVanished reporting true.
     */
    public static void apply(ServerPlayer player) {
        player.setInvisible(true);
        player.setSilent(true);
        refreshTeamMembership(getServer(player));
        hideFromOthers(player);
    }

    public static void reveal(ServerPlayer player) {
        player.setInvisible(false);
        player.setSilent(false);
        refreshTeamMembership(getServer(player));
        showToOthers(player);
    }

    /**
     * The team is refreshed first so a joining viewer with see rights is grouped before any hiding
     * happens.
     */
    public static void handleJoin(ServerPlayer joinedPlayer) {
        refreshTeamMembership(getServer(joinedPlayer));
        if (isVanished(joinedPlayer)) {
            apply(joinedPlayer);
            return;
        }

        MinecraftServer server = getServer(joinedPlayer);
        if (server == null) {
            return;
        }

        for (UUID uuid : VANISHED_PLAYERS) {
            ServerPlayer vanished = server.getPlayerList().getPlayer(uuid);
            // Once the joiner can see vanished players, every iteration skips, so the joiner
            // receives no removal packets.
            if (vanished == null || canSeeVanished(joinedPlayer)) {
                continue;
            }
            joinedPlayer.connection.send(new ClientboundPlayerInfoRemovePacket(List.of(uuid)));
            joinedPlayer.connection.send(new ClientboundRemoveEntitiesPacket(vanished.getId()));
        }
    }

    public static void handleQuit(ServerPlayer player) {
        MinecraftServer server = getServer(player);
        if (server == null) {
            return;
        }
        restoreTeam(server, player.getUUID());
        // The quitting player is excluded explicitly so it does not count as the vanished player
        // keeping the team alive.
        if (VANISHED_PLAYERS.stream().noneMatch(uuid -> !uuid.equals(player.getUUID())
                && server.getPlayerList().getPlayer(uuid) != null)) {
            clearTeam(server);
        }
    }

    public static void handlePlayerJoin(ServerPlayer player) {
        handleJoin(player);
    }

    public static void handlePlayerQuit(ServerPlayer player) {
        handleQuit(player);
    }

    public static void handlePlayerTick(ServerPlayer player) {
    }

    /**
     * Both packets are built once and reused for every recipient; the vanished player and viewers
     * with see rights are skipped.
     */
    private static void hideFromOthers(ServerPlayer vanished) {
        MinecraftServer server = getServer(vanished);
        if (server == null) {
            return;
        }

        ClientboundPlayerInfoRemovePacket removePacket = new ClientboundPlayerInfoRemovePacket(
                List.of(vanished.getUUID()));
        ClientboundRemoveEntitiesPacket removeEntitiesPacket = new ClientboundRemoveEntitiesPacket(vanished.getId());

        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == vanished || canSeeVanished(other)) {
                continue;
            }
            other.connection.send(removePacket);
            other.connection.send(removeEntitiesPacket);
        }
    }

    /**
     * Every other player gets the info packet, including those who could already see. Entity
     * pairing packets are limited by other::equals, so they only reach that player if it is
     * tracking this entity.
     */
    private static void showToOthers(ServerPlayer player) {
        MinecraftServer server = getServer(player);
        if (server == null) {
            return;
        }

        ClientboundPlayerInfoUpdatePacket addPacket =
                ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player));

        ServerEntity serverEntity = createServerEntity(player);

        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == player) {
                continue;
            }
            other.connection.send(addPacket);
            serverEntity.sendPairingData(other, packet -> player.level().getChunkSource().chunkMap
                    .sendToTrackingPlayersFiltered(player, packet, other::equals));
        }
    }

    /**
     * Vanished players pass this check, so they always see each other.
     */
    public static boolean canSeeVanished(ServerPlayer player) {
        return isVanished(player)
                || SolvenorPermissions.check(player, VANISH_SEE_PERMISSION, 3);
    }

    private static void refreshTeamMembership(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // With no vanished player online, every saved team is restored and the vanish team is
        // removed.
        if (VANISHED_PLAYERS.isEmpty() || !hasOnlineVanished(server)) {
            clearTeam(server);
            return;
        }

        PlayerTeam vanishTeam = getOrCreateVanishTeam(server);
        if (vanishTeam == null) {
            return;
        }

        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            UUID uuid = online.getUUID();
            if (VANISHED_PLAYERS.contains(uuid) || canSeeVanished(online)) {
                addToVanishTeam(server, vanishTeam, online);
            } else if (TEAM_STATES.containsKey(uuid)) {
                restoreTeam(server, uuid);
            }
        }
    }

    private static PlayerTeam getOrCreateVanishTeam(MinecraftServer server) {
        Scoreboard scoreboard = server.getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam(VANISH_TEAM_NAME);
        if (team != null) {
            return team;
        }

        team = scoreboard.addPlayerTeam(VANISH_TEAM_NAME);
        // Lets members see each other's invisible bodies, and NEVER disables collisions between
        // entities in the team.
        team.setSeeFriendlyInvisibles(true);
        team.setCollisionRule(Team.CollisionRule.NEVER);
        return team;
    }

    private static void addToVanishTeam(MinecraftServer server, PlayerTeam vanishTeam, ServerPlayer player) {
        UUID uuid = player.getUUID();
        // Skipping existing entries keeps the saved previous team from being overwritten by the
        // vanish team itself.
        if (TEAM_STATES.containsKey(uuid)) {
            return;
        }

        Scoreboard scoreboard = server.getScoreboard();
        String scoreboardName = player.getScoreboardName();
        PlayerTeam current = scoreboard.getPlayersTeam(scoreboardName);
        String previousTeam = null;
        // A player already in the vanish team without saved state records null and is simply
        // removed later.
        if (current != null && !current.getName().equals(VANISH_TEAM_NAME)) {
            previousTeam = current.getName();
        }

        TEAM_STATES.put(uuid, new TeamState(previousTeam, scoreboardName));
        scoreboard.addPlayerToTeam(scoreboardName, vanishTeam);
    }

    private static void restoreTeam(MinecraftServer server, UUID uuid) {
        // The state is removed first, so a second call for the same UUID does nothing.
        TeamState state = TEAM_STATES.remove(uuid);
        if (state == null) {
            return;
        }

        Scoreboard scoreboard = server.getScoreboard();
        scoreboard.removePlayerFromTeam(state.scoreboardName());
        if (state.previousTeam() != null) {
            PlayerTeam previous = scoreboard.getPlayerTeam(state.previousTeam());
            // The former team is only rejoined if it still exists; otherwise the player is left
            // with no team.
            if (previous != null) {
                scoreboard.addPlayerToTeam(state.scoreboardName(), previous);
            }
        }

        PlayerTeam vanishTeam = scoreboard.getPlayerTeam(VANISH_TEAM_NAME);
        if (vanishTeam != null && vanishTeam.getPlayers().isEmpty()) {
            scoreboard.removePlayerTeam(vanishTeam);
        }
    }

    private static void clearTeam(MinecraftServer server) {
        // With no saved states, only an empty vanish team is deleted, so a team that still holds
        // members is kept.
        if (TEAM_STATES.isEmpty()) {
            PlayerTeam vanishTeam = server.getScoreboard().getPlayerTeam(VANISH_TEAM_NAME);
            if (vanishTeam != null && vanishTeam.getPlayers().isEmpty()) {
                server.getScoreboard().removePlayerTeam(vanishTeam);
            }
            return;
        }

        // Iterates a copy because restoreTeam removes keys from the map while the loop runs.
        for (UUID uuid : List.copyOf(TEAM_STATES.keySet())) {
            restoreTeam(server, uuid);
        }
    }

    private static boolean hasOnlineVanished(MinecraftServer server) {
        for (UUID uuid : VANISHED_PLAYERS) {
            if (server.getPlayerList().getPlayer(uuid) != null) {
                return true;
            }
        }
        return false;
    }

    private static MinecraftServer getServer(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        return player.level().getServer();
    }

    /**
     * Builds a fresh tracker entry only to produce the pairing packets for reveal; its three send
     * methods forward to the chunk cache's tracking-player broadcasts.
     */
    private static ServerEntity createServerEntity(ServerPlayer player) {
        ServerLevel level = player.level();
        ServerChunkCache chunkCache = level.getChunkSource();

        return new ServerEntity(level, player, player.getType().updateInterval(), player.getType().trackDeltas(),
                new ServerEntity.Synchronizer() {
                    @Override
                    public void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet) {
                        chunkCache.sendToTrackingPlayers(player, packet);
                    }

                    @Override
                    public void sendToTrackingPlayersAndSelf(Packet<? super ClientGamePacketListener> packet) {
                        chunkCache.sendToTrackingPlayersAndSelf(player, packet);
                    }

                    @Override
                    public void sendToTrackingPlayersFiltered(Packet<? super ClientGamePacketListener> packet,
                            Predicate<ServerPlayer> predicate) {
                        chunkCache.chunkMap.sendToTrackingPlayersFiltered(player, packet, predicate);
                    }
                });
    }

    /**
     * previousTeam is null when the player had no team other than the vanish team before being
     * grouped.
     */
    private record TeamState(String previousTeam, String scoreboardName) {
    }
}

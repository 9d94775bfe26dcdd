// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (not the real class): a dimension, time, weather.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private long gameTime;
    private long dayTime;
    private int clearWeatherTime;
    private int rainTime;
    private boolean raining;
    private boolean thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The online players in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                result.add(player);
            }
        }
        return result;
    }

    /** Entities of the class in this level whose box touches the area (only players exist here). */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (ServerPlayer player : players()) {
            AABB box = player.getBoundingBox();
            boolean touches = box.minX <= area.maxX && box.maxX >= area.minX && box.minY <= area.maxY
                    && box.maxY >= area.minY && box.minZ <= area.maxZ && box.maxZ >= area.minZ;
            if (touches && type.isInstance(player) && filter.test(type.cast(player))) {
                result.add(type.cast(player));
            }
        }
        return result;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Clear for {@code clearTime} ticks, or rain (and thunder) for {@code rainTime} ticks. */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    /** One tick: time passes, and the weather changes back when its time is up. */
    public void tick() {
        gameTime++;
        dayTime++;
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
        } else if (rainTime > 0 && --rainTime == 0) {
            raining = false;
            thundering = false;
        }
    }
}

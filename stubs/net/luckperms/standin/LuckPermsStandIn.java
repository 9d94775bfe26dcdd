// Stand-in for the LuckPerms mod (not the real one): the real LuckPerms API calls the mod makes, from a properties file.
package net.luckperms.standin;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.util.Tristate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * Keys, per player name or UUID: {@code <player>.group}, {@code .prefix}, {@code .suffix}, {@code .meta.<key>} and
 * {@code .permission.<node>=true|false} (exact nodes; unset means undefined). The primary group defaults to "default".
 * API members the mod doesn't call throw UnsupportedOperationException.
 */
public final class LuckPermsStandIn {
    private static volatile Properties data = new Properties();

    private LuckPermsStandIn() {
    }

    /** Reads the file, registers the API so that LuckPermsProvider.get() returns it, and reports the mod loaded. */
    public static void start(Path file) throws IOException {
        Properties read = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            read.load(reader);
        }
        // The file is read once per start; unlike LuckPerms, later changes are not seen.
        data = read;
        PlayerAdapter<ServerPlayer> adapter = proxy(PlayerAdapter.class, Map.of(
                "getUser1", a -> proxy(User.class, Map.of("getPrimaryGroup0",
                        b -> value(a[0], "group", "default"))),
                "getPermissionData1", a -> proxy(CachedPermissionData.class, Map.of("checkPermission1", b -> {
                    String value = value(a[0], "permission." + b[0], null);
                    return Tristate.of(value == null ? null : Boolean.valueOf(value.trim()));
                })),
                "getMetaData1", a -> proxy(CachedMetaData.class, Map.of(
                        "getPrefix0", b -> value(a[0], "prefix", null),
                        "getSuffix0", b -> value(a[0], "suffix", null),
                        "getMetaValue1", b -> value(a[0], "meta." + b[0], null)))));
        register(proxy(LuckPerms.class, Map.of("getPlayerAdapter1", a -> {
            if (a[0] != ServerPlayer.class) {
                throw new IllegalArgumentException("Player class " + a[0] + " is not ServerPlayer");
            }
            return adapter;
        })));
        ModList.get().add("luckperms");
    }

    public static void stop() {
        ModList.get().remove("luckperms");
        register(null);
    }

    private static String value(Object player, String key, String fallback) {
        ServerPlayer serverPlayer = (ServerPlayer) player;
        // LuckPerms keeps data per UUID; this also accepts the player's name, and the UUID entry
        // wins.
        String value = data.getProperty(serverPlayer.getUUID() + "." + key);
        return value != null ? value : data.getProperty(serverPlayer.getScoreboardName() + "." + key, fallback);
    }

    /** Calls LuckPermsProvider's package-private register(api), or unregister() for null, as the LuckPerms mod does. */
    private static void register(LuckPerms api) {
        try {
            Method method = api == null ? LuckPermsProvider.class.getDeclaredMethod("unregister")
                    : LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, api == null ? new Object[0] : new Object[] {api});
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** An implementation answering the named methods (name + parameter count); the others throw. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<?> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName() + method.getParameterCount());
            if (answer != null) {
                return answer.apply(args);
            }
            return switch (method.getName()) {
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> "LuckPerms stand-in " + type.getSimpleName();
                default -> throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            };
        });
    }
}

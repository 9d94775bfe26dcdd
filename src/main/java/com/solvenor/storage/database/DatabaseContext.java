/*
 * Picks a database dialect, builds or takes a JDBC URL for it, loads the driver and then opens one
 * connection to create every table and add any missing user-data columns. The dialect comes from
 * the configured type, or from the configured URL when the type is not recognised. When no URL is
 * configured, one is built from the host, port and database settings, or from the H2 file setting;
 * H2 URLs also get default and configured properties merged in. create returns null on any failure
 * in that chain, so a non-null context has already passed schema setup; after that getConnection
 * opens a new DriverManager connection on every call.
 */
package com.solvenor.storage.database;

import com.solvenor.Constants;
import com.solvenor.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds the JDBC settings for one of the supported database dialects,
 * creates the schema on startup and hands out new connections on demand.
 */
public final class DatabaseContext {
    /**
     * These names are joined straight into the DDL text without quoting, so each must stay a plain
     * identifier; columnExists also looks them up in upper and lower case.
     */
    public static final String USER_TABLE_NAME = "solvenor_user_data";
    public static final String ENDERCHEST_TABLE_NAME = "solvenor_ender_chests";
    public static final String JAIL_TABLE_NAME = "solvenor_jail_data";
    public static final String HOME_TABLE_NAME = "solvenor_home_data";
    public static final String WARP_TABLE_NAME = "solvenor_warps";
    public static final String SPAWN_TABLE_NAME = "solvenor_spawn_points";
    public static final String KIT_TABLE_NAME = "solvenor_kits";
    public static final String KIT_USAGE_TABLE_NAME = "solvenor_kit_usage";
    public static final String MAIL_TABLE_NAME = "solvenor_mail";
    public static final String DEATH_TABLE_NAME = "solvenor_death_data";
    public static final String BACK_TABLE_NAME = "solvenor_back_data";

    private final DatabaseDialect dialect;
    private final String jdbcUrl;
    private final String username;
    private final String password;
    /**
     * Set once, from the result of initialise in the constructor; create never returns a context
     * where it is false.
     */
    private volatile boolean available;

    /**
     * Building a context has side effects: initialise opens a connection and runs all DDL. Null
     * credentials become empty strings so that getConnection can call isBlank on username without
     * a null check.
     */
    private DatabaseContext(DatabaseDialect dialect, String jdbcUrl, String username, String password) {
        this.dialect = dialect;
        this.jdbcUrl = jdbcUrl;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        this.available = initialise();
    }

    /**
     * Creates a {@link DatabaseContext} based on the configuration block.
     * When the configuration is invalid or the database cannot be reached the
     * method returns {@code null} so callers can fall back to file-based storage.
     */
    public static DatabaseContext create(ModConfig.DatabaseSettings settings, Path storageRoot) {
        // Null settings give null, the same result as any other setup failure below.
        if (settings == null) {
            return null;
        }

        String configuredUrl = settings.url();
        DatabaseDialect dialect = DatabaseDialect.from(settings.type());
        if (dialect == null) {
            dialect = DatabaseDialect.fromJdbcUrl(configuredUrl);
        }
        if (dialect == null) {
            Constants.LOG.error("Unknown database type '{}' and unable to infer from URL '{}' - falling back to file storage", settings.type(), configuredUrl);
            return null;
        }

        String url = configuredUrl;
        // An explicit URL is used as given, apart from the H2 property merge below; only a null or
        // blank URL leads to buildJdbcUrl.
        boolean urlExplicitlyConfigured = url != null && !url.isBlank();

        if (!urlExplicitlyConfigured) {
            url = buildJdbcUrl(dialect, settings, storageRoot);
        }

        if (url == null || url.isBlank()) {
            Constants.LOG.error("Failed to resolve JDBC URL for database type '{}' (explicit URL: '{}')", settings.type(), configuredUrl);
            return null;
        }

        // Explicit H2 URLs still get the file-database defaults. Configured H2 properties are only
        // passed here when hasExplicitProperties is true, whereas buildJdbcUrl passes
        // h2().properties() whatever that flag says.
        if (dialect == DatabaseDialect.H2 && urlExplicitlyConfigured) {
            String properties = settings.h2().hasExplicitProperties() ? settings.h2().properties() : null;
            url = appendH2Properties(url, properties);
        }

        try {
            // Loading the driver class lets it register with DriverManager; if the class is not
            // found, the method returns null before any connection is tried.
            Class.forName(dialect.driverClass());
        } catch (ClassNotFoundException exception) {
            Constants.LOG.error("Database driver '{}' is not available on the classpath", dialect.driverClass(), exception);
            return null;
        }

        String username = settings.username();
        String password = settings.password();

        // H2 is embedded and always opened without credentials
        if (dialect == DatabaseDialect.H2) {
            username = "";
            password = "";
        }

        // The constructor makes the connection attempt and logs its own failure, so this branch
        // returns null without logging again.
        DatabaseContext context = new DatabaseContext(dialect, url, username, password);
        if (!context.isAvailable()) {
            return null;
        }
        return context;
    }

    public boolean isAvailable() {
        return this.available;
    }

    /**
     * With a blank username the URL-only overload is used, so any credentials must be inside the
     * URL; this is always the case for H2. Every call opens a new connection, which the caller
     * must close.
     */
    public Connection getConnection() throws SQLException {
        if (this.username.isBlank()) {
            return DriverManager.getConnection(this.jdbcUrl);
        }
        return DriverManager.getConnection(this.jdbcUrl, this.username, this.password);
    }

    /**
     * Try-with-resources closes this setup connection even on success. Auto-commit keeps each DDL
     * statement committed as it runs, and a SQLException from any statement turns the whole setup
     * into false.
     */
    private boolean initialise() {
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(true);
            createTables(connection);
            Constants.LOG.info("Connected to Solvenor database using {}", this.dialect.readableName());
            return true;
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to initialise database connection", exception);
            return false;
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves existing tables and their columns as they are, so startup
     * can run again against a populated database. Only the user table gets later columns added,
     * through ensureUserDataColumns.
     */
    private void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + USER_TABLE_NAME + " (" +
                    "player_uuid VARCHAR(40) PRIMARY KEY," +
                    "nickname VARCHAR(191)," +
                    "last_known_name VARCHAR(191)," +
                    "last_login BIGINT," +
                    "last_seen BIGINT," +
                    "play_time BIGINT," +
                    "god_mode BOOLEAN," +
                    "frozen BOOLEAN," +
                    "mute_expiry BIGINT," +
                    "mute_reason TEXT," +
                    "last_ip VARCHAR(191)," +
                    "balance DOUBLE PRECISION" +
                    ")");
        }

        // This must run after the user table statement, because the ALTER TABLE statements need
        // the table to exist.
        ensureUserDataColumns(connection);

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + ENDERCHEST_TABLE_NAME + " (" +
                    "player_uuid VARCHAR(40) PRIMARY KEY," +
                    "last_known_name VARCHAR(191)," +
                    "nbt_payload TEXT" +
                    ")");
        }

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + JAIL_TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY," +
                    "dimension VARCHAR(191)," +
                    "min_x INT," +
                    "min_y INT," +
                    "min_z INT," +
                    "max_x INT," +
                    "max_y INT," +
                    "max_z INT," +
                    "yaw REAL," +
                    "pitch REAL" +
                    ")");
        }

        try (Statement statement = connection.createStatement()) {
            // The composite key allows one row per player and home name, so a player can keep
            // several homes under different names.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + HOME_TABLE_NAME + " (" +
                    "player_uuid VARCHAR(40) NOT NULL," +
                    "home_name VARCHAR(191) NOT NULL," +
                    "dimension VARCHAR(191)," +
                    "x DOUBLE PRECISION," +
                    "y DOUBLE PRECISION," +
                    "z DOUBLE PRECISION," +
                    "yaw REAL," +
                    "pitch REAL," +
                    "PRIMARY KEY (player_uuid, home_name)" +
                    ")");
        }

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + WARP_TABLE_NAME + " (" +
                    "warp_name VARCHAR(191) PRIMARY KEY," +
                    "owner_uuid VARCHAR(40)," +
                    "dimension VARCHAR(191)," +
                    "x DOUBLE PRECISION," +
                    "y DOUBLE PRECISION," +
                    "z DOUBLE PRECISION," +
                    "yaw REAL," +
                    "pitch REAL" +
                    ")");
        }

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + SPAWN_TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY," +
                    "dimension VARCHAR(191)," +
                    "x DOUBLE PRECISION," +
                    "y DOUBLE PRECISION," +
                    "z DOUBLE PRECISION," +
                    "yaw REAL," +
                    "pitch REAL" +
                    ")");
        }

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + KIT_TABLE_NAME + " (" +
                    "kit_name VARCHAR(191) PRIMARY KEY," +
                    "cooldown_seconds BIGINT," +
                    "nbt_payload TEXT" +
                    ")");
        }

        try (Statement statement = connection.createStatement()) {
            // The composite key stores one last-use time per player and kit pair.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + KIT_USAGE_TABLE_NAME + " (" +
                    "player_uuid VARCHAR(40) NOT NULL," +
                    "kit_name VARCHAR(191) NOT NULL," +
                    "last_used_at BIGINT," +
                    "PRIMARY KEY (player_uuid, kit_name)" +
                    ")");
        }

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + MAIL_TABLE_NAME + " (" +
                    "mail_id VARCHAR(40) PRIMARY KEY," +
                    "player_uuid VARCHAR(40) NOT NULL," +
                    "sender_uuid VARCHAR(40)," +
                    "sent_at BIGINT NOT NULL," +
                    "message TEXT NOT NULL" +
                    ")");
        }

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + DEATH_TABLE_NAME + " (" +
                    "player_uuid VARCHAR(40) PRIMARY KEY," +
                    "dimension VARCHAR(191)," +
                    "x DOUBLE PRECISION," +
                    "y DOUBLE PRECISION," +
                    "z DOUBLE PRECISION," +
                    "yaw REAL," +
                    "pitch REAL," +
                    "cause TEXT," +
                    "death_time BIGINT" +
                    ")");
        }

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + BACK_TABLE_NAME + " (" +
                    "player_uuid VARCHAR(40) PRIMARY KEY," +
                    "dimension VARCHAR(191)," +
                    "x DOUBLE PRECISION," +
                    "y DOUBLE PRECISION," +
                    "z DOUBLE PRECISION," +
                    "yaw REAL," +
                    "pitch REAL," +
                    "recorded_at BIGINT" +
                    ")");
        }
    }

    /**
     * These columns are not in the CREATE statement, so on a fresh database they are added here
     * too. Each one costs up to three metadata lookups and then an ALTER only if the column is
     * absent.
     */
    private void ensureUserDataColumns(Connection connection) throws SQLException {
        addColumnIfMissing(connection, USER_TABLE_NAME, "last_health DOUBLE PRECISION");
        addColumnIfMissing(connection, USER_TABLE_NAME, "food_level INT");
        addColumnIfMissing(connection, USER_TABLE_NAME, "saturation REAL");
        addColumnIfMissing(connection, USER_TABLE_NAME, "operator BOOLEAN");
        addColumnIfMissing(connection, USER_TABLE_NAME, "can_fly BOOLEAN");
        addColumnIfMissing(connection, USER_TABLE_NAME, "game_mode INT");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_origin_dimension VARCHAR(191)");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_origin_x DOUBLE PRECISION");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_origin_y DOUBLE PRECISION");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_origin_z DOUBLE PRECISION");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_origin_yaw REAL");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_origin_pitch REAL");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_location_dimension VARCHAR(191)");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_location_x DOUBLE PRECISION");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_location_y DOUBLE PRECISION");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_location_z DOUBLE PRECISION");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_location_yaw REAL");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_location_pitch REAL");
        addColumnIfMissing(connection, USER_TABLE_NAME, "jail_release BIGINT");
    }

    private void addColumnIfMissing(Connection connection, String table, String definition) throws SQLException {
        // The column name is the first whitespace-separated token of the definition, e.g.
        // "jail_origin_x DOUBLE PRECISION" gives "jail_origin_x", so every definition must start
        // with the bare name.
        String columnName = definition.split("\\s+")[0];
        if (columnExists(connection, table, columnName)) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            // The definition is appended verbatim after ADD COLUMN, so its type text must be valid
            // for the active dialect.
            statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + definition);
        }
    }

    // Databases differ in identifier case, so the lookup is tried as given, upper case and lower case
    private boolean columnExists(Connection connection, String table, String column) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        // The catalog comes from the live connection, and a null schema pattern means the lookup
        // is not narrowed by schema.
        try (ResultSet result = metaData.getColumns(connection.getCatalog(), null, table, column)) {
            if (result.next()) {
                return true;
            }
        }
        // Databases store unquoted identifiers in different cases; H2 folds them to upper case and
        // PostgreSQL to lower case, so one of these two variants matches where the exact text does
        // not.
        try (ResultSet result = metaData.getColumns(connection.getCatalog(), null, table.toUpperCase(Locale.ROOT), column.toUpperCase(Locale.ROOT))) {
            if (result.next()) {
                return true;
            }
        }
        try (ResultSet result = metaData.getColumns(connection.getCatalog(), null, table.toLowerCase(Locale.ROOT), column.toLowerCase(Locale.ROOT))) {
            return result.next();
        }
    }

    /**
     * A port of zero or below falls back to the dialect default: port 0 with POSTGRESQL gives
     * 5432. The H2 branch never uses port, so its -1 default is not read.
     */
    private static String buildJdbcUrl(DatabaseDialect dialect, ModConfig.DatabaseSettings settings, Path storageRoot) {
        ModConfig.DatabaseSettings.SqlSettings sqlSettings = settings.sql();
        String host = sqlSettings.host();
        int port = sqlSettings.port() > 0 ? sqlSettings.port() : dialect.defaultPort();
        String database = sqlSettings.database();

        // The switch covers every enum constant, so it needs no default branch and the compiler
        // rejects any new constant left unhandled.
        String baseUrl = switch (dialect) {
            case POSTGRESQL -> String.format(Locale.ROOT, "jdbc:postgresql://%s:%d/%s", host, port, database);
            case MYSQL -> String.format(Locale.ROOT, "jdbc:mysql://%s:%d/%s", host, port, database);
            case MARIADB -> String.format(Locale.ROOT, "jdbc:mariadb://%s:%d/%s", host, port, database);
            case H2 -> buildH2Url(settings, storageRoot);
        };

        if (baseUrl == null) {
            return null;
        }

        // H2 properties go through the key-based merge, while other dialects get a query string.
        String properties = dialect == DatabaseDialect.H2 ? settings.h2().properties() : sqlSettings.properties();
        if (dialect == DatabaseDialect.H2) {
            return appendH2Properties(baseUrl, properties);
        }

        if (properties == null || properties.isBlank()) {
            return baseUrl;
        }
        return baseUrl + (properties.startsWith("?") ? properties : "?" + properties);
    }

    private static String buildH2Url(ModConfig.DatabaseSettings settings, Path storageRoot) {
        ModConfig.DatabaseSettings.H2Settings h2 = settings.h2();
        String configured = h2.file();
        String trimmed = configured == null ? "" : configured.trim();
        if (trimmed.isEmpty()) {
            // A blank setting falls back to this default only for the prefix checks below; the
            // file location itself comes from resolveFilePath.
            trimmed = "database/solvenor";
        }

        // A full H2 URL is returned unchanged here; buildJdbcUrl still appends properties to it
        // afterwards.
        if (trimmed.startsWith("jdbc:h2:")) {
            return trimmed;
        }

        // Short forms get only the "jdbc:h2:" prefix, e.g. "mem:test" becomes "jdbc:h2:mem:test",
        // and no directory is created for them.
        if (trimmed.startsWith("mem:") || trimmed.startsWith("file:") || trimmed.startsWith("zip:")) {
            return "jdbc:h2:" + trimmed;
        }

        Path target = h2.resolveFilePath(storageRoot);
        Path parent = target.getParent();
        if (parent != null) {
            try {
                // A failure to create the directory is only logged; if it matters, the later
                // connection attempt fails and create returns null.
                Files.createDirectories(parent);
            } catch (IOException exception) {
                Constants.LOG.warn("Failed to create directories for H2 database path {}", parent, exception);
            }
        }

        // Backslashes become forward slashes so Windows paths fit the URL, e.g. C:\srv\db gives
        // "jdbc:h2:file:C:/srv/db".
        String path = target.toAbsolutePath().toString().replace("\\", "/");
        return "jdbc:h2:file:" + path;
    }

    /**
     * Properties are merged in three layers keyed by upper-cased name: those already in the URL,
     * then the file-database defaults where absent, then configured values that override. For
     * example, "jdbc:h2:file:/d/x;lock_timeout=1000" with "MODE=MySQL" gives
     * "jdbc:h2:file:/d/x;lock_timeout=1000;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1;MODE=MySQL".
     */
    private static String appendH2Properties(String baseUrl, String configuredProperties) {
        if (baseUrl == null || baseUrl.isBlank()) {
            return baseUrl;
        }

        int separatorIndex = baseUrl.indexOf(';');
        String base = separatorIndex >= 0 ? baseUrl.substring(0, separatorIndex) : baseUrl;
        String existing = separatorIndex >= 0 ? baseUrl.substring(separatorIndex + 1) : "";

        // LinkedHashMap keeps the first insertion order, and replacing a key keeps its original
        // position, so the output order is stable.
        Map<String, H2Property> properties = new LinkedHashMap<>();
        properties.putAll(parseH2Properties(existing));

        // Only file databases get these defaults; mem: and other URLs keep just what is given.
        boolean fileDatabase = base.startsWith("jdbc:h2:file:");
        if (fileDatabase) {
            ensureDefaultH2Property(properties, "AUTO_SERVER", "TRUE");
            ensureDefaultH2Property(properties, "LOCK_TIMEOUT", "60000");
            ensureDefaultH2Property(properties, "DB_CLOSE_DELAY", "-1");
        }

        if (configuredProperties != null && !configuredProperties.isBlank()) {
            // A leading semicolon is stripped for symmetry with URL suffixes; parseH2Properties
            // would also skip the empty first segment.
            String processed = configuredProperties.startsWith(";")
                    ? configuredProperties.substring(1)
                    : configuredProperties;
            properties.putAll(parseH2Properties(processed));
        }

        // With nothing to add, the base is returned without a trailing semicolon.
        if (properties.isEmpty()) {
            return base;
        }

        String joined = properties.values().stream()
                .map(H2Property::toSegment)
                .collect(Collectors.joining(";"));
        return base + ";" + joined;
    }

    /**
     * The key is upper-cased only for the lookup, so an existing "auto_server=false" blocks this
     * default and keeps its own spelling.
     */
    private static void ensureDefaultH2Property(Map<String, H2Property> properties, String key, String value) {
        String normalised = key.toUpperCase(Locale.ROOT);
        properties.putIfAbsent(normalised, new H2Property(key, value));
    }

    /**
     * Segments are split on semicolons, trimmed, and empty ones skipped. The key ends at the first
     * "=", so "a=b=c" gives key "a" and value "b=c". A segment with no "=" gets an empty value,
     * and a later duplicate key replaces the earlier one.
     */
    private static Map<String, H2Property> parseH2Properties(String propertyString) {
        Map<String, H2Property> result = new LinkedHashMap<>();
        if (propertyString == null || propertyString.isBlank()) {
            return result;
        }

        String[] segments = propertyString.split(";");
        for (String rawSegment : segments) {
            String segment = rawSegment.trim();
            if (segment.isEmpty()) {
                continue;
            }

            int equalsIndex = segment.indexOf('=');
            String key;
            String value;
            if (equalsIndex >= 0) {
                key = segment.substring(0, equalsIndex);
                value = segment.substring(equalsIndex + 1);
            } else {
                key = segment;
                value = "";
            }

            String normalised = key.toUpperCase(Locale.ROOT);
            result.put(normalised, new H2Property(key, value));
        }

        return result;
    }

    /**
     * Holds one key and value pair with its original key spelling; null parts become empty strings
     * so toSegment needs no null checks.
     */
    private static final class H2Property {
        private final String key;
        private final String value;

        private H2Property(String key, String value) {
            this.key = key == null ? "" : key;
            this.value = value == null ? "" : value;
        }

        /**
         * An empty value is written as the bare key, e.g. ("IFEXISTS", "") gives "IFEXISTS", so
         * flag-style properties survive the parse and rejoin unchanged.
         */
        private String toSegment() {
            if (this.value.isEmpty()) {
                return this.key;
            }
            return this.key + "=" + this.value;
        }
    }

    /**
     * The key serves three uses: matching the configured type, detecting the URL prefix, and
     * building the readable name used in logs.
     */
    private enum DatabaseDialect {
        POSTGRESQL("postgresql", "org.postgresql.Driver", 5432),
        MYSQL("mysql", "com.mysql.cj.jdbc.Driver", 3306),
        MARIADB("mariadb", "org.mariadb.jdbc.Driver", 3306),
        H2("h2", "org.h2.Driver", -1);

        private final String key;
        private final String driverClass;
        private final int defaultPort;

        DatabaseDialect(String key, String driverClass, int defaultPort) {
            this.key = key;
            this.driverClass = driverClass;
            this.defaultPort = defaultPort;
        }

        public String driverClass() {
            return this.driverClass;
        }

        public int defaultPort() {
            return this.defaultPort;
        }

        public String readableName() {
            return this.key.toUpperCase(Locale.ROOT);
        }

        /**
         * Matching is case-insensitive but exact, so "PostgreSQL" gives POSTGRESQL while
         * "postgres" gives null.
         */
        public static DatabaseDialect from(String type) {
            if (type == null) {
                return null;
            }
            String normalised = type.toLowerCase(Locale.ROOT);
            for (DatabaseDialect dialect : values()) {
                if (dialect.key.equals(normalised)) {
                    return dialect;
                }
            }
            return null;
        }

        public static DatabaseDialect fromJdbcUrl(String url) {
            if (url == null || url.isBlank()) {
                return null;
            }
            String lower = url.toLowerCase(Locale.ROOT);
            if (lower.startsWith("jdbc:")) {
                lower = lower.substring("jdbc:".length());
            }
            for (DatabaseDialect dialect : values()) {
                if (lower.startsWith(dialect.key + ":") || lower.startsWith(dialect.key + "://")) {
                    return dialect;
                }
            }
            return null;
        }
    }
}

/*
 * Loads the mod's settings from a TOML file under the config directory, keeps them in one shared
 * instance and writes them back in a fixed, commented layout. load builds a fresh object and lets
 * read pull the top-level keys and hand each named table to a nested settings class. It calls
 * write only when reading succeeded or no file existed, and then publishes the object. Each nested
 * class keeps its own defaults and replaces a value only when the file holds one of the right
 * type, and for bounded numbers one in range. The storage part also accepts older layouts, a plain
 * string for the database entry and connection keys placed in parent tables, which write saves
 * back as the current nested tables.
 */
package com.solvenor.config;

import com.solvenor.Constants;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public final class ModConfig {
    /**
     * The path is relative, so it resolves against the process working directory.
     */
    private static final Path CONFIG_PATH = Path.of("config", "solvenor.toml");

    private static final int DEFAULT_NAME_COLOR_VALUE = 0x55FF55;
    private static final int DEFAULT_MESSAGE_COLOR_VALUE = 0xFFFFFF;

    /**
     * Starts as a defaults-only object, so get() returns usable values before load runs. The field
     * is volatile, so the swap in load is seen by other threads at once.
     */
    private static volatile ModConfig instance = new ModConfig();

    private int defaultNameColor = DEFAULT_NAME_COLOR_VALUE;
    private int defaultMessageColor = DEFAULT_MESSAGE_COLOR_VALUE;
    /**
     * Written back escaped, so quotes and control characters in the separator survive a round trip
     * through the file.
     */
    private String messageSeparator = ": ";

    /**
     * Settings objects are final and filled in place by read, so every reference handed out by the
     * getters belongs to one config object.
     */
    private final TeleportSettings teleport = new TeleportSettings();
    private final TpaSettings tpa = new TpaSettings();
    private final LanguageSettings language = new LanguageSettings();
    private final TabSettings tab = new TabSettings();
    private final ListSettings list = new ListSettings();
    private final AfkSettings afk = new AfkSettings();
    private final NearSettings near = new NearSettings();
    private final EconomySettings economy = new EconomySettings();
    private final StorageSettings storage = new StorageSettings();
    /**
     * Private, so instances come only from the static field initialiser and from load.
     */
    private ModConfig() {
    }

    /**
     * Returns whichever object the last load published. A caller that keeps the result keeps that
     * snapshot even after a later reload.
     */
    public static ModConfig get() {
        return instance;
    }

    /**
     * Everything is built on a new object and assigned only at the end, so readers never see a
     * half-filled config. When read returns false the file is left untouched, but the values
     * parsed so far still become active, with defaults elsewhere. Each load also starts with fresh
     * propertiesExplicit flags, because every settings object is new.
     */
    public static void load() {
        ModConfig config = new ModConfig();
        if (config.read()) {
            // Rewriting after a good read normalises the file: values are re-emitted in canonical
            // form, keys the writer does not know are dropped, and legacy storage layouts are
            // saved as nested tables.
            config.write();
        }
        instance = config;
        Constants.LOG.debug("Loaded configuration from {}", CONFIG_PATH.toAbsolutePath());
    }

    public int defaultNameColor() {
        return defaultNameColor;
    }

    public int defaultMessageColor() {
        return defaultMessageColor;
    }

    public String messageSeparator() {
        return messageSeparator;
    }

    public TeleportSettings teleport() {
        return teleport;
    }

    public TpaSettings tpa() {
        return tpa;
    }

    public LanguageSettings language() {
        return language;
    }

    public TabSettings tab() {
        return tab;
    }

    public ListSettings list() {
        return list;
    }

    public AfkSettings afk() {
        return afk;
    }

    public NearSettings near() {
        return near;
    }

    public StorageSettings storage() {
        return storage;
    }

    public EconomySettings economy() {
        return economy;
    }

    // False when the file could not be read or parsed, so that it is not overwritten
    private boolean read() {
        // A missing file counts as success, so load then writes out a file full of defaults.
        if (!Files.exists(CONFIG_PATH)) {
            return true;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            TomlParseResult result = Toml.parse(reader);
            // Errors are only logged. Reading continues with whatever tomlj recovered, and the
            // false result returned below keeps the broken file from being overwritten.
            if (result.hasErrors()) {
                result.errors().forEach(error -> Constants.LOG.error("Config parse error: {}", error));
            }

            // Colours are stored as strings such as "#55FF55". A missing, non-string or unparsable
            // value falls back to the built-in colour.
            this.defaultNameColor = parseColor(readString(result, "DEFAULT_NAME_COLOR", null), DEFAULT_NAME_COLOR_VALUE);
            this.defaultMessageColor = parseColor(readString(result, "DEFAULT_MESSAGE_COLOR", null), DEFAULT_MESSAGE_COLOR_VALUE);
            this.messageSeparator = readString(result, "MESSAGE_SEPARATOR", this.messageSeparator);

            // Each load method receives the named table, which is null when the section is absent.
            // Most of them return early on null and keep their defaults.
            this.teleport.load(result.getTable("teleport"));
            this.tpa.load(result.getTable("tpa"));
            this.language.load(result.getTable("language"));
            this.tab.load(result.getTable("tab"));
            this.list.load(result.getTable("list"));
            this.afk.load(result.getTable("afk"));
            this.near.load(result.getTable("near"));
            this.economy.load(result.getTable("economy"));
            this.storage.load(result.getTable("storage"));
            // Values are applied even when errors occurred; only the rewrite of the file depends
            // on this result.
            return !result.hasErrors();
        } catch (IOException exception) {
            Constants.LOG.error("Failed to read configuration file {}", CONFIG_PATH.toAbsolutePath(), exception);
            return false;
        }
    }

    /**
     * Overwrites the whole file from the current field values. The directory is created first
     * because the writer does not create parent directories, and if that fails nothing is written.
     * Write errors are logged, not thrown, so load still publishes the config.
     */
    private void write() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
        } catch (IOException exception) {
            Constants.LOG.error("Failed to create configuration directory {}", CONFIG_PATH.getParent(), exception);
            return;
        }

        try (Writer writer = Files.newBufferedWriter(
                CONFIG_PATH,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        )) {
            // Top-level keys must come before the first table header, otherwise TOML would assign
            // them to that table.
            writer.write(String.format(Locale.ROOT, "DEFAULT_NAME_COLOR = \"%s\"%n", formatColor(defaultNameColor)));
            writer.write(String.format(Locale.ROOT, "DEFAULT_MESSAGE_COLOR = \"%s\"%n", formatColor(defaultMessageColor)));
            writer.write(String.format(Locale.ROOT, "MESSAGE_SEPARATOR = \"%s\"%n%n", escapeTomlString(messageSeparator)));

            // The ranges in these comments match the bounds passed to readBoundedInt in the
            // matching load method, so both need changing together.
            writer.write("[teleport]\n");
            writer.write("	# Home teleport delay (seconds)\n");
            writer.write("	#Range: 0 ~ 60\n");
            writer.write(String.format(Locale.ROOT, "	homeTeleportDelay = %d%n", teleport.homeTeleportDelay));
            writer.write("	# Cancel teleport on movement\n");
            writer.write(String.format(Locale.ROOT, "	cancelTeleportOnMove = %s%n", teleport.cancelTeleportOnMove));
            writer.write("	# Cancel teleport on damage\n");
            writer.write(String.format(Locale.ROOT, "	cancelTeleportOnDamage = %s%n", teleport.cancelTeleportOnDamage));
            writer.write("	# Spawn teleport delay (seconds)\n");
            writer.write("	#Range: 0 ~ 60\n");
            writer.write(String.format(Locale.ROOT, "	spawnTeleportDelay = %d%n", teleport.spawnTeleportDelay));
            writer.write("	# /back teleport delay (seconds)\n");
            writer.write("	#Range: 0 ~ 60\n");
            writer.write(String.format(Locale.ROOT, "	backTeleportDelay = %d%n%n", teleport.backTeleportDelay));

            writer.write("[tpa]\n");
            writer.write("	# TPA delay (seconds)\n");
            writer.write("	#Range: 0 ~ 60\n");
            writer.write(String.format(Locale.ROOT, "	tpaTeleportDelay = %d%n", tpa.tpaTeleportDelay));
            writer.write("	# Warp teleport delay (seconds)\n");
            writer.write("	#Range: 0 ~ 60\n");
            writer.write(String.format(Locale.ROOT, "	warpTeleportDelay = %d%n%n", tpa.warpTeleportDelay));

            writer.write("[language]\n");
            writer.write("	# Language of mod messages (en_us, ru_ru)\n");
            writer.write(String.format(Locale.ROOT, "	language = \"%s\"%n%n", escapeTomlString(language.language)));

            writer.write("[tab]\n");
            writer.write("	# TAB list auto-refresh interval in seconds (0 = disabled)\n");
            writer.write("	#Range: 0 ~ 3600\n");
            writer.write(String.format(Locale.ROOT, "	tabUpdateInterval = %d%n%n", tab.tabUpdateInterval));

            writer.write("[list]\n");
            writer.write("	# Display order of groups in /list (highest to lowest)\n");
            // Each list entry goes through formatStringList, so every entry is quoted and escaped.
            writer.write(String.format(Locale.ROOT, "	groupOrder = %s%n", formatStringList(list.groupOrder)));
            writer.write("	# Display names for groups (format: group:Name)\n");
            // Display names are written back as "group:Name" strings, the same form that
            // ListSettings.load splits on the first colon.
            writer.write(String.format(Locale.ROOT, "	groupDisplayNames = %s%n%n", formatStringList(list.displayNameEntries())));

            writer.write("[afk]\n");
            writer.write("	# Minutes of inactivity before a player is considered AFK\n");
            writer.write("	#Range: 1 ~ 120\n");
            writer.write(String.format(Locale.ROOT, "	timeoutMinutes = %d%n", afk.timeoutMinutes));
            writer.write("	# Kick players after being AFK too long\n");
            writer.write(String.format(Locale.ROOT, "	kickEnabled = %s%n", afk.kickEnabled));
            writer.write("	# Minutes before an AFK player is kicked (if kickEnabled = true)\n");
            writer.write("	#Range: 1 ~ 240\n");
            writer.write(String.format(Locale.ROOT, "	kickAfterMinutes = %d%n%n", afk.kickAfterMinutes));

            writer.write("[near]\n");
            writer.write("	# Radius to search for nearby players (blocks)\n");
            writer.write("	#Range: 1 ~ 1000\n");
            writer.write(String.format(Locale.ROOT, "	radius = %d%n", near.radius));
            writer.write("\n");

            writer.write("[economy]\n");
            writer.write("	# Symbol prefixed to currency amounts in economy messages\n");
            writer.write(String.format(Locale.ROOT, "	currencySymbol = \"%s\"%n%n", escapeTomlString(economy.currencySymbol)));

            // useDatabase has to be written before the [storage.database] header, because keys
            // after a header belong to that table.
            writer.write("[storage]\n");
            writer.write("	# Persist data to an external database instead of local files\n");
            writer.write(String.format(Locale.ROOT, "	useDatabase = %s%n%n", storage.useDatabase));

            // Always written as a table, so a legacy string value in an older file is replaced by
            // this form on the next successful load.
            writer.write("[storage.database]\n");
            writer.write("	# Database dialect to use (postgresql, mysql, mariadb, h2)\n");
            writer.write(String.format(Locale.ROOT, "	type = \"%s\"%n", escapeTomlString(storage.database.type)));
            writer.write("	# Optional explicit JDBC URL (overrides other database settings)\n");
            writer.write(String.format(Locale.ROOT, "	url = \"%s\"%n", escapeTomlString(storage.database.url)));

            writer.write("[storage.database.sql]\n");
            writer.write("	# Database hostname for PostgreSQL/MySQL/MariaDB\n");
            writer.write(String.format(Locale.ROOT, "	host = \"%s\"%n", escapeTomlString(storage.database.sql().host())));
            writer.write("	# Database port for PostgreSQL/MySQL/MariaDB\n");
            // port is the only unquoted value in this section because it is a TOML integer, which
            // is what readInt expects.
            writer.write(String.format(Locale.ROOT, "	port = %d%n", storage.database.sql().port()));
            writer.write("	# Database/schema name for PostgreSQL/MySQL/MariaDB\n");
            writer.write(String.format(Locale.ROOT, "	database = \"%s\"%n", escapeTomlString(storage.database.sql().database())));
            writer.write("	# Database username for PostgreSQL/MySQL/MariaDB\n");
            writer.write(String.format(Locale.ROOT, "	username = \"%s\"%n", escapeTomlString(storage.database.sql().username())));
            writer.write("	# Database password for PostgreSQL/MySQL/MariaDB\n");
            writer.write(String.format(Locale.ROOT, "	password = \"%s\"%n", escapeTomlString(storage.database.sql().password())));
            writer.write("	# Additional JDBC properties appended to SQL connection URLs\n");
            writer.write(String.format(Locale.ROOT, "	properties = \"%s\"%n", escapeTomlString(storage.database.sql().properties())));

            writer.write("[storage.database.h2]\n");
            writer.write("	# Relative or absolute path to the H2 database file\n");
            writer.write(String.format(Locale.ROOT, "	file = \"%s\"%n", escapeTomlString(storage.database.h2().file())));
            writer.write("	# Additional properties appended to the H2 JDBC URL\n");
            writer.write(String.format(Locale.ROOT, "	properties = \"%s\"%n", escapeTomlString(storage.database.h2().properties())));
        } catch (IOException exception) {
            Constants.LOG.error("Failed to save configuration file {}", CONFIG_PATH.toAbsolutePath(), exception);
        }
    }

    /**
     * Keeps "$" unless [economy] holds a string currencySymbol; a value of any other type is
     * ignored.
     */
    public static final class EconomySettings {
        private String currencySymbol = "$";

        public String currencySymbol() {
            return currencySymbol;
        }

        private void load(TomlTable table) {
            if (table == null) {
                return;
            }

            String symbol = readString(table, "currencySymbol", currencySymbol);
            if (symbol != null) {
                currencySymbol = symbol;
            }
        }
    }

    /**
     * Reads [storage]. The database entry may be a table, a legacy string or absent, and each form
     * ends up in DatabaseSettings.
     */
    public static final class StorageSettings {
        private boolean useDatabase = false;
        private final DatabaseSettings database = new DatabaseSettings();

        public boolean useDatabase() {
            return useDatabase;
        }

        public DatabaseSettings database() {
            return database;
        }

        private void load(TomlTable table) {
            if (table == null) {
                return;
            }

            useDatabase = readBoolean(table, "useDatabase", useDatabase);
            TomlTable databaseSection = null;
            Object rawDatabase = table.get("database");
            // A pattern switch on the raw value picks how connection settings are read. The
            // explicit null case is needed because a switch on null would otherwise throw.
            switch (rawDatabase) {
                // If this lookup also finds no table, DatabaseSettings.load falls back to reading
                // connection keys from [storage] itself.
                case null -> databaseSection = table.getTable("database");
                case TomlTable nestedTable -> databaseSection = nestedTable;
                case CharSequence legacyValue -> {
                    // Older configs kept the database setting as a single string
                    database.loadLegacyString(legacyValue.toString(), table);
                    return;
                }
                // Any other type, such as a number or array, leaves all database defaults
                // untouched.
                default -> {
                    Constants.LOG.warn("Unsupported 'storage.database' value of type '{}' - expected a table or string",
                            rawDatabase.getClass().getSimpleName());
                    return;
                }
            }
            // Passing the storage table as parent gives DatabaseSettings a fallback source when
            // the section is null.
            database.load(databaseSection, table);
        }
    }

    /**
     * Holds connection settings: a dialect name, an optional full URL and two sub-objects for
     * server-based and file-based databases. The flat getters from host() onward simply forward to
     * the sql settings.
     */
    public static final class DatabaseSettings {
        private String type = "h2";
        private String url = "";
        private final SqlSettings sql = new SqlSettings();
        private final H2Settings h2 = new H2Settings();

        public String type() {
            return type;
        }

        public String url() {
            return url;
        }

        public SqlSettings sql() {
            return sql;
        }

        public H2Settings h2() {
            return h2;
        }

        public String host() {
            return sql.host;
        }

        public int port() {
            return sql.port;
        }

        public String database() {
            return sql.database;
        }

        public String username() {
            return sql.username;
        }

        public String password() {
            return sql.password;
        }

        public String properties() {
            return sql.properties;
        }

        /**
         * Reads only one source: the section when present, else the parent. Keys in the parent are
         * ignored once a section exists.
         */
        private void load(TomlTable table, TomlTable parent) {
            if (table != null) {
                read(table);
            } else if (parent != null) {
                read(parent);
            }
        }

        /**
         * Keys in this table act as fallbacks for both sub-sections. sql.read and h2.read apply
         * this table first and then their own sql or h2 table, so a host set here is overridden by
         * one in the sql table.
         */
        private void read(TomlTable table) {
            if (table == null) {
                return;
            }

            type = readString(table, "type", type);
            // The url is normalised on reading, so "h2:./db" is held as "jdbc:h2:./db".
            url = normaliseUrl(readString(table, "url", url));
            sql.read(table.getTable("sql"), table);
            h2.read(table.getTable("h2"), table);
            // A shared "properties" value only applies where no section set its own
            Object legacyProperties = table.get("properties");
            if (legacyProperties instanceof String legacyString) {
                if (!sql.hasExplicitProperties()) {
                    sql.setProperties(legacyString);
                }
                if (!h2.hasExplicitProperties()) {
                    h2.setProperties(legacyString);
                }
            }
        }

        private void loadLegacyString(String value, TomlTable parent) {
            if (value == null) {
                return;
            }

            String trimmed = value.trim();
            if (trimmed.isEmpty()) {
                return;
            }

            Constants.LOG.warn("Detected legacy string for 'storage.database'; interpreting value '{}'", trimmed);
            // The order of these checks matters. A value with "jdbc:" is kept as is, one with
            // "://" only gets the prefix, and anything else is taken as a lowercased dialect name.
            if (trimmed.startsWith("jdbc:")) {
                url = trimmed;
            } else if (trimmed.contains("://")) {
                url = "jdbc:" + trimmed;
            } else {
                type = trimmed.toLowerCase(Locale.ROOT);
            }

            // Derive the dialect from the URL when one was given
            if (!url.isBlank()) {
                String lowered = url.toLowerCase(Locale.ROOT);
                if (lowered.contains(":postgresql://")) {
                    type = "postgresql";
                } else if (lowered.contains(":mysql://")) {
                    type = "mysql";
                } else if (lowered.contains(":mariadb://")) {
                    type = "mariadb";
                } else if (lowered.startsWith("jdbc:h2:")) {
                    type = "h2";
                }
            }

            // Keys in [storage] still override what the string implied; for example, an explicit
            // type beats the dialect taken from the URL.
            if (parent != null) {
                type = readString(parent, "type", type);
                url = normaliseUrl(readString(parent, "url", url));
                // The parent's "database" key is the legacy string itself, neither a schema name nor an H2 file
                String schema = sql.database;
                // An explicit file key in [storage] is honoured; without one, the current H2 file
                // is kept.
                String file = readString(parent, "file", h2.file);
                // Through the database key, these calls would also copy the legacy string into the
                // schema name and the H2 file. The two values saved above are restored right
                // after.
                sql.applyFrom(parent);
                h2.applyFrom(parent);
                sql.database = schema;
                h2.file = file;
                // The subtables of [storage] are applied last, so their values beat those set
                // directly in [storage].
                sql.applyFrom(parent.getTable("sql"));
                h2.applyFrom(parent.getTable("h2"));
                Object legacyProperties = parent.get("properties");
                if (legacyProperties instanceof String legacyString) {
                    if (!sql.hasExplicitProperties()) {
                        sql.setProperties(legacyString);
                    }
                    if (!h2.hasExplicitProperties()) {
                        h2.setProperties(legacyString);
                    }
                }
            }
        }

        /**
         * Trims the value and adds "jdbc:" when it is missing; null or blank gives "". Example: "
         * h2:./db " becomes "jdbc:h2:./db".
         */
        private static String normaliseUrl(String value) {
            String processed = value == null ? "" : value.trim();
            if (processed.isEmpty()) {
                return "";
            }

            if (processed.startsWith("jdbc:")) {
                return processed;
            }

            return "jdbc:" + processed;
        }

        /**
         * Holds server connection fields. propertiesExplicit records whether any source set
         * properties, which decides whether a shared properties value may still apply.
         */
        public static final class SqlSettings {
            private String host = "localhost";
            private int port = 5432;
            private String database = "solvenor";
            private String username = "solvenor";
            private String password = "solvenor";
            private String properties = "";
            private boolean propertiesExplicit;

            public String host() {
                return host;
            }

            public int port() {
                return port;
            }

            public String database() {
                return database;
            }

            public String username() {
                return username;
            }

            public String password() {
                return password;
            }

            public String properties() {
                return properties;
            }

            // Values from the section table override those from the fallback table
            private void read(TomlTable table, TomlTable fallback) {
                // applyFrom ignores null, so either table may be absent.
                applyFrom(fallback);
                applyFrom(table);
            }

            private void applyFrom(TomlTable source) {
                if (source == null) {
                    return;
                }

                host = readString(source, "host", host);
                // Negative ports become 0. A value outside the int range keeps the previous port,
                // through readInt.
                port = Math.max(0, readInt(source, "port", port));
                database = readString(source, "database", database);
                username = readString(source, "username", username);
                password = readString(source, "password", password);
                // Only a string counts. A properties value of another type leaves both the text
                // and the explicit flag unchanged.
                Object propertyValue = source.get("properties");
                if (propertyValue instanceof String propertyString) {
                    setProperties(propertyString);
                }
            }

            /**
             * Marks properties as set even for null, which is stored as an empty string.
             */
            void setProperties(String value) {
                properties = value == null ? "" : value;
                propertiesExplicit = true;
            }

            public boolean hasExplicitProperties() {
                return propertiesExplicit;
            }
        }

        /**
         * Holds the database file location and the extra URL properties, with the same
         * explicit-properties flag as SqlSettings.
         */
        public static final class H2Settings {
            private String file = "database/solvenor";
            private String properties = "AUTO_SERVER=TRUE;LOCK_TIMEOUT=60000;DB_CLOSE_DELAY=-1";
            private boolean propertiesExplicit;

            public String file() {
                return file;
            }

            public String properties() {
                return properties;
            }

            // Values from the section table override those from the fallback table
            private void read(TomlTable table, TomlTable fallback) {
                applyFrom(fallback);
                applyFrom(table);
            }

            private void applyFrom(TomlTable source) {
                if (source == null) {
                    return;
                }

                // The "file" key wins over the legacy key; with neither present, the current file
                // stays.
                String configuredFile = readString(source, "file", null);
                if (configuredFile != null) {
                    file = configuredFile;
                } else {
                    // Older configs named the H2 file with the "database" key
                    String legacy = readString(source, "database", null);
                    if (legacy != null) {
                        file = legacy;
                    }
                }
                Object propertyValue = source.get("properties");
                if (propertyValue instanceof String propertyString) {
                    setProperties(propertyString);
                }
            }

            /**
             * Returns a normalised path. A blank file uses the default relative path, and a
             * relative path resolves against baseDirectory when one is given. Example: file
             * "../data/db" with base "/srv/world" gives "/srv/data/db". If the string cannot form
             * a path, the default path is used instead, under baseDirectory when given.
             */
            public Path resolveFilePath(Path baseDirectory) {
                String configured = file == null ? "" : file.trim();
                if (configured.isEmpty()) {
                    configured = "database/solvenor";
                }

                try {
                    Path path = Path.of(configured);
                    if (!path.isAbsolute() && baseDirectory != null) {
                        path = baseDirectory.resolve(path);
                    }
                    return path.normalize();
                } catch (InvalidPathException exception) {
                    if (baseDirectory != null) {
                        return baseDirectory.resolve("database").resolve("solvenor").normalize();
                    }
                    return Path.of("database", "solvenor");
                }
            }

            void setProperties(String value) {
                properties = value == null ? "" : value;
                propertiesExplicit = true;
            }

            public boolean hasExplicitProperties() {
                return propertiesExplicit;
            }
        }
    }

    /**
     * Accepts hex with an optional "#" followed by an optional "0x" or "0X", so "#0xFF" gives
     * 0xFF. "1FFFFFF" parses and is masked to 0xFFFFFF. "-5" parses as negative and falls back,
     * and "FFFFFFFF" overflows int, throws and falls back.
     */
    private static int parseColor(String value, int fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        String processed = value.trim();
        if (processed.startsWith("#")) {
            processed = processed.substring(1);
        }

        if (processed.startsWith("0x") || processed.startsWith("0X")) {
            processed = processed.substring(2);
        }

        try {
            int parsed = Integer.parseInt(processed, 16);
            if (parsed < 0) {
                return fallback;
            }
            return parsed & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns fallback for a null table and for a key holding a non-string value such as a number
     * or table, just as for a missing key.
     */
    private static String readString(TomlTable table, String key, String fallback) {
        if (table == null) {
            return fallback;
        }

        return table.isString(key) ? table.getString(key) : fallback;
    }

    /**
     * Masks to the low 24 bits and pads to six uppercase hex digits: 0xABC becomes "#000ABC".
     */
    private static String formatColor(int color) {
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    private static String escapeTomlString(String value) {
        String processed = value == null ? "" : value;
        StringBuilder escaped = new StringBuilder();
        // Control characters may not stand raw in a TOML string
        processed.replace("\\", "\\\\").replace("\"", "\\\"").chars().forEach(c -> escaped.append(
                Character.isISOControl(c) ? String.format(Locale.ROOT, "\\u%04X", c) : String.valueOf((char) c)));
        return escaped.toString();
    }

    /**
     * Builds an inline TOML array: the values a and b give ["a", "b"], and an empty list gives [].
     */
    private static String formatStringList(List<String> values) {
        return values.stream()
                .map(value -> String.format(Locale.ROOT, "\"%s\"", escapeTomlString(value)))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Holds delays in seconds and the cancel flags. Each value is replaced only by a valid entry
     * in [teleport].
     */
    public static final class TeleportSettings {
        private int homeTeleportDelay = 5;
        private boolean cancelTeleportOnMove = true;
        private boolean cancelTeleportOnDamage = true;
        private int spawnTeleportDelay = 5;
        private int backTeleportDelay = 5;

        private void load(TomlTable table) {
            if (table == null) {
                return;
            }

            // readBoundedInt rejects a value rather than clamping it: homeTeleportDelay = 90 keeps
            // the previous 5.
            this.homeTeleportDelay = readBoundedInt(table, "homeTeleportDelay", 0, 60, this.homeTeleportDelay);
            this.cancelTeleportOnMove = readBoolean(table, "cancelTeleportOnMove", this.cancelTeleportOnMove);
            this.cancelTeleportOnDamage = readBoolean(table, "cancelTeleportOnDamage", this.cancelTeleportOnDamage);
            this.spawnTeleportDelay = readBoundedInt(table, "spawnTeleportDelay", 0, 60, this.spawnTeleportDelay);
            this.backTeleportDelay = readBoundedInt(table, "backTeleportDelay", 0, 60, this.backTeleportDelay);
        }

        public int homeTeleportDelay() {
            return homeTeleportDelay;
        }

        public boolean cancelTeleportOnMove() {
            return cancelTeleportOnMove;
        }

        public boolean cancelTeleportOnDamage() {
            return cancelTeleportOnDamage;
        }

        public int spawnTeleportDelay() {
            return spawnTeleportDelay;
        }

        public int backTeleportDelay() {
            return backTeleportDelay;
        }

    }

    /**
     * Reads [tpa] with the same rules as TeleportSettings.
     */
    public static final class TpaSettings {
        private int tpaTeleportDelay = 3;
        private int warpTeleportDelay = 5;

        private void load(TomlTable table) {
            if (table == null) {
                return;
            }

            this.tpaTeleportDelay = readBoundedInt(table, "tpaTeleportDelay", 0, 60, this.tpaTeleportDelay);
            this.warpTeleportDelay = readBoundedInt(table, "warpTeleportDelay", 0, 60, this.warpTeleportDelay);
        }

        public int tpaTeleportDelay() {
            return tpaTeleportDelay;
        }

        public int warpTeleportDelay() {
            return warpTeleportDelay;
        }
    }

    public static final class LanguageSettings {
        private String language = "en_us";

        private void load(TomlTable table) {
            // No null check is needed, because readString returns the fallback for a null table.
            // The result is lowercased, so "EN_US" is stored as "en_us".
            this.language = readString(table, "language", this.language).toLowerCase(Locale.ROOT);
        }

        public String language() {
            return language;
        }
    }

    public static final class TabSettings {
        private int tabUpdateInterval = 10;

        private void load(TomlTable table) {
            if (table == null) {
                return;
            }

            // 0 is accepted, which the written file comment documents as disabled.
            this.tabUpdateInterval = readBoundedInt(table, "tabUpdateInterval", 0, 3600, this.tabUpdateInterval);
        }

        public int tabUpdateInterval() {
            return tabUpdateInterval;
        }
    }

    /**
     * Holds the group order, highest first, and the display name for each group.
     */
    public static final class ListSettings {
        /**
         * Mutable copies, because load replaces these collections wholesale and the getters wrap
         * them.
         */
        private List<String> groupOrder = new ArrayList<>(List.of("admin", "moderator", "helper", "vip", "default"));
        private LinkedHashMap<String, String> groupDisplayNames = new LinkedHashMap<>();

        private ListSettings() {
            groupDisplayNames.put("admin", "§cAdmins");
            groupDisplayNames.put("moderator", "§bModerators");
            groupDisplayNames.put("helper", "§9Helpers");
            groupDisplayNames.put("vip", "§aVIP");
            groupDisplayNames.put("default", "§7Players");
        }

        /**
         * Each part is replaced only when the file yields at least one usable entry, so an empty
         * or all-invalid array keeps the defaults.
         */
        private void load(TomlTable table) {
            if (table == null) {
                return;
            }

            TomlArray orderArray = table.getArray("groupOrder");
            if (orderArray != null) {
                List<String> parsedOrder = readStringList(orderArray);
                if (!parsedOrder.isEmpty()) {
                    groupOrder = new ArrayList<>(parsedOrder);
                }
            }

            TomlArray displayArray = table.getArray("groupDisplayNames");
            if (displayArray != null) {
                LinkedHashMap<String, String> parsedDisplays = new LinkedHashMap<>();
                for (String entry : readStringList(displayArray)) {
                    // Splits on the first colon, so "vip:A:B" maps vip to "A:B". An entry without
                    // a colon (index -1) or starting with one (index 0) is skipped.
                    int separatorIndex = entry.indexOf(':');
                    if (separatorIndex <= 0) {
                        continue;
                    }

                    String key = entry.substring(0, separatorIndex).trim();
                    String value = entry.substring(separatorIndex + 1).trim();
                    if (key.isEmpty() || value.isEmpty()) {
                        continue;
                    }

                    // A repeated group overwrites the earlier name but keeps its first position,
                    // as LinkedHashMap does for existing keys.
                    parsedDisplays.put(key, value);
                }

                if (!parsedDisplays.isEmpty()) {
                    groupDisplayNames = parsedDisplays;
                }
            }
        }

        /**
         * Read-only views backed by the live collections.
         */
        public List<String> groupOrder() {
            return Collections.unmodifiableList(groupOrder);
        }

        public Map<String, String> groupDisplayNames() {
            return Collections.unmodifiableMap(groupDisplayNames);
        }

        /**
         * The inverse of the parsing in load, used by write: each entry becomes "group:Name", in
         * insertion order.
         */
        public List<String> displayNameEntries() {
            return groupDisplayNames.entrySet().stream()
                    .map(entry -> entry.getKey() + ":" + entry.getValue())
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        /**
         * Prefers a group literally named "default"; otherwise it returns the last, lowest-ranked
         * group, so [admin, member] gives "member". The empty check runs after contains, so an
         * empty list also yields "default".
         */
        public String defaultGroup() {
            if (groupOrder.contains("default")) {
                return "default";
            }

            if (groupOrder.isEmpty()) {
                return "default";
            }

            return groupOrder.get(groupOrder.size() - 1);
        }

    }

    /**
     * Holds the AFK timings. kickAfterMinutes is read whether or not kickEnabled is set.
     */
    public static final class AfkSettings {
        private int timeoutMinutes = 5;
        private boolean kickEnabled = false;
        private int kickAfterMinutes = 30;

        private void load(TomlTable table) {
            if (table == null) {
                return;
            }

            // Both bounds start at 1, so a value of 0 keeps the previous value.
            this.timeoutMinutes = readBoundedInt(table, "timeoutMinutes", 1, 120, this.timeoutMinutes);
            this.kickEnabled = readBoolean(table, "kickEnabled", this.kickEnabled);
            this.kickAfterMinutes = readBoundedInt(table, "kickAfterMinutes", 1, 240, this.kickAfterMinutes);
        }

        public int timeoutMinutes() {
            return timeoutMinutes;
        }

        public boolean kickEnabled() {
            return kickEnabled;
        }

        public int kickAfterMinutes() {
            return kickAfterMinutes;
        }

    }

    /**
     * The radius is bounded to 1..1000, so 0 or 5000 keeps the current value.
     */
    public static final class NearSettings {
        private int radius = 100;

        private void load(TomlTable table) {
            if (table == null) {
                return;
            }

            this.radius = readBoundedInt(table, "radius", 1, 1000, this.radius);
        }

        public int radius() {
            return radius;
        }

    }

    /**
     * Returns fallback when the key is missing or not an integer, when the long does not fit in an
     * int, or when it lies outside min..max inclusive. The table must be non-null, and every
     * caller checks that first.
     */
    private static int readBoundedInt(TomlTable table, String key, int min, int max, int fallback) {
        Long value = table.isLong(key) ? table.getLong(key) : null;
        if (value == null) {
            return fallback;
        }

        int coerced;
        try {
            coerced = Math.toIntExact(value);
        } catch (ArithmeticException exception) {
            return fallback;
        }

        if (coerced < min || coerced > max) {
            return fallback;
        }

        return coerced;
    }

    /**
     * Works like readBoundedInt without the range check, and also accepts a null table.
     */
    private static int readInt(TomlTable table, String key, int fallback) {
        if (table == null) {
            return fallback;
        }

        Long value = table.isLong(key) ? table.getLong(key) : null;
        if (value == null) {
            return fallback;
        }

        try {
            return Math.toIntExact(value);
        } catch (ArithmeticException exception) {
            return fallback;
        }
    }

    /**
     * Values that are not booleans, such as the string "true", give fallback. The table must be
     * non-null, and every caller checks that first.
     */
    private static boolean readBoolean(TomlTable table, String key, boolean fallback) {
        Boolean value = table.isBoolean(key) ? table.getBoolean(key) : null;
        return value != null ? value : fallback;
    }

    /**
     * Keeps only non-blank string elements, trimmed; numbers and other types are skipped, so [" a
     * ", 3, ""] gives [a].
     */
    private static List<String> readStringList(TomlArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            Object raw = array.get(i);
            if (raw instanceof String stringValue) {
                if (!stringValue.isBlank()) {
                    values.add(stringValue.trim());
                }
            }
        }
        return values;
    }
}

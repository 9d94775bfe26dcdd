/*
 * Stores each player's mail either as a JSON file per player or as rows in the solvenor_mail
 * table, fixed by whether a database was available at construction. In file mode each mailbox is
 * read once into a cache and then written back in full after every change. In database mode every
 * call queries or changes the table directly, and the cache is not used. Mail held in an older
 * per-player user file's "mail" array is folded in the first time a mailbox is read.
 * ensureMailMigrated moves file and legacy mail into the table, skipping messages already stored
 * there.
 */
package com.solvenor.storage;

import com.solvenor.Constants;
import com.solvenor.storage.database.DatabaseContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class MailDataManager {
    private final Path directory;
    private final Gson gson;
    /**
     * Used only in file mode. Entries are created on first load and dropped when a mailbox is
     * saved empty.
     */
    private final Map<UUID, MailData> cache = new HashMap<>();
    private final Path legacyUserDataDirectory;
    private final boolean useDatabase;
    private final DatabaseContext database;

    MailDataManager(Path directory, Path legacyUserDataDirectory, Gson gson) {
        this(directory, legacyUserDataDirectory, gson, null);
    }

    MailDataManager(Path directory, Path legacyUserDataDirectory, Gson gson, DatabaseContext database) {
        this.directory = directory;
        this.legacyUserDataDirectory = legacyUserDataDirectory;
        this.gson = gson;
        this.database = database;
        this.useDatabase = database != null && database.isAvailable();
    }

    void addMail(UUID player, SolvenorDataStorage.MailMessage message) {
        // Messages without text are dropped quietly, matching the readers, which also skip entries
        // with no text.
        if (message == null || message.message() == null) {
            return;
        }
        if (useDatabase) {
            insertMailRecord(player, message);
        } else {
            // Load, append, then rewrite the whole file; the cached object is changed in place.
            MailData data = load(player);
            data.messages.add(message);
            save(player, data);
        }
    }

    List<SolvenorDataStorage.MailMessage> getMail(UUID player) {
        if (useDatabase) {
            return getMailFromDatabase(player);
        }
        // Returns a copy so callers cannot change the cached list.
        return List.copyOf(load(player).messages);
    }

    List<SolvenorDataStorage.MailMessage> clearMail(UUID player) {
        if (useDatabase) {
            return clearMailFromDatabase(player);
        }
        MailData data = load(player);
        if (data.messages.isEmpty()) {
            return List.of();
        }
        // Copies before clearing, because the returned list must outlive the cached list being
        // emptied.
        List<SolvenorDataStorage.MailMessage> removed = new ArrayList<>(data.messages);
        data.messages.clear();
        save(player, data);
        return removed;
    }

    /**
     * In database mode this moves file and legacy mail into the table. In file mode it only loads
     * the mailbox, which runs the legacy step when no mail file exists.
     */
    void ensureMailMigrated(UUID player) {
        if (useDatabase) {
            migrateFileMailToDatabase(player);
        } else {
            load(player);
        }
    }

    private MailData load(UUID player) {
        if (useDatabase) {
            return readMailFromDatabase(player);
        }
        return cache.computeIfAbsent(player, this::readMailData);
    }

    /**
     * Parses the player's mail file. When there is none, it pulls messages from the legacy user
     * file instead. Entries with no text are skipped, and a bad sender string becomes a null
     * sender. Read errors are rethrown unchecked, so computeIfAbsent caches nothing for that
     * player.
     */
    private MailData readMailData(UUID player) {
        MailData data = new MailData();
        Path file = filePath(player);
        if (!Files.exists(file)) {
            migrateLegacyMail(player, data, null);
            return data;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            StoredMailData persisted = gson.fromJson(reader, StoredMailData.class);
            if (persisted != null && persisted.mail() != null) {
                for (StoredMail entry : persisted.mail()) {
                    if (entry == null || entry.message() == null) {
                        continue;
                    }
                    UUID sender = null;
                    if (entry.sender() != null) {
                        try {
                            sender = UUID.fromString(entry.sender());
                        } catch (IllegalArgumentException exception) {
                            Constants.LOG.warn("Skipping invalid mail sender '{}' for {}", entry.sender(), player, exception);
                        }
                    }
                    data.messages.add(new SolvenorDataStorage.MailMessage(sender, entry.timestamp(), entry.message()));
                }
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to read mail data for {}", player, exception);
            throw new UncheckedIOException(exception);
        }
        return data;
    }

    /**
     * Copies legacy messages into data and, if there are any, persists them: as new rows in
     * database mode, skipping keys already in knownMessages, or as a new mail file otherwise.
     * Returns whether anything was written. The legacy "mail" entry is removed in both cases.
     */
    private boolean migrateLegacyMail(UUID player, MailData data, Set<MailMessageKey> knownMessages) {
        if (legacyUserDataDirectory == null) {
            return false;
        }
        Path legacyFile = legacyUserDataDirectory.resolve(player.toString() + ".json");
        if (!Files.exists(legacyFile)) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(legacyFile)) {
            LegacyUserData legacy = gson.fromJson(reader, LegacyUserData.class);
            if (legacy != null && legacy.mail() != null) {
                for (StoredMail entry : legacy.mail()) {
                    if (entry == null || entry.message() == null) {
                        continue;
                    }
                    UUID sender = null;
                    if (entry.sender() != null) {
                        try {
                            sender = UUID.fromString(entry.sender());
                        } catch (IllegalArgumentException exception) {
                            Constants.LOG.warn("Skipping invalid mail sender '{}' for {}", entry.sender(), player, exception);
                        }
                    }
                    data.messages.add(new SolvenorDataStorage.MailMessage(sender, entry.timestamp(), entry.message()));
                }
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to migrate mail data for {}", player, exception);
            throw new UncheckedIOException(exception);
        }
        // A legacy file with no usable messages still gets its "mail" entry stripped, so it is not
        // checked again.
        if (data.messages.isEmpty()) {
            removeLegacyMail(player);
            return false;
        }
        boolean migrated = false;
        if (useDatabase) {
            for (SolvenorDataStorage.MailMessage message : data.messages) {
                if (message == null || message.message() == null) {
                    continue;
                }
                // A null set means nothing is known yet, so every message is inserted. Otherwise
                // Set.add returning false marks a duplicate to skip.
                if (knownMessages == null || knownMessages.add(MailMessageKey.of(message))) {
                    insertMailRecord(player, message);
                    migrated = true;
                }
            }
        } else {
            save(player, data);
            migrated = true;
        }
        removeLegacyMail(player);
        return migrated;
    }

    /**
     * Writes the whole mailbox. An empty mailbox deletes its file and its cache entry, so the next
     * load rebuilds it from disk or from legacy data.
     */
    private void save(UUID player, MailData data) {
        if (useDatabase) {
            return;
        }
        Path file = filePath(player);
        try {
            if (data.isEmpty()) {
                cache.remove(player);
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(directory);
            StoredMailData persisted = new StoredMailData(toStoredMail(data.messages));
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                gson.toJson(persisted, writer);
            }
        } catch (IOException exception) {
            Constants.LOG.error("Failed to write mail data for {}", player, exception);
            throw new UncheckedIOException(exception);
        }
    }

    private Path filePath(UUID player) {
        return directory.resolve(player.toString() + ".json");
    }

    void flush() {
        // No-op - individual mailboxes are persisted immediately.
    }

    /**
     * Returns messages oldest first. On a database error it logs and returns what was read so far,
     * which may be empty.
     */
    private MailData readMailFromDatabase(UUID player) {
        MailData data = new MailData();
        if (player == null) {
            return data;
        }
        try (var connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT mail_id, sender_uuid, sent_at, message FROM solvenor_mail WHERE player_uuid=? ORDER BY sent_at ASC")) {
            statement.setString(1, player.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    data.messages.add(mapMessage(resultSet));
                }
            }
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to load mail for {}", player, exception);
        }
        return data;
    }

    private void insertMailRecord(UUID player, SolvenorDataStorage.MailMessage message) {
        try (var connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO solvenor_mail (mail_id, player_uuid, sender_uuid, sent_at, message) VALUES (?,?,?,?,?)")) {
            // Each row gets a fresh random id, so the table itself does not stop duplicates;
            // migration uses MailMessageKey for that.
            statement.setString(1, UUID.randomUUID().toString());
            statement.setString(2, player.toString());
            if (message.sender() == null) {
                statement.setNull(3, Types.VARCHAR);
            } else {
                statement.setString(3, message.sender().toString());
            }
            statement.setLong(4, message.timestamp());
            statement.setString(5, message.message());
            statement.executeUpdate();
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to store mail for {}", player, exception);
            // Failures are rethrown unchecked, so addMail and migration do not carry on as if the
            // row were stored.
            throw new IllegalStateException(exception);
        }
    }

    private List<SolvenorDataStorage.MailMessage> getMailFromDatabase(UUID player) {
        return List.copyOf(readMailFromDatabase(player).messages);
    }

    /**
     * Reads the rows first so they can be returned, then deletes all of the player's rows in one
     * statement.
     */
    private List<SolvenorDataStorage.MailMessage> clearMailFromDatabase(UUID player) {
        MailData data = readMailFromDatabase(player);
        List<SolvenorDataStorage.MailMessage> existing = List.copyOf(data.messages);
        if (existing.isEmpty()) {
            return List.of();
        }
        try (var connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM solvenor_mail WHERE player_uuid=?")) {
            statement.setString(1, player.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            Constants.LOG.error("Failed to clear mail for {}", player, exception);
            throw new IllegalStateException(exception);
        }
        return existing;
    }

    /**
     * Builds the set of keys already in the table. It then inserts only new messages from the mail
     * file, or from the legacy file when no mail file exists. Finally it deletes the mail file and
     * strips the legacy entry.
     */
    private void migrateFileMailToDatabase(UUID player) {
        if (player == null) {
            return;
        }
        Path file = filePath(player);
        MailData existing = readMailFromDatabase(player);
        Set<MailMessageKey> knownMessages = new HashSet<>();
        for (SolvenorDataStorage.MailMessage message : existing.messages) {
            if (message != null && message.message() != null) {
                knownMessages.add(MailMessageKey.of(message));
            }
        }
        if (Files.exists(file)) {
            // readMailData is called here only when the file exists, so it parses the file and
            // does not run the legacy step.
            MailData data = readMailData(player);
            if (!data.messages.isEmpty()) {
                for (SolvenorDataStorage.MailMessage message : data.messages) {
                    if (message == null || message.message() == null) {
                        continue;
                    }
                    MailMessageKey key = MailMessageKey.of(message);
                    if (knownMessages.add(key)) {
                        insertMailRecord(player, message);
                    }
                }
            }
        } else {
            migrateLegacyMail(player, new MailData(), knownMessages);
        }
        try {
            // The file is deleted even if some inserts were skipped as duplicates, since those are
            // already in the table.
            Files.deleteIfExists(file);
        } catch (IOException exception) {
            Constants.LOG.warn("Failed to delete migrated mail file for {}", player, exception);
        }
        removeLegacyMail(player);
    }

    // The old user file is UserDataManager's file too: take out only its "mail" entries, never the file.
    private void removeLegacyMail(UUID player) {
        if (legacyUserDataDirectory == null) {
            return;
        }
        Path legacyFile = legacyUserDataDirectory.resolve(player.toString() + ".json");
        try {
            JsonObject legacy = Files.exists(legacyFile) ? gson.fromJson(Files.readString(legacyFile), JsonObject.class) : null;
            // remove returns null when there is no "mail" key, so the file is rewritten only when
            // something was taken out.
            if (legacy != null && legacy.remove("mail") != null) {
                Files.writeString(legacyFile, gson.toJson(legacy));
            }
        } catch (IOException exception) {
            Constants.LOG.warn("Failed to remove legacy mail for {}", player, exception);
        }
    }

    private SolvenorDataStorage.MailMessage mapMessage(ResultSet resultSet) throws SQLException {
        String senderId = resultSet.getString("sender_uuid");
        UUID sender = null;
        if (senderId != null && !senderId.isBlank()) {
            try {
                // An unparsable sender is read as null without logging, unlike the file reader,
                // which logs a warning.
                sender = UUID.fromString(senderId);
            } catch (IllegalArgumentException ignored) {
                sender = null;
            }
        }
        long sentAt = resultSet.getLong("sent_at");
        String message = resultSet.getString("message");
        return new SolvenorDataStorage.MailMessage(sender, sentAt, message);
    }

    private List<StoredMail> toStoredMail(List<SolvenorDataStorage.MailMessage> messages) {
        if (messages.isEmpty()) {
            return List.of();
        }
        List<StoredMail> stored = new ArrayList<>();
        for (SolvenorDataStorage.MailMessage message : messages) {
            stored.add(new StoredMail(message.sender() == null ? null : message.sender().toString(), message.timestamp(), message.message()));
        }
        return stored;
    }

    private record StoredMailData(List<StoredMail> mail) {
    }

    private record LegacyUserData(List<StoredMail> mail) {
    }

    private record StoredMail(String sender, long timestamp, String message) {
    }

    /**
     * Messages are the same when sender, timestamp and text all match. For example, two notes "hi"
     * from the same sender at time 1000 count as one, but "hi" at 1000 and "hi" at 1001 are kept
     * apart.
     */
    private record MailMessageKey(UUID sender, long timestamp, String message) {
        static MailMessageKey of(SolvenorDataStorage.MailMessage message) {
            return new MailMessageKey(message.sender(), message.timestamp(), message.message());
        }
    }
}

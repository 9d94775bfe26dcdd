/*
 * Runs homes, warps, balances and /storage migrate against the file backend and an H2 database,
 * simulating a restart by building a new ExampleHost on the same world directory. Tests switch
 * backends by rewriting the shared config file and reloading it, and the AfterEach hook restores
 * defaults. The usual flow is to set a home and warp on one host, then check on a fresh host that
 * both are listed and that /home lands on the same coordinates.
 */
package com.solvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.config.ModConfig;
import com.solvenor.example.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Homes and warps kept across server starts in files and in an H2 database; /storage migrate. */
class StorageTest {
    private static final Path CONFIG = Path.of("config", "solvenor.toml");

    @TempDir
    Path dir;

    /**
     * Runs after every test so a database config never leaks into the next test or into StartTest.
     */
    @AfterEach
    void defaults() throws IOException {
        Files.deleteIfExists(CONFIG);
        ModConfig.load();
    }

    /** As a restart with this config would: the file is written, then read. */
    private void config(boolean useDatabase) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "[storage]\nuseDatabase = " + useDatabase + "\n[storage.database]\ntype = \"h2\"\n"
                + "[storage.database.h2]\nfile = \"" + dir.resolve("db/solvenor") + "\"\n");
        ModConfig.load();
    }

    /**
     * Runs one line and checks that each expected line is present anywhere in the output, then
     * returns the full output for further checks.
     */
    private static List<String> has(ExampleHost host, String line, String... expected) {
        List<String> out = host.run(line);
        for (String text : expected) {
            assertTrue(out.contains(text), () -> "missing '" + text + "' in " + out);
        }
        return out;
    }

    private ExampleHost setHomeAndWarp() {
        ExampleHost host = new ExampleHost(dir.resolve("world"));
        host.run("join Op 3", "move Op 10 70 -10", "Op: /sethome base", "Op: /setwarp market");
        return host;
    }

    private void readBackAfterRestart() {
        ExampleHost host = new ExampleHost(dir.resolve("world"));
        host.run("join Op 3");
        has(host, "Op: /homes", "[Op] Homes: base");
        has(host, "Op: /warps", "[Op] Warps: market");
        // "tick 100" advances the host so the delayed /home teleport has finished before the
        // position is read.
        host.run("Op: /home base", "tick 100");
        ServerPlayer op = host.server().getPlayerList().getPlayerByName("Op");
        // The coordinates must match exactly the position where /sethome ran in setHomeAndWarp.
        assertEquals(List.of(10.0, 70.0, -10.0), List.of(op.getX(), op.getY(), op.getZ()));
    }

    @Test
    void homesAndWarpsKeptInFiles() {
        setHomeAndWarp();
        assertTrue(Files.isDirectory(dir.resolve("world/solvenor/homes")));
        readBackAfterRestart();
    }

    @Test
    void homesAndWarpsKeptInH2Database() throws IOException {
        config(true);
        setHomeAndWarp();
        // In database mode no homes directory may be created, and H2 adds ".mv.db" to the
        // configured file name.
        assertFalse(Files.exists(dir.resolve("world/solvenor/homes")));
        assertTrue(Files.exists(dir.resolve("db/solvenor.mv.db")));
        readBackAfterRestart();
    }

    @Test
    void legacyDatabaseStringSetsOnlyTheDialect() throws IOException {
        Files.createDirectories(CONFIG.getParent());
        // The older single "database" string may set only the type; the asserted SQL database name
        // and H2 file keep their default values.
        Files.writeString(CONFIG, "[storage]\ndatabase = \"postgresql\"\n");
        ModConfig.load();
        ModConfig.DatabaseSettings database = ModConfig.get().storage().database();
        assertEquals(List.of("postgresql", "solvenor", "database/solvenor"),
                List.of(database.type(), database.sql().database(), database.h2().file()));
    }

    @Test
    void migrateNeedsTheDatabase() {
        ExampleHost host = new ExampleHost(dir.resolve("world"));
        host.run("join Op 3");
        // Both directions must refuse with the same message while useDatabase is off.
        for (String mode : List.of("export", "import")) {
            has(host, "Op: /storage migrate " + mode,
                    "[Op] The database is not available; enable useDatabase in the config first.");
        }
    }

    @Test
    void exportWritesDatabaseToFiles() throws IOException {
        config(true);
        has(setHomeAndWarp(), "Op: /storage migrate export", "[Op] Exported the database to files: 1 users, 1 homes, "
                + "1 warps, 0 mail, 0 back points, 0 deaths, 0 kits, 0 ender chests.");
        // After exporting, switching back to files must still find the home and warp on a fresh
        // host.
        config(false);
        readBackAfterRestart();
    }

    @Test
    void importReadsFilesIntoDatabase() throws IOException {
        setHomeAndWarp();
        config(true);
        ExampleHost host = new ExampleHost(dir.resolve("world"));
        host.run("join Op 3");
        // Data written in file mode is not visible in the database until it is imported.
        has(host, "Op: /homes", "[Op] You have no homes.");
        has(host, "Op: /storage migrate import", "[Op] Imported the files into the database: 1 users, 1 homes, "
                + "1 warps, 0 mail, 0 back points, 0 deaths, 0 kits, 0 ender chests.");
        readBackAfterRestart();
    }

    @Test
    void failedImportKeepsDatabaseUsers() throws IOException {
        config(true);
        new ExampleHost(dir.resolve("world")).run("join Op 3", "console: /eco set Op 50");
        Path users = Files.createDirectories(dir.resolve("world/solvenor/userdata"));
        // A user file holding only "{" cannot be parsed, which makes the import fail.
        Files.writeString(users.resolve(UUID.randomUUID() + ".json"), "{");
        ExampleHost host = new ExampleHost(dir.resolve("world"));
        host.run("join Op 3");
        has(host, "Op: /storage migrate import", "[Op] Migration failed: a database error occurred. See the server log.");
        host = new ExampleHost(dir.resolve("world"));
        host.run("join Op 3");
        // The balance of 50 set before the failed import is still there after another start, so
        // the failure left the database users as they were.
        has(host, "Op: /balance", "[Op] Your balance: $50.00");
    }
}

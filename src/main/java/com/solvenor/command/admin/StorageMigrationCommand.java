/*
 * Registers /storage migrate export and /storage migrate import under one permission. Both take
 * the server's SolvenorDataStorage and hand it to StorageMigration, which returns a report of
 * counts or throws a StorageMigrationException with a reason string. A thrown reason becomes a
 * localized failure and a result of 0. A report becomes a success message, broadcast to operators,
 * listing eight counts.
 */
package com.solvenor.command.admin;

import com.solvenor.localization.Localization;
import com.solvenor.permission.SolvenorPermission;
import com.solvenor.permission.SolvenorPermissions;
import com.solvenor.storage.SolvenorDataStorage;
import com.solvenor.storage.StorageMigration;
import com.solvenor.storage.StorageMigration.MigrationReport;
import com.solvenor.storage.StorageMigration.StorageMigrationException;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** /storage migrate export|import: copies Solvenor data between the database and the world's JSON/NBT files. */
public final class StorageMigrationCommand {

    private StorageMigrationCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("storage")
                .requires(source -> SolvenorPermissions.check(source, SolvenorPermission.COMMAND_STORAGE_MIGRATE))
                .then(Commands.literal("migrate")
                        .then(Commands.literal("export")
                                .executes(context -> migrate(context.getSource(), true)))
                        .then(Commands.literal("import")
                                .executes(context -> migrate(context.getSource(), false)))));
    }

    private static int migrate(CommandSourceStack source, boolean export) {
        MinecraftServer server = source.getServer();
        SolvenorDataStorage storage = SolvenorDataStorage.get(server);
        MigrationReport report;
        try {
            // The export flag chooses the direction: true writes exportToJson and false reads
            // importFromJson.
            report = export ? StorageMigration.exportToJson(server, storage) : StorageMigration.importFromJson(server, storage);
        } catch (StorageMigrationException exception) {
            // Only "database_unavailable" and "io_error" have their own messages. Any other
            // reason, including an unexpected one, is shown as the SQL error message.
            source.sendFailure(switch (exception.reason()) {
                case "database_unavailable" -> Localization.formatted("commands.solvenor.storage.migrate.database_unavailable");
                case "io_error" -> Localization.formatted("commands.solvenor.storage.migrate.io_error");
                default -> Localization.formatted("commands.solvenor.storage.migrate.sql_error");
            });
            return 0;
        }
        // The order here is the order of the placeholders, so both the exported and the imported
        // messages must list the same eight counts in this order.
        Object[] counts = {report.users(), report.homes(), report.warps(), report.mail(), report.backs(),
                report.deaths(), report.kits(), report.enderChests()};
        Component message = export
                ? Localization.formatted("commands.solvenor.storage.migrate.exported", counts)
                : Localization.formatted("commands.solvenor.storage.migrate.imported", counts);
        source.sendSuccess(() -> message, true);
        return 1;
    }
}

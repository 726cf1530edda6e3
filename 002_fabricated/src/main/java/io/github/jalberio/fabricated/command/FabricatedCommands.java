/*
 * Registers the /fabricated Brigadier command tree over the report held by FabricatedState. The
 * bare command sends a one-line count of mods per status. The disabled, why, disable, enable and
 * report subcommands are gated by a predicate that passes on the client dispatcher, or for sources
 * that have no player. The report is read again on every execution and every suggestion, so output
 * follows whatever the state holds at that moment. Each executor returns a count, which Brigadier
 * hands back as the command result.
 */
package io.github.jalberio.fabricated.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.report.Report;
import io.github.jalberio.fabricated.loader.FabricatedState;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * {@code /fabricated}: a summary of the Fabric mods for everyone; the subcommands, which list,
 * explain and toggle mods and write the report, only on the client or from the server console.
 * {@code disable}/{@code enable} change config/fabricated.json and take effect on the next launch.
 */
public final class FabricatedCommands {
    /**
     * Caps the lines the disabled subcommand prints; with 23 left-out mods, it sends 20 lines and
     * then "... and 3 more".
     */
    private static final int MAX_LISTED = 20;

    private FabricatedCommands() {}

    /**
     * Called once per dispatcher: FabricatedMod calls it from the server commands event with
     * clientSide false and, off dedicated servers, from the client commands event with clientSide
     * true.
     */
    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher, FabricatedState state, boolean clientSide) {
        // On the client dispatcher every source passes; on the server one, only a source whose
        // getPlayer() is null passes, so players cannot run the subcommands there.
        Predicate<CommandSourceStack> local = source -> clientSide || source.getPlayer() == null;
        dispatcher.register(Commands.literal("fabricated")
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal(summary(state)), false);
                    return 1;
                })
                .then(Commands.literal("disabled").requires(local).executes(context -> {
                    // Both DISABLED and REJECTED rows count as left out, kept in the order of the
                    // report's mod list.
                    var rejected = state.report().mods().stream()
                            .filter(row -> row.status() == Report.Status.DISABLED
                                    || row.status() == Report.Status.REJECTED)
                            .toList();
                    // The empty case still falls through to the loop, which runs over an empty
                    // sublist, and the command returns 0.
                    if (rejected.isEmpty())
                        context.getSource().sendSuccess(() -> Component.literal("No Fabric mod was left out."), false);
                    // Math.min keeps subList in bounds when fewer than MAX_LISTED rows exist.
                    for (var row : rejected.subList(0, Math.min(rejected.size(), MAX_LISTED))) {
                        // An empty version is left out entirely, giving "id: detail" rather than
                        // "id : detail".
                        var line = row.id()
                                + (row.version().isEmpty() ? "" : " " + row.version())
                                + ": " + row.detail();
                        context.getSource().sendSuccess(() -> Component.literal(line), false);
                    }
                    if (rejected.size() > MAX_LISTED)
                        context.getSource().sendSuccess(() -> Component.literal(
                                "... and " + (rejected.size() - MAX_LISTED) + " more: see logs/fabric-bridge-report.txt"), false);
                    // The result counts every left-out mod, including those not printed.
                    return rejected.size();
                }))
                .then(Commands.literal("why").requires(local)
                        .then(modArgument(state).executes(context -> {
                            // Matching is exact and case-sensitive; the report can hold several
                            // rows with one id, and each matching row gets its own line.
                            var id = StringArgumentType.getString(context, "mod");
                            var matches = state.report().mods().stream()
                                    .filter(row -> row.id().equals(id))
                                    .toList();
                            // With no match, a failure is sent and the command returns 0.
                            if (matches.isEmpty()) context.getSource()
                                    .sendFailure(Component.literal("No Fabric mod " + id + " was found."));
                            for (var row : matches) context.getSource().sendSuccess(() -> Component.literal(why(row)), false);
                            return matches.size();
                        })))
                .then(toggle("disable", true, state, local))
                .then(toggle("enable", false, state, local))
                .then(Commands.literal("report").requires(local).executes(context -> {
                    // The report file is rewritten from the current state before the confirmation
                    // is sent.
                    state.writeReport();
                    context.getSource().sendSuccess(
                            () -> Component.literal("Wrote logs/fabric-bridge-report.txt"), false);
                    return 1;
                })));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> modArgument(FabricatedState state) {
        // word() reads a single unquoted token, so the id cannot contain spaces; suggestions are
        // the report's ids with duplicates removed.
        return Commands.argument("mod", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        state.report().mods().stream().map(Report.ModRow::id).distinct(), builder));
    }

    /**
     * Builds the disable or enable subcommand: it only writes the flag into the config file under
     * the runtime's config directory, and the mods already loaded stay as they are.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> toggle(
            String name, boolean disabled, FabricatedState state, Predicate<CommandSourceStack> local) {
        return Commands.literal(name).requires(local).then(modArgument(state).executes(context -> {
            var id = StringArgumentType.getString(context, "mod");
            try {
                // An I/O or JSON error sends a failure and returns 0, so no success line follows.
                FabricatedConfig.setModDisabled(state.runtime().getConfigDir(), id, disabled);
            } catch (IOException | JsonException e) {
                context.getSource().sendFailure(
                        Component.literal("Could not change config/fabricated.json: " + e.getMessage()));
                return 0;
            }
            context.getSource().sendSuccess(() -> Component.literal("Fabric mod " + id + " will be "
                    + (disabled ? "disabled" : "enabled") + " from the next launch (config/fabricated.json)."), false);
            return 1;
        }));
    }

    /** Plain sentences about one mod's outcome. */
    private static String why(Report.ModRow row) {
        // A switch expression over the enum must cover every Report.Status constant, so adding a
        // status means adding a case here; only PROVIDED_BY_MOD draws on source().
        var outcome = switch (row.status()) {
            case LOADED -> "loaded";
            case DISABLED -> "disabled";
            case REJECTED -> "rejected";
            case PROVIDED_NATIVELY -> "provided by Fabricated";
            case PROVIDED_BY_MOD -> "provided by " + row.source();
            case SKIPPED -> "skipped";
        };
        // Example: id "foo", version "1.0", REJECTED, detail "needs bar", suggestion "install bar"
        // gives "foo 1.0: rejected. needs bar Fix: install bar".
        return row.id()
                + (row.version().isEmpty() ? "" : " " + row.version()) + ": " + outcome
                + (row.detail().isEmpty() ? "" : ". " + row.detail())
                + (row.suggestion().isEmpty() ? "" : " Fix: " + row.suggestion());
    }

    /**
     * SKIPPED rows are not counted in this line.
     */
    private static String summary(FabricatedState state) {
        var report = state.report();
        return "Fabricated: " + report.count(Report.Status.LOADED) + " Fabric mod(s) loaded, "
                + report.count(Report.Status.DISABLED) + " disabled, "
                + report.count(Report.Status.REJECTED) + " rejected, "
                + report.count(Report.Status.PROVIDED_NATIVELY)+ " Fabric API module(s) provided natively, "
                + report.count(Report.Status.PROVIDED_BY_MOD) + " by other mods. "
                + "Details: logs/fabric-bridge-report.txt";
    }
}

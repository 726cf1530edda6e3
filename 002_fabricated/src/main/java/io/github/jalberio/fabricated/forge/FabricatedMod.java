/*
 * Forge entry class, constructed with the mod loading context. The constructor registers bridges,
 * turns loader notes into loading warnings, registers the command trees and runs the pre-launch
 * entrypoints at once. It then listens for registry events, so that the main and side entrypoints
 * run a single time. initialize opens the registries, runs the entrypoints, freezes the registries
 * again and hands every failure to EntrypointOutcome. The two boolean fields carry the sequencing
 * of registry events between listener calls.
 */
package io.github.jalberio.fabricated.forge;

import io.github.jalberio.fabricated.command.FabricatedCommands;
import io.github.jalberio.fabricated.core.metadata.ModIds;
import io.github.jalberio.fabricated.core.runtime.EntrypointRunner;
import io.github.jalberio.fabricated.forge.fluid.FabricFluidType;
import io.github.jalberio.fabricated.forge.interaction.InteractionEvents;
import io.github.jalberio.fabricated.forge.keymapping.KeyMappingBridge;
import io.github.jalberio.fabricated.forge.loot.LootCompat;
import io.github.jalberio.fabricated.forge.objectbuilder.DefaultAttributeModify;
import io.github.jalberio.fabricated.forge.rendering.HudBridge;
import io.github.jalberio.fabricated.forge.resource.FabricDefaultPacks;
import io.github.jalberio.fabricated.forge.screen.ScreenDrawEvents;
import io.github.jalberio.fabricated.forge.transfer.TransferBridge;
import io.github.jalberio.fabricated.loader.FabricatedState;
import io.github.jalberio.fabricated.loader.ForgeLoaderHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModLoadingStage;
import net.minecraftforge.fml.ModLoadingWarning;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabricated's Forge mod: wires the bridges, runs the Fabric pre-launch entrypoints at
 * construction and the main and side entrypoints during registration.
 */
@Mod(FabricatedMod.MOD_ID)
public final class FabricatedMod {
    public static final String MOD_ID = "fabricated";
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /**
     * Set by the ATTRIBUTES registry event; until then every other registry event is ignored.
     */
    private boolean attributesRegistered;
    /**
     * Set before initialize is called, so later registry events return at once even if initialize
     * throws.
     */
    private boolean initialized;

    /** Warning message format that shows the warning's text as is. */
    private static final String AS_IS = "{2}";

    public FabricatedMod(FMLJavaModLoadingContext context) {
        var state = FabricatedState.get();
        // Each bridge only when no other mod provides its Fabric API module.
        if (ours(state, "fabric-loot-api-v3")) LootCompat.register();
        if (state == null) {
            LOGGER.warn("Fabricated's discovery did not run; Fabric mods are not loaded");
            return;
        }
        if (ours(state, "fabric-object-builder-api-v1")) DefaultAttributeModify.register();
        if (ours(state, "fabric-events-interaction-v0")) InteractionEvents.register();
        // The transfer bridge uses another test: it is registered when the id ModIds.toNeoForgeId
        // gives for fabric-transfer-api-v1 is a Fabric mod in the state.
        if (state.isFabricMod(ModIds.toNeoForgeId("fabric-transfer-api-v1"))) TransferBridge.register();

        var self = context.getContainer().getModInfo();
        // Texts become Forge loading warnings.
        Consumer<String> warning =
                message -> LoadingWarnings.add(new ModLoadingWarning(self, ModLoadingStage.CONSTRUCT, AS_IS, message));
        // Each id from notLoaded is posted as its own warning.
        for (String id : ForgeLoaderHooks.notLoaded()) warning.accept(id);
        ForgeLoaderHooks.warnings(warning);

        // The server-side registration passes clientSide false, so there the subcommands need a
        // source without a player.
        RegisterCommandsEvent.BUS.addListener(
                event -> FabricatedCommands.register(event.getDispatcher(), state, false));
        // Client commands and client-only bridges, off dedicated servers.
        if (!FMLLoader.getDist().isDedicatedServer()) {
            RegisterClientCommandsEvent.BUS.addListener(
                    event -> FabricatedCommands.register(event.getDispatcher(), state, true));
            ClientSupport.init(state);
            if (ours(state, "fabric-screen-api-v1")) ScreenDrawEvents.register();
            if (ours(state, "fabric-rendering-v1")) HudBridge.register();
            if (ours(state, "fabric-key-mapping-api-v1")) KeyMappingBridge.register();
            // Default packs are applied only after the Fabric entrypoints, through the API's
            // afterEntrypoints queue.
            if (ours(state, "fabric-resource-loader-v1")) state.api().afterEntrypoints(FabricDefaultPacks::apply);
        }

        // The same runner is reused by initialize for the main and side phases.
        var runner =
                new EntrypointRunner(state.runtime(), ModDirectoryClassLoader.contextHook(state.runtime()));
        // Pre-launch entrypoints run synchronously inside the constructor; their failures are kept
        // so they can be merged with the main phase's later.
        var preLaunch = runner.run(
                "preLaunch", PreLaunchEntrypoint.class, PreLaunchEntrypoint::onPreLaunch);
        report(state, preLaunch, "pre-launch");

        // The main entrypoints run once, at the first registry event after the attributes'.
        RegisterEvent.getBus(context.getModBusGroup()).addListener(event -> {
            // Example: for events A, ATTRIBUTES, B, C in that order, A is skipped, ATTRIBUTES sets
            // the flag, B triggers initialize, and C returns at this check.
            if (initialized) return;
            if (event.getRegistryKey().equals(ForgeRegistries.Keys.ATTRIBUTES)) {
                attributesRegistered = true;
                return;
            }
            if (!attributesRegistered) return;
            initialized = true;
            // The registry whose event is running; initialize leaves it as the event has it and
            // neither unfreezes nor refreezes it.
            var registry = event.getForgeRegistry();
            initialize(state, runner, registry, preLaunch, warning);
        });
    }

    /** Registry open, entrypoints, registry freeze, and the completion futures. */
    private static void initialize(
            FabricatedState state,
            EntrypointRunner runner,
            Object current,
            List<EntrypointRunner.Failure> preLaunch,
            Consumer<String> warning) {
        // Open the vanilla registries, except the one whose event is running, for the
        // entrypoints' registrations; exactly these are frozen again afterwards.
        var unfrozen = new ArrayList<ForgeRegistry<?>>();
        // Null registries and the current one are skipped and never added to unfrozen, so the
        // finally block refreezes exactly the ones opened here.
        for (var key : RegistryManager.getVanillaRegistryKeys()) {
            var registry = RegistryManager.ACTIVE.getRegistry(key);
            if (registry != null && registry != current) {
                registry.unfreeze();
                unfrozen.add(registry);
            }
        }
        // The root of the built-in registries, too.
        var root = (MappedRegistry<?>) BuiltInRegistries.REGISTRY;
        root.unfreeze();
        var init = new ArrayList<EntrypointRunner.Failure>();
        boolean server = FMLLoader.getDist().isDedicatedServer();
        // The game instance is known before the client's initializers run.
        if (!server) state.runtime().setGameInstance(ClientSupport.gameInstance());
        try {
            // The main entrypoints run before the side ones; markRan is reached only if run
            // returns, and any failures collected by record mark the main entrypoints as failed.
            record(init, runner.run("main", ModInitializer.class, ModInitializer::onInitialize));
            MainEntrypoints.markRan();
            // Only one side runs: server initializers on a dedicated server, client initializers
            // everywhere else.
            if (server) record(init, runner.run(
                    "server", DedicatedServerModInitializer.class,
                    DedicatedServerModInitializer::onInitializeServer));
            else record(init, runner.run(
                    "client", ClientModInitializer.class, ClientModInitializer::onInitializeClient));
            // Fluid types are registered while the registries are still open.
            FabricFluidType.registerAll();
        } finally {
            // The finally block refreezes even when a phase throws out of run; the exception then
            // propagates, and the reporting and completion below are skipped.
            root.freeze();
            for (ForgeRegistry<?> registry : unfrozen) registry.freeze();
        }
        report(state, init, "main");
        // Pre-launch failures come first in the combined list, so they lead the report lines and
        // warnings.
        var all = new ArrayList<EntrypointRunner.Failure>(preLaunch.size() + init.size());
        all.addAll(preLaunch);
        all.addAll(init);
        EntrypointOutcome.complete(state, all, warning);
    }

    /** Whether Fabricated provides the Fabric API module itself, not another mod; also without state. */
    private static boolean ours(FabricatedState state, String module) {
        // With state null this answers true for every module; otherwise it answers false only when
        // providedElsewhere reports another provider.
        return state == null || !state.providedElsewhere(module);
    }

    /** Collects failures; any failure marks the main entrypoints as failed. */
    private static void record(List<EntrypointRunner.Failure> sink, List<EntrypointRunner.Failure> failures) {
        sink.addAll(failures);
        if (!failures.isEmpty()) MainEntrypoints.markFailed();
    }

    /** Logs one entrypoint phase's failures and a summary. */
    private static void report(FabricatedState state, List<EntrypointRunner.Failure> failures, String phase) {
        if (!failures.isEmpty()) MainEntrypoints.markFailed();
        // Passing the error as the last logger argument makes SLF4J print its stack trace.
        for (var failure : failures) LOGGER.error("Fabric entrypoint failed: {}", failure.describe(), failure.error());
        LOGGER.info("Fabricated ran the Fabric {} entrypoints of {} mod(s) on Forge ({} failed)",
                phase, state.mods().size(), failures.size());
    }
}

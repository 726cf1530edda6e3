/*
 * Checks what the runtime a launch installs answers Fabric mods reaching it through
 * FabricLoader.getInstance(): the object share, where an object one mod puts is got by another
 * and handed to a mod waiting for it, and the mapping resolver, which hands a class name back
 * in the namespace the mods are told they run on.
 */
package io.github.jalberio.fabricated.core.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.jalberio.fabricated.core.PipelineFixture;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;
import net.fabricmc.loader.api.ObjectShare;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricLoaderRuntimeTest {

    /** Launches one Fabric mod, translated from intermediary names, and installs the launch's runtime. */
    @BeforeAll
    static void launch(@TempDir Path dir) throws Exception {
        new PipelineFixture(dir).run(PipelineFixture.mod(dir.resolve("mods/alpha.jar"), """
                {"schemaVersion": 1, "id": "alpha", "version": "1.0.0"}
                """, Map.of())).runtime().install();
    }

    @Test
    void modsShareObjectsThroughTheLoader() {
        List<Object> received = new ArrayList<>();
        FabricLoader.getInstance().getObjectShare().whenAvailable("alpha:answer", (key, value) -> received.add(value));

        ObjectShare share = FabricLoader.getInstance().getObjectShare();
        assertNull(share.put("alpha:answer", 42));
        assertEquals(42, FabricLoader.getInstance().getObjectShare().get("alpha:answer"));
        assertEquals(List.of(42), received);
        assertThrows(IllegalArgumentException.class, () -> share.put("answer", 1));
    }

    @Test
    void resolverHandsBackTheGamesClassNames() {
        MappingResolver resolver = FabricLoader.getInstance().getMappingResolver();
        assertEquals(List.of("intermediary"), List.copyOf(resolver.getNamespaces()));
        assertEquals("net.minecraft.world.Thing", resolver.mapClassName("intermediary", "net.minecraft.world.Thing"));
        assertThrows(IllegalArgumentException.class, () -> resolver.mapClassName("named", "net.minecraft.world.Thing"));
    }
}

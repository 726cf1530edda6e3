/*
 * Checks that fabricated.json is created with the defaults when absent, and that disabling a
 * mod rewrites the file so the next load sees the override while every other setting survives.
 */
package io.github.jalberio.fabricated.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricatedConfigTest {

    /**
     * The empty temporary folder holds no config file, so the first load must create it and return
     * the defaults; the second load then reads that written file back, and getting the defaults
     * again shows that what load writes reads back unchanged.
     */
    @Test
    void createsDefaultsAndKeepsSettingsWhenDisablingMod(@TempDir Path dir) throws Exception {
        Path file = dir.resolve(FabricatedConfig.FILE_NAME);
        FabricatedConfig first = FabricatedConfig.load(dir);
        assertTrue(Files.exists(file));
        assertEquals(FabricatedConfig.defaults(), first);
        assertEquals(FabricatedConfig.defaults(), FabricatedConfig.load(dir));

        Files.writeString(file, """
                {"schema": 1, "logLevel": "debug", "cache": {"maxUnusedLaunches": 9},
                 "mods": {"othermod": {"skipMixins": ["othermod.mixins.json"]}}}
                """);
        // The hand-written file has no entry for examplemod, so setModDisabled has to read the
        // existing file, add the override and write it back without dropping logLevel, the cache
        // setting or othermod's entry.
        FabricatedConfig.setModDisabled(dir, "examplemod", true);
        FabricatedConfig config = FabricatedConfig.load(dir);

        assertTrue(config.override("examplemod").disabled());
        assertFalse(config.override("othermod").disabled());
        assertEquals(Set.of("othermod.mixins.json"), config.override("othermod").skipMixins());
        assertEquals(9, config.maxUnusedLaunches());
        assertEquals(List.of(), config.warnings());
        // The raw text is checked with a space after the colon, so this assertion depends on the
        // writer's pretty-printed layout as well as on the value.
        assertTrue(Files.readString(file).contains("\"logLevel\": \"debug\""));
    }
}

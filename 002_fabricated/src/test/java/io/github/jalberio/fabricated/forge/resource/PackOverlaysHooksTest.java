/*
 * A pack's metadata read by the game, with the mod's mixins applied and Fabric's resource
 * conditions loaded: the overlay directories of the pack's fabric:overlays section whose conditions
 * hold join those of its own overlays section.
 */
package io.github.jalberio.fabricated.forge.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.jalberio.fabricated.forge.MixinGame;
import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

import org.junit.jupiter.api.Test;

class PackOverlaysHooksTest {

    @Test
    void fabricOverlaysApplyWhenTheirConditionsHold() throws Exception {
        // Read runs through MixinGame rather than directly, so the game's pack code it calls is
        // the one the mod's mixins apply to.
        MixinGame.run(Read.class);
    }

    static final class Read implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            // Fabric's resource conditions are loaded only for the life of this try block.
            try (var launch = PublishedLaunch.publish(MixinGame.logs(), Set.of(), "fabric-resource-conditions-api-v1")) {
                // Three overlays: base in the game's own section with no condition, when_true
                // under fabric:true, which holds, and when_not under fabric:not of fabric:true,
                // which does not, so only base and when_true should survive.
                byte[] mcmeta = ("{\"pack\": {}, \"overlays\": {\"entries\": [{\"directory\": \"base\"}]},"
                        + " \"fabric:overlays\": {\"entries\": ["
                        + "{\"directory\": \"when_true\", \"condition\": {\"condition\": \"fabric:true\"}},"
                        + "{\"directory\": \"when_not\", \"condition\": {\"condition\": \"fabric:not\","
                        + " \"value\": {\"condition\": \"fabric:true\"}}}]}}").getBytes(StandardCharsets.UTF_8);
                // Answers every root resource request with the same metadata bytes, whatever path
                // is asked, as a fresh stream each time so repeated reads each start at the
                // beginning.
                PackResources pack = new PackResources() {
                    @Override
                    public IoSupplier<InputStream> getRootResource(String... path) {
                        return () -> new ByteArrayInputStream(mcmeta);
                    }

                    @Override
                    public void close() {
                    }
                };
                var location = new PackLocationInfo("mod:examplemod", Component.literal("Example"), new PackSource() {},
                        Optional.empty());
                // The supplier ignores its argument and hands back the one pack; the expected
                // order puts the pack's own overlays ahead of the Fabric ones that hold.
                assertEquals(List.of("base", "when_true"), Pack.readPackMetadata(location, at -> pack).overlays());
            }
            return null;
        }
    }
}

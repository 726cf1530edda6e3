/*
 * Checks that Tiny v1 intermediary and ProGuard Mojang mappings compose into one table from
 * intermediary to Mojang names, that the table survives serialize and deserialize, and that
 * TokenRemapper renames intermediary tokens in free text through it.
 */
package io.github.jalberio.fabricated.core.remap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class MappingComposerTest {

    /**
     * The Tiny v1 columns are official then intermediary: a and b become class_1 and class_2, and
     * a's method c with the official descriptor (Lb;)La; becomes method_10.
     */
    private static final String TINY = """
            v1\tofficial\tintermediary
            CLASS\ta\tnet/minecraft/class_1
            CLASS\tb\tnet/minecraft/class_2
            METHOD\ta\t(Lb;)La;\tc\tmethod_10
            FIELD\ta\tI\td\tfield_20
            """;

    /**
     * The ProGuard side maps Mojang names onto the same official names, Thing to a, Other to b,
     * count to d and combine to c, so the composed table joins the two files through a and b.
     */
    private static final String PROGUARD = """
            # compiler: R8
            net.minecraft.world.Thing -> a:
                int count -> d
                1:5:net.minecraft.world.Thing combine(net.minecraft.world.Other):10:14 -> c
            net.minecraft.world.Other -> b:
            """;

    @Test
    void composesSerializesAndRemapsTokens() throws Exception {
        // Trace: class_1 is a in Tiny, and a is Thing in ProGuard, so
        // mapClass("net/minecraft/class_1") gives net/minecraft/world/Thing.
        MappingTable composed = MappingComposer.compose(new StringReader(TINY), new StringReader(PROGUARD));
        MappingTable restored = MappingTable.deserialize(composed.serialize());

        // Both tables must answer alike, so serialize has to keep every class and member mapping
        // that compose produced.
        for (MappingTable table : List.of(composed, restored)) {
            assertEquals("net/minecraft/world/Thing", table.mapClass("net/minecraft/class_1"));
            assertEquals("net/minecraft/class_2", table.unmapClass("net/minecraft/world/Other"));
            // Member lookups take the intermediary owner and descriptor, here Tiny's (Lb;)La;
            // rewritten with intermediary class names.
            assertEquals("combine", table.mapMember("net/minecraft/class_1", "method_10",
                    "(Lnet/minecraft/class_2;)Lnet/minecraft/class_1;"));
            assertEquals("count", table.mapMember("net/minecraft/class_1", "field_20", "I"));
        }

        TokenRemapper tokens = new TokenRemapper(restored);
        // Dotted text with a # member is renamed in both parts, so class_1 and method_10 become
        // Thing and combine.
        assertEquals("net.minecraft.world.Thing#combine", tokens.remap("net.minecraft.class_1#method_10"));
        assertEquals("(Lnet/minecraft/world/Other;I)Lnet/minecraft/world/Thing;",
                tokens.remap("(Lnet/minecraft/class_2;I)Lnet/minecraft/class_1;"));
    }
}

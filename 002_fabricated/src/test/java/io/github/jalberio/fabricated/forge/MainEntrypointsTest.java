/*
 * Takes the hold until the main entrypoints as discovery takes it when entrypoints will run: the
 * main entrypoints are pending until markRan, which lifts the loader's hold.
 */
package io.github.jalberio.fabricated.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalberio.fabricated.loader.EarlyFreeze;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MainEntrypointsTest {

    @AfterEach
    void lift() {
        EarlyFreeze.mainEntrypointsRan();
    }

    @Test
    void markRanLiftsTheEarlyHold() {
        EarlyFreeze.holdUntilMainEntrypoints();
        assertTrue(MainEntrypoints.pending());

        MainEntrypoints.markRan();
        assertFalse(MainEntrypoints.pending());
        assertFalse(EarlyFreeze.beforeMainEntrypoints());
    }
}

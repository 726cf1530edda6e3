/*
 * Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod falls back on, a bucket filling
 * and emptying.
 */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final SoundEvent BUCKET_FILL = new SoundEvent(Identifier.withDefaultNamespace("item.bucket.fill"));
    public static final SoundEvent BUCKET_EMPTY = new SoundEvent(Identifier.withDefaultNamespace("item.bucket.empty"));

    private SoundEvents() {
    }
}

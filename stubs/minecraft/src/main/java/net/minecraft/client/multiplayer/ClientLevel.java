/*
 * Stand-in for Minecraft's ClientLevel: the client side's level, which block models read from.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level implements BlockAndTintGetter {
    public ClientLevel() {
        super(true);
    }
}

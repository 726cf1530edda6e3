/*
 * Stand-in for Minecraft's ClientLevel, in Forge's shape (the model data of its blocks): the
 * client side's level, which block models read from.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.model.data.ModelDataManager;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ModelDataManager modelData = new ModelDataManager();

    public ClientLevel() {
        super(true);
    }

    @Override
    public ModelDataManager getModelDataManager() {
        return modelData;
    }
}

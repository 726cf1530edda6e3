/*
 * Stand-in for Forge's ModelData: extra data a block hands its model; the stand-in has only the
 * empty one. It lives in the Minecraft stand-in because Forge's patched BlockStateModel takes it.
 */
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}

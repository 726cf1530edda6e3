/*
 * Stand-in for Minecraft's Resource: one resource file found in a pack, with the id of the pack it
 * came from.
 */
package net.minecraft.server.packs.resources;

public class Resource {
    private final String sourcePackId;

    public Resource(String sourcePackId) {
        this.sourcePackId = sourcePackId;
    }

    public String sourcePackId() {
        return sourcePackId;
    }
}

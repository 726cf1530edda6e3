/*
 * Stand-in for Minecraft's FileToIdConverter: maps an entry id to the resource file holding it, a
 * directory prefix and a file extension around the id's path.
 */
package net.minecraft.resources;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter json(String name) {
        return new FileToIdConverter(name, ".json");
    }

    /** For example minecraft:chests/igloo in "loot_table" gives minecraft:loot_table/chests/igloo.json. */
    public Identifier idToFile(Identifier id) {
        return id.withPath(prefix + "/" + id.getPath() + extension);
    }
}

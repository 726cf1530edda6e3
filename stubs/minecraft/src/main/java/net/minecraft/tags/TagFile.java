/*
 * Stand-in for Minecraft's TagFile: a tag file's entries, whether it replaces earlier files, and
 * the entries it removes.
 */
package net.minecraft.tags;

import java.util.List;

public record TagFile(List<TagEntry> entries, boolean replace, List<TagEntry> remove) {
}

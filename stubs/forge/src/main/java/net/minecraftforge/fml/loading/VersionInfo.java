/*
 * Stand-in for FML's version info: the versions of Forge, Minecraft and MCP the host runs; the MCP
 * version may be null.
 */
package net.minecraftforge.fml.loading;

public record VersionInfo(String forgeVersion, String mcVersion, String mcpVersion) {
}

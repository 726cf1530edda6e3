/*
 * Stand-in for fmlcore's ModConfig: one config file of a mod, named by its file name relative to
 * the config directory.
 */
package net.minecraftforge.fml.config;

public class ModConfig {

    private final String fileName;

    public ModConfig(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}

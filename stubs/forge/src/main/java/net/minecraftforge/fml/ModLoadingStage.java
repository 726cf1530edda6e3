/*
 * Stand-in for fmlcore's ModLoadingStage: the stage of mod loading an error belongs to.
 */
package net.minecraftforge.fml;

public enum ModLoadingStage {
    CONSTRUCT
}

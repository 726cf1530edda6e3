/*
 * Stand-in for FML's FMLLoader: the versions, the side and the production flag of the launch, as
 * the host sets them before mod discovery.
 */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLLoader {

    private static volatile VersionInfo versionInfo;
    private static volatile Dist dist;
    private static volatile boolean production;

    private FMLLoader() {
    }

    /** For the host: what the launch runs. */
    public static void setup(VersionInfo versionInfo, Dist dist, boolean production) {
        FMLLoader.versionInfo = versionInfo;
        FMLLoader.dist = dist;
        FMLLoader.production = production;
    }

    public static VersionInfo versionInfo() {
        return versionInfo;
    }

    public static Dist getDist() {
        return dist;
    }

    /** Whether the game runs from an installed game rather than a development workspace. */
    public static boolean isProduction() {
        return production;
    }
}

/*
 * Stand-in for the Forge SPI's IModLanguageProvider: a service the host finds among the language
 * provider jars. It visits the scan data of each mod file whose modLoader names it and leaves
 * there a loader per mod id, which the host then calls to build each mod's container.
 */
package net.minecraftforge.forgespi.language;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface IModLanguageProvider {

    /** The modLoader value this provider serves. */
    String name();

    Consumer<ModFileScanData> getFileVisitor();

    <R extends ILifecycleEvent<R>> void consumeLifecycleEvent(Supplier<R> consumeEvent);

    /** Builds a mod's container. */
    interface IModLanguageLoader {

        <T> T loadMod(IModInfo info, ModFileScanData modFileScanResults, ModuleLayer gameLayer);
    }
}

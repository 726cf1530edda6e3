/*
 * Stand-in for FML's javafml language provider, the host's own, serving modLoader "javafml": its
 * file visitor leaves, for each class of the scanned file annotated with @Mod, a loader under the
 * mod id the annotation names, which builds that mod's FMLModContainer.
 */
package net.minecraftforge.fml.javafmlmod;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.ILifecycleEvent;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.IModLanguageProvider;
import net.minecraftforge.forgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

public final class FMLJavaModLanguageProvider implements IModLanguageProvider {

    private static final Type MOD = Type.getType(Mod.class);

    @Override
    public String name() {
        return "javafml";
    }

    @Override
    public Consumer<ModFileScanData> getFileVisitor() {
        return scan -> {
            Map<String, FMLModTarget> targets = new LinkedHashMap<>();
            for (ModFileScanData.AnnotationData annotation : scan.getAnnotations()) {
                if (MOD.equals(annotation.annotationType())
                        && annotation.annotationData().get("value") instanceof String modId) {
                    targets.put(modId, new FMLModTarget(annotation.clazz().getClassName()));
                }
            }
            scan.addLanguageLoader(targets);
        };
    }

    @Override
    public <R extends ILifecycleEvent<R>> void consumeLifecycleEvent(Supplier<R> consumeEvent) {
    }

    /** The loader of one @Mod class. */
    private record FMLModTarget(String className) implements IModLanguageLoader {

        @Override
        @SuppressWarnings("unchecked")
        public <T> T loadMod(IModInfo info, ModFileScanData modFileScanResults, ModuleLayer gameLayer) {
            return (T) new FMLModContainer(info, className, gameLayer);
        }
    }
}

/*
 * Stand-in for ModLauncher's ITransformationService: a service the host finds with ServiceLoader,
 * loads and initializes with its environment, asks for extra jars once the mod scan is complete,
 * and then asks for the class transformers it applies while the game layer loads classes.
 */
package cpw.mods.modlauncher.api;

import cpw.mods.jarhandling.SecureJar;

import java.util.List;
import java.util.Set;

public interface ITransformationService {

    /** The service's name. */
    String name();

    /** Called once with the launch's environment, after {@link #onLoad}. */
    void initialize(IEnvironment environment);

    /** Called first, with the names of the other services found. */
    void onLoad(IEnvironment env, Set<String> otherServices);

    /** Jars the service adds to a module layer after the mod scan; none by default. */
    default List<Resource> completeScan(IModuleLayerManager layerManager) {
        return List.of();
    }

    /** The transformers the host applies to the classes each one targets. */
    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();

    /** Jars to add to the layer {@code target}. */
    record Resource(IModuleLayerManager.Layer target, List<SecureJar> resources) {
    }
}

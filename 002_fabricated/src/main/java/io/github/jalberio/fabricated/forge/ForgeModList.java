/*
 * Resolves ModList.getModContainerById at run time as a MethodHandle, so callers work whether that
 * method is static or an instance method. The handle returned always takes a String and returns an
 * Optional.
 */
package io.github.jalberio.fabricated.forge;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import java.util.Optional;

import net.minecraftforge.fml.ModList;

/** Reflective access to Forge's mod list. */
public final class ForgeModList {
    private ForgeModList() {}

    /**
     * {@code (String) -> Optional}: {@code ModList.getModContainerById} as a handle, bound to
     * {@code ModList.get()} when it is an instance method.
     */
    public static MethodHandle containerById() throws ReflectiveOperationException {
        var lookup = MethodHandles.publicLookup();
        var by_id = ModList.class.getMethod("getModContainerById", String.class);
        var method = lookup.unreflect(by_id);
        if (!Modifier.isStatic(by_id.getModifiers())) {
            // For an instance method, collectArguments feeds the result of ModList.get() into the
            // receiver slot, turning (ModList, String) into (String).
            method = MethodHandles.collectArguments(method, 0, lookup.unreflect(ModList.class.getMethod("get")));
        }
        // asType fixes the shape to exactly (String)Optional, which callers of invokeExact must
        // match.
        return method.asType(MethodType.methodType(Optional.class, String.class));
    }
}

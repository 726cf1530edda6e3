/*
 * On every EntityAttributeModificationEvent, looks up a public static no-argument invokeModify
 * method on a Fabric implementation class by reflection and calls it. The lookup is repeated on
 * each event. If the class or method is missing, the event is ignored without error.
 */
package io.github.jalberio.fabricated.forge.objectbuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraftforge.event.entity.EntityAttributeModificationEvent;

public final class DefaultAttributeModify {

    private static final String IMPL = "net.fabricmc.fabric.impl.object.builder.FabricDefaultAttributeRegistryImpl";

    private DefaultAttributeModify() {
    }

    public static void register() {
        // The event object is not passed on; run takes no arguments.
        EntityAttributeModificationEvent.BUS.addListener(event -> run());
    }

    private static void run() {
        final Method invokeModify;
        try {
            // Passing false means the lookup does not run the class's static initializers; the
            // invoke below does that on first call.
            invokeModify = Class.forName(IMPL, false, DefaultAttributeModify.class.getClassLoader())
                .getMethod("invokeModify");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return;
        }

        try {
            // The null receiver works only because the method is static.
            invokeModify.invoke(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Fabric's default attribute modifications can't run", e);
        } catch (InvocationTargetException e) {
            // Unchecked failures from invokeModify are rethrown as they are, so callers see the
            // original type; checked ones are wrapped below.
            if (e.getCause() instanceof RuntimeException failure) {
                throw failure;
            }
            if (e.getCause() instanceof Error failure) {
                throw failure;
            }
            throw new IllegalStateException("Fabric's default attribute modifications failed", e.getCause());
        }
    }
}

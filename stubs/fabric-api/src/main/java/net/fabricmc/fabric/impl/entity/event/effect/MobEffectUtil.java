/*
 * Stand-in for the Fabric API's MobEffectUtil: the stack of effect event contexts on the current
 * thread. Code that adds or removes effects for a reason pushes a context first and pops it after;
 * the effect events read the innermost one.
 */
package net.fabricmc.fabric.impl.entity.event.effect;

import java.util.ArrayDeque;
import java.util.Deque;

public final class MobEffectUtil {

    private static final ThreadLocal<Deque<EffectEventContextImpl>> CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

    private MobEffectUtil() {
    }

    public static void pushContext(EffectEventContextImpl context) {
        CONTEXTS.get().push(context);
    }

    public static void popContext() {
        CONTEXTS.get().pop();
    }

    /** The innermost context, or null when nothing pushed one. */
    public static EffectEventContextImpl getContext() {
        return CONTEXTS.get().peek();
    }
}

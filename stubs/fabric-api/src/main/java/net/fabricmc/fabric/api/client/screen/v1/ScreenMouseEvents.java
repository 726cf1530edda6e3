/*
 * Stand-in for the Fabric API's ScreenMouseEvents: mouse input to one screen. For a click, a
 * release and a drag, the allow event lets the input through only when every listener answers true
 * (the first false consumes it, and the rest are not asked); the before event calls every listener
 * before the screen's own handling; the after event calls every listener after it, each told
 * whether the input was consumed so far (by the screen or an earlier listener), and answers
 * whether it was consumed in the end.
 */
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.client.screen.ScreenEventsImpl;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Nine events per screen, three each for a click, a release and a drag, each got from
 * ScreenEventsImpl with the screen, the listener interface as the key, and a supplier of an
 * array-backed event. The allow invokers answer true when there are no listeners and stop at the
 * first false. The after invokers OR each listener's answer into the running result and pass that
 * result on, so once it is true it stays true. For example, with consumed false and listeners
 * answering false, true, false, the third listener is told true and the event answers true. No
 * listener can turn a consumed input back into an unconsumed one.
 */
public final class ScreenMouseEvents {

    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ScreenEventsImpl.event(screen, AllowMouseClick.class, () -> EventFactory.createArrayBacked(AllowMouseClick.class,
                listeners -> (current, event) -> {
                    for (AllowMouseClick listener : listeners) {
                        if (!listener.allowMouseClick(current, event)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<BeforeMouseClick> beforeMouseClick(Screen screen) {
        return ScreenEventsImpl.event(screen, BeforeMouseClick.class, () -> EventFactory.createArrayBacked(BeforeMouseClick.class,
                listeners -> (current, event) -> {
                    for (BeforeMouseClick listener : listeners) {
                        listener.beforeMouseClick(current, event);
                    }
                }));
    }

    public static Event<AfterMouseClick> afterMouseClick(Screen screen) {
        return ScreenEventsImpl.event(screen, AfterMouseClick.class, () -> EventFactory.createArrayBacked(AfterMouseClick.class,
                listeners -> (current, event, consumed) -> {
                    boolean result = consumed;
                    for (AfterMouseClick listener : listeners) {
                        result |= listener.afterMouseClick(current, event, result);
                    }
                    return result;
                }));
    }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return ScreenEventsImpl.event(screen, AllowMouseRelease.class, () -> EventFactory.createArrayBacked(AllowMouseRelease.class,
                listeners -> (current, event) -> {
                    for (AllowMouseRelease listener : listeners) {
                        if (!listener.allowMouseRelease(current, event)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<BeforeMouseRelease> beforeMouseRelease(Screen screen) {
        return ScreenEventsImpl.event(screen, BeforeMouseRelease.class, () -> EventFactory.createArrayBacked(BeforeMouseRelease.class,
                listeners -> (current, event) -> {
                    for (BeforeMouseRelease listener : listeners) {
                        listener.beforeMouseRelease(current, event);
                    }
                }));
    }

    public static Event<AfterMouseRelease> afterMouseRelease(Screen screen) {
        return ScreenEventsImpl.event(screen, AfterMouseRelease.class, () -> EventFactory.createArrayBacked(AfterMouseRelease.class,
                listeners -> (current, event, consumed) -> {
                    boolean result = consumed;
                    for (AfterMouseRelease listener : listeners) {
                        result |= listener.afterMouseRelease(current, event, result);
                    }
                    return result;
                }));
    }

    public static Event<AllowMouseDrag> allowMouseDrag(Screen screen) {
        return ScreenEventsImpl.event(screen, AllowMouseDrag.class, () -> EventFactory.createArrayBacked(AllowMouseDrag.class,
                listeners -> (current, event, dragX, dragY) -> {
                    for (AllowMouseDrag listener : listeners) {
                        if (!listener.allowMouseDrag(current, event, dragX, dragY)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<BeforeMouseDrag> beforeMouseDrag(Screen screen) {
        return ScreenEventsImpl.event(screen, BeforeMouseDrag.class, () -> EventFactory.createArrayBacked(BeforeMouseDrag.class,
                listeners -> (current, event, dragX, dragY) -> {
                    for (BeforeMouseDrag listener : listeners) {
                        listener.beforeMouseDrag(current, event, dragX, dragY);
                    }
                }));
    }

    public static Event<AfterMouseDrag> afterMouseDrag(Screen screen) {
        return ScreenEventsImpl.event(screen, AfterMouseDrag.class, () -> EventFactory.createArrayBacked(AfterMouseDrag.class,
                listeners -> (current, event, dragX, dragY, consumed) -> {
                    boolean result = consumed;
                    for (AfterMouseDrag listener : listeners) {
                        result |= listener.afterMouseDrag(current, event, dragX, dragY, result);
                    }
                    return result;
                }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {

        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface BeforeMouseClick {

        void beforeMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AfterMouseClick {

        boolean afterMouseClick(Screen screen, MouseButtonEvent event, boolean consumed);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {

        boolean allowMouseRelease(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface BeforeMouseRelease {

        void beforeMouseRelease(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AfterMouseRelease {

        boolean afterMouseRelease(Screen screen, MouseButtonEvent event, boolean consumed);
    }

    @FunctionalInterface
    public interface AllowMouseDrag {

        boolean allowMouseDrag(Screen screen, MouseButtonEvent event, double dragX, double dragY);
    }

    @FunctionalInterface
    public interface BeforeMouseDrag {

        void beforeMouseDrag(Screen screen, MouseButtonEvent event, double dragX, double dragY);
    }

    @FunctionalInterface
    public interface AfterMouseDrag {

        boolean afterMouseDrag(Screen screen, MouseButtonEvent event, double dragX, double dragY, boolean consumed);
    }
}

// Stand-in for Fabric API's Event: a listener list with an invoker built over it.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Listeners in registration order. invoker() calls them all; it is rebuilt by the factory on
 * every registration, so it is never null (with no listeners it does nothing).
 */
public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        update();
    }

    public T invoker() {
        return invoker;
    }

    /**
     * Listeners run only in registration order; Fabric's Event can also order them by phase.
     */
    public synchronized void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        update();
    }

    /** The host's part (not Fabric API): the listeners in registration order. */
    public synchronized List<T> listeners() {
        return List.copyOf(listeners);
    }

    @SuppressWarnings("unchecked")
    private void update() {
        T[] array = (T[]) Array.newInstance(type, listeners.size());
        invoker = invokerFactory.apply(listeners.toArray(array));
    }
}

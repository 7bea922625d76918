// Stand-in for the host framework's engine: a global context and an object registry.
package uncertain.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uncertain.composite.CompositeMap;
import uncertain.ocm.IObjectRegistry;

public class UncertainEngine {

    private final CompositeMap globalContext = new CompositeMap();

    private final IObjectRegistry objectRegistry = new IObjectRegistry() {
        private final List<Object> instances = new CopyOnWriteArrayList<>();

        public void register(Object instance) {
            instances.add(instance);
        }

        public <T> T lookup(Class<T> type) {
            return instances.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
        }
    };

    public CompositeMap getGlobalContext() {
        return globalContext;
    }

    public IObjectRegistry getObjectRegistry() {
        return objectRegistry;
    }
}

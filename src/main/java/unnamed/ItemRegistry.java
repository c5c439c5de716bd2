package unnamed;

import java.util.Hashtable;

public final class ItemRegistry {

    private static Hashtable registry = new Hashtable();

    private ItemRegistry() {
    }

    public static void register(BaseHost source) {
        if (StringUtils.isEmpty(source.getKey())) {
            return;
        }
        if (registry.contains(source) || registry.containsKey(source.getKey())) {
            return;
        }
        registry.put(source.getKey(), source);
    }

    public static Object find(String name) {
        return registry.get(name);
    }

    public static void unregister(BaseHost source) {
        if (source == null) {
            return;
        }
        if (StringUtils.isEmpty(source.getKey())) {
            return;
        }
        registry.remove(source.getKey());
    }
}

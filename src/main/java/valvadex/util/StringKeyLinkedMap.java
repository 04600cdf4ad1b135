package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String keys in the order they were added; with setMax(n), only the n most recent are kept.
 */
public abstract class StringKeyLinkedMap<V> {
    private int max;
    private final Map<String, V> table = new LinkedHashMap<String, V>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
            return max > 0 && size() > max;
        }
    };

    public StringKeyLinkedMap<V> setMax(int max) {
        this.max = max;
        return this;
    }

    // Synchronized: one map may serve requests on several threads at once.
    public synchronized V intern(String key) {
        V value = table.get(key);
        if (value == null) {
            value = create(key);
            table.put(key, value);
        }
        return value;
    }

    protected abstract V create(String key);
}

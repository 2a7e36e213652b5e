// Stand-in for the game's IdMapper: hands out a running integer id per registered value.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void add(T value) {
        if (ids.putIfAbsent(value, byId.size()) == null) byId.add(value);
    }

    public synchronized int getId(T value) { return ids.getOrDefault(value, -1); }

    public synchronized T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    public synchronized int size() { return byId.size(); }
}

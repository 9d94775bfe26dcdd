/*
 * Keeps named warp locations in a map whose keys are lowercased, so every lookup, overwrite and
 * removal ignores case. Names come back sorted, and the whole map comes back as an immutable copy.
 */
package com.solvenor.data;

import com.solvenor.storage.SolvenorDataStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Container for named warp locations.
 */
public final class WarpData {
    private final Map<String, SolvenorDataStorage.LocationSnapshot> warps = new HashMap<>();

    public WarpData() {
    }

    /**
     * Null names and null snapshots are skipped. If two source names differ only in case, for
     * example "Mine" and "MINE", both become "mine", and the source map's iteration order decides
     * which entry is kept.
     */
    public WarpData(Map<String, SolvenorDataStorage.LocationSnapshot> initial) {
        if (initial == null) {
            return;
        }
        initial.forEach((name, snapshot) -> {
            if (name == null || snapshot == null) {
                return;
            }
            this.warps.put(normalise(name), snapshot);
        });
    }

    public void set(String name, SolvenorDataStorage.LocationSnapshot snapshot) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(snapshot, "location");
        warps.put(normalise(name), snapshot);
    }

    public Optional<SolvenorDataStorage.LocationSnapshot> get(String name) {
        Objects.requireNonNull(name, "name");
        return Optional.ofNullable(warps.get(normalise(name)));
    }

    public boolean remove(String name) {
        Objects.requireNonNull(name, "name");
        return warps.remove(normalise(name)) != null;
    }

    /**
     * The returned names are the stored lowercase keys, not the spelling callers used. A fresh
     * mutable list is returned when warps exist, and an immutable empty list otherwise.
     */
    public Collection<String> names() {
        if (warps.isEmpty()) {
            return List.of();
        }
        List<String> sorted = new ArrayList<>(warps.keySet());
        sorted.sort(String::compareToIgnoreCase);
        return sorted;
    }

    /**
     * Map.copyOf takes a snapshot, so later set or remove calls do not show up in a map returned
     * earlier.
     */
    public Map<String, SolvenorDataStorage.LocationSnapshot> asMap() {
        return Map.copyOf(warps);
    }

    public boolean isEmpty() {
        return warps.isEmpty();
    }

    /**
     * Locale.ROOT makes "Spawn" and "SPAWN" both become "spawn" whatever the server's default
     * locale is.
     */
    private static String normalise(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}

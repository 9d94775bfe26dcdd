/*
 * Stores named home locations, treating names without regard to case: every entry point
 * lower-cases the name with Locale.ROOT before using the map. Because keys are stored lower-cased,
 * names() lists them in that form, and asMap returns a detached copy.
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

public final class HomeData {
    private final Map<String, SolvenorDataStorage.LocationSnapshot> homes = new HashMap<>();

    public HomeData() {
    }

    /**
     * Null maps and entries with a null name or location are skipped. Names that differ only in
     * case collapse to one key, and whichever the source map yields last is kept.
     */
    public HomeData(final Map<String, SolvenorDataStorage.LocationSnapshot> initialHomes) {
        if (initialHomes == null) {
            return;
        }
        initialHomes.forEach((name, snapshot) -> {
            if (name == null || snapshot == null) {
                return;
            }
            homes.put(normalise(name), snapshot);
        });
    }

    /**
     * Setting an existing name in any letter case overwrites the stored location; set("Base", a)
     * then set("BASE", b) leaves only b.
     */
    public void set(final String name, final SolvenorDataStorage.LocationSnapshot location) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(location, "location");
        homes.put(normalise(name), location);
    }

    public Optional<SolvenorDataStorage.LocationSnapshot> get(final String name) {
        Objects.requireNonNull(name, "name");
        return Optional.ofNullable(homes.get(normalise(name)));
    }

    public boolean remove(final String name) {
        Objects.requireNonNull(name, "name");
        // Returns true only when a stored entry was actually removed.
        return homes.remove(normalise(name)) != null;
    }

    /**
     * An empty store gives an immutable empty list; otherwise the result is a new mutable list
     * sorted without regard to case.
     */
    public Collection<String> names() {
        if (homes.isEmpty()) {
            return List.of();
        }
        final List<String> names = new ArrayList<>(homes.keySet());
        names.sort(String::compareToIgnoreCase);
        return names;
    }

    /**
     * Map.copyOf gives an immutable snapshot, so later set or remove calls do not show up in it.
     */
    public Map<String, SolvenorDataStorage.LocationSnapshot> asMap() {
        return Map.copyOf(homes);
    }

    public boolean isEmpty() {
        return homes.isEmpty();
    }

    /**
     * Locale.ROOT keeps the mapping independent of the server's default locale, so "HOME" always
     * normalises to "home".
     */
    private static String normalise(final String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}

/*
 * Holds one optional spawn location that can be read, replaced or cleared; an unset spawn reads as
 * an empty Optional.
 */
package com.solvenor.data;

import com.solvenor.storage.SolvenorDataStorage;

import java.util.Objects;
import java.util.Optional;

/**
 * Storage container for the global spawn location.
 */
public final class SpawnData {
    private SolvenorDataStorage.LocationSnapshot location;

    public Optional<SolvenorDataStorage.LocationSnapshot> getLocation() {
        return Optional.ofNullable(this.location);
    }

    public void setLocation(SolvenorDataStorage.LocationSnapshot snapshot) {
        // Null is rejected here, so clear is the only way to unset the spawn and return isEmpty to
        // true.
        this.location = Objects.requireNonNull(snapshot, "location");
    }

    public boolean isEmpty() {
        return this.location == null;
    }

    public void clear() {
        this.location = null;
    }
}

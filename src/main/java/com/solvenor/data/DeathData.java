/*
 * Mutable holder for a player's most recent death: location, time and optional cause. All three
 * are empty until record fills them, and clear resets them together.
 */
package com.solvenor.data;

import com.solvenor.storage.SolvenorDataStorage;

import java.util.Objects;
import java.util.Optional;

public final class DeathData {
    private SolvenorDataStorage.LocationSnapshot location;
    private Long deathTime;
    private String cause;

    public Optional<SolvenorDataStorage.LocationSnapshot> location() {
        return Optional.ofNullable(this.location);
    }

    public Optional<Long> deathTime() {
        return Optional.ofNullable(this.deathTime);
    }

    public Optional<String> cause() {
        return Optional.ofNullable(this.cause);
    }

    public void record(final SolvenorDataStorage.LocationSnapshot snapshot, final long timestamp, final String cause) {
        // The snapshot null check runs before any field is assigned, so a failed call leaves the
        // previous death intact.
        this.location = Objects.requireNonNull(snapshot, "snapshot");
        this.deathTime = timestamp;
        // A blank cause is stored as null, so cause() returns empty for "" as well as for " ".
        this.cause = (cause == null || cause.isBlank()) ? null : cause;
    }

    public void clear() {
        this.location = null;
        this.deathTime = null;
        this.cause = null;
    }
}

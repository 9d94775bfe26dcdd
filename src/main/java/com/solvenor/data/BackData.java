/*
 * Holds one remembered location together with the time it was recorded; both stay empty until
 * update sets them, update overwrites both together, and clear empties both together.
 */
package com.solvenor.data;

import com.solvenor.storage.SolvenorDataStorage;

import java.util.Optional;

public final class BackData {
    private SolvenorDataStorage.LocationSnapshot location;
    private Long recordedAt;

    public Optional<SolvenorDataStorage.LocationSnapshot> location() {
        return Optional.ofNullable(this.location);
    }

    public Optional<Long> recordedAt() {
        return Optional.ofNullable(this.recordedAt);
    }

    public void update(final SolvenorDataStorage.LocationSnapshot snapshot, final long timestamp) {
        this.location = snapshot;
        this.recordedAt = timestamp;
    }

    /**
     * Returns false when no location was stored, so callers can tell an actual clear from a no-op;
     * recordedAt is never cleared on its own.
     */
    public boolean clear() {
        if (this.location == null) {
            return false;
        }
        this.location = null;
        this.recordedAt = null;
        return true;
    }
}

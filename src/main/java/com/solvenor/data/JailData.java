/*
 * Holds an optional jail region, empty until set or loaded; clearRegion reports whether anything
 * was removed.
 */
package com.solvenor.data;

import com.solvenor.storage.SolvenorDataStorage;

import java.util.Optional;

public final class JailData {
    private SolvenorDataStorage.JailRegion region;

    public Optional<SolvenorDataStorage.JailRegion> getRegion() {
        return Optional.ofNullable(region);
    }

    public void setRegion(final SolvenorDataStorage.JailRegion region) {
        this.region = region;
    }

    /**
     * Returns false when no region was stored, so callers can tell a real clear from a no-op.
     */
    public boolean clearRegion() {
        if (region == null) {
            return false;
        }
        region = null;
        return true;
    }

    public void loadRegion(final SolvenorDataStorage.JailRegion region) {
        this.region = region;
    }
}

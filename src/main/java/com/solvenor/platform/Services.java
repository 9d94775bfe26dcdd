/*
 * Finds a platform implementation with ServiceLoader when the class initializes and keeps it in
 * PLATFORM for the rest of the run.
 */
package com.solvenor.platform;

import com.solvenor.Constants;
import com.solvenor.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

/** Loads the loader specific service implementations named in META-INF/services. */
public final class Services {
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    private Services() {
    }

    public static <T> T load(Class<T> type) {
        // The first provider that ServiceLoader finds through this class's loader wins. Finding
        // none throws IllegalStateException, which during PLATFORM's initialization makes the
        // class fail to initialize.
        T service = ServiceLoader.load(type, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation found for " + type.getName()));
        Constants.LOG.debug("Loaded {} for service {}", service, type);
        return service;
    }
}

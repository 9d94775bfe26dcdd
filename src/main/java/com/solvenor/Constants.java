/*
 * Holds the mod's shared identifiers, a logger named after the mod, and the prefix for command
 * permission nodes.
 */
package com.solvenor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Constants {
    public static final String MOD_ID = "solvenor";
    public static final String MOD_NAME = "Solvenor";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    public static final String PERMISSION_ROOT = "solvenor.command.";

    private Constants() {
    }
}

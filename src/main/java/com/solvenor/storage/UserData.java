/*
 * A mutable per-player record in which null boxed fields mean the value was never recorded.
 * isEmpty reports whether every field is unset or at its neutral value, and hasWhoisInfo whether
 * any login or status detail has been captured.
 */
package com.solvenor.storage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class UserData {
    SolvenorDataStorage.JailRecord jailRecord;
    Long muteExpiry;
    final Map<String, Long> kitUsage = new HashMap<>();
    boolean godMode;
    boolean frozen;
    String nickname;
    String lastKnownName;
    Double lastHealth;
    Integer foodLevel;
    Float saturation;
    Boolean operator;
    Boolean canFly;
    Integer gameMode;
    String lastIp;
    Long lastLogin;
    Long lastSeen;
    Long playTime;
    String muteReason;
    double balance;

    /**
     * A blank mute reason, a play time of zero or less, and a balance within 1e-6 of zero all
     * count as empty.
     */
    boolean isEmpty() {
        return jailRecord == null
                && muteExpiry == null
                && (muteReason == null || muteReason.isBlank())
                && kitUsage.isEmpty()
                && !godMode
                && !frozen
                && nickname == null
                && lastKnownName == null
                && lastHealth == null
                && foodLevel == null
                && saturation == null
                && operator == null
                && canFly == null
                && gameMode == null
                && lastIp == null
                && lastLogin == null
                && lastSeen == null
                && (playTime == null || playTime <= 0L)
                && isZero(balance);
    }

    /**
     * Looks only at seen-player details. Moderation flags, kit usage, nickname and balance do not
     * count.
     */
    boolean hasWhoisInfo() {
        return lastKnownName != null
                || lastHealth != null
                || foodLevel != null
                || saturation != null
                || operator != null
                || canFly != null
                || gameMode != null
                || lastIp != null
                || lastLogin != null
                || lastSeen != null
                || (playTime != null && playTime > 0L);
    }

    /**
     * The argument must already be lower-cased with Locale.ROOT; only the stored name is
     * lower-cased here, so "Steve" matches "steve" but not "Steve".
     */
    boolean matchesName(String normalized) {
        if (normalized == null || lastKnownName == null) {
            return false;
        }
        return lastKnownName.toLowerCase(Locale.ROOT).equals(normalized);
    }

    /**
     * Treats tiny rounding leftovers as zero: 0.0000005 counts, 0.00001 does not.
     */
    static boolean isZero(double value) {
        return Math.abs(value) < 1.0e-6;
    }
}

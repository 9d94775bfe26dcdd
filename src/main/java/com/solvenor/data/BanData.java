/*
 * Immutable ban record aimed at a player UUID, an IP address, or both. A null unban date marks a
 * permanent ban, and the is* checks read straight from which fields are null.
 */
package com.solvenor.data;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class BanData {
    private final UUID playerUuid;
    private final String ipAddress;
    private final String nickname;
    private final String bannedBy;
    private final String reason;
    private final Instant banDate;
    private final Instant unbanDate; // null for permanent bans

    public BanData(final UUID playerUuid, final String ipAddress, final String nickname,
                   final String bannedBy, final String reason, final Instant banDate,
                   final Instant unbanDate) {
        // At least one target is required, and a blank IP counts as missing: (null, "  ") throws,
        // while (uuid, null) is accepted.
        if (playerUuid == null && (ipAddress == null || ipAddress.isBlank())) {
            throw new IllegalArgumentException("Either playerUuid or ipAddress must be provided");
        }
        this.playerUuid = playerUuid;
        // A blank IP is stored as null, so getIpAddress and isIpBan agree: with ipAddress " ",
        // getIpAddress is empty and isIpBan is false.
        this.ipAddress = (ipAddress == null || ipAddress.isBlank()) ? null : ipAddress;
        this.nickname = nickname;
        this.bannedBy = bannedBy;
        this.reason = reason;
        // banDate is mandatory; the throw happens after the target check, so a call with neither
        // target fails on the target check first.
        this.banDate = Objects.requireNonNull(banDate, "banDate");
        this.unbanDate = unbanDate; // null for permanent bans
    }

    public Optional<UUID> getPlayerUuid() {
        return Optional.ofNullable(this.playerUuid);
    }

    public Optional<String> getIpAddress() {
        return Optional.ofNullable(this.ipAddress);
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getBannedBy() {
        return this.bannedBy;
    }

    public String getReason() {
        return this.reason;
    }

    public Instant getBanDate() {
        return this.banDate;
    }

    public Optional<Instant> getUnbanDate() {
        return Optional.ofNullable(this.unbanDate);
    }

    public boolean isPermanent() {
        return this.unbanDate == null;
    }

    /**
     * isPlayerBan and isIpBan are independent, and both are true when a record carries a UUID and
     * an IP.
     */
    public boolean isPlayerBan() {
        return this.playerUuid != null;
    }

    public boolean isIpBan() {
        return this.ipAddress != null;
    }
}

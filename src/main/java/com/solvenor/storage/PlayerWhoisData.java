package com.solvenor.storage;

import java.util.UUID;

public record PlayerWhoisData(UUID playerId,
                              String lastKnownName,
                              Double health,
                              Integer foodLevel,
                              Float saturation,
                              Integer gameModeId,
                              Boolean operator,
                              Boolean canFly,
                              String lastIp,
                              Long lastLogin,
                              Long lastSeen,
                              long totalPlayTime) {
}

package com.solvenor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvenor.example.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat lines through the Forge chat event: formatted once, and held back for muted players. */
class ChatTest {
    @Test
    void chatLineShowsOnceFormatted(@TempDir Path world) {
        ExampleHost host = new ExampleHost(world);
        host.run("join Ann", "join Ben");
        assertEquals(List.of("[Ann] Ann: hello all", "[Ben] Ann: hello all"), host.run("Ann: hello all"));
    }

    @Test
    void mutedPlayersLineReachesNobody(@TempDir Path world) {
        ExampleHost host = new ExampleHost(world);
        host.run("join Cid", "join Dee", "console: /mute Cid");
        assertEquals(List.of("[Cid] You are muted and cannot chat."), host.run("Cid: still here"));
    }
}

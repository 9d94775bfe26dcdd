/*
 * Drives the example host with scripted lines and checks the chat lines it returns for private
 * messages, mail, help-op requests and staff replies. Each test gets a new ExampleHost on a fresh
 * JUnit temporary directory, so joins, mutes and mailboxes never carry over between tests. A line
 * passed to run is either a host action such as "join Ann" or "quit Cal", or a sender, a colon and
 * a command. Each returned line starts with its receiver in brackets, and "[server]" stands for
 * the console.
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /msg, /mail, /helpop and /helpopreply through the example host. */
class MessagingTest {
    /**
     * Replaced before every test by start, and used only through run.
     */
    private ExampleHost host;

    @BeforeEach
    void start(@TempDir Path world) {
        host = new ExampleHost(world);
    }

    /**
     * Returns only the lines produced by this call: msgReachesTargetAndEchoesToSender expects
     * exactly two lines even though the earlier joins also ran on this host.
     */
    private List<String> run(String... lines) {
        return host.run(lines);
    }

    /**
     * Needs an exact whole-line match rather than a substring, and the failure message lists every
     * captured line.
     */
    private static void has(List<String> out, String line) {
        assertTrue(out.contains(line), () -> "missing <" + line + "> in " + out);
    }

    @Test
    void msgReachesTargetAndEchoesToSender() {
        run("join Ann", "join Ben");
        // The target's line comes before the sender's echo, and each side sees "me" in its own
        // place in the arrow.
        assertEquals(List.of("[Ben] [Ann -> me] hello there", "[Ann] [me -> Ben] hello there"),
                run("Ann: /msg Ben hello there"));
    }

    @Test
    void msgRefusesMutedSenderAndUnknownTarget() {
        run("join Ann", "join Ben", "console: /mute Ann");
        // Ben's /tell to a name that never joined must give the same not-found reply that the /msg
        // tests expect.
        List<String> out = run("Ann: /msg Ben hi", "Ben: /tell Nobody hi");
        has(out, "[Ann] You are muted and cannot send messages.");
        // Ann's refused message must not reach Ben in any form.
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[Ben] [Ann")), out::toString);
        has(out, "[Ben] No player was found");
    }

    @Test
    void mailToOnlinePlayerIsNoticedReadAndCleared() {
        // Ben is online, so the new-mail notice reaches him in the same batch as Ann's
        // confirmation.
        List<String> out = run("join Ann", "join Ben", "Ann: /mail send Ben see you at spawn");
        has(out, "[Ann] Mail sent to Ben.");
        has(out, "[Ben] You have new mail from Ann. Read it with /mail read.");
        out = run("Ben: /mail read");
        has(out, "[Ben] Your mail (1):");
        // Index 1 is the first entry after the "Your mail (1):" header; only the end of the entry
        // is fixed, and the text before the closing bracket is not asserted.
        assertTrue(out.get(1).endsWith("] Ann: see you at spawn"), out::toString);
        // Clear reports how many it removed, and a read afterwards finds the mailbox empty.
        assertEquals(List.of("[Ben] Cleared 1 messages.", "[Ben] You have no mail."),
                run("Ben: /mail clear", "Ben: /mail read"));
    }

    @Test
    void mailToOfflinePlayerWaitsForTheJoin() {
        // Cal joins and leaves first, so the name is known while Cal is offline;
        // mailToUnknownPlayerFails shows that a name never seen is refused.
        run("join Cal", "quit Cal", "join Ann");
        // Console mail is confirmed to "[server]" but stored under the sender name "Server".
        List<String> out = run("Ann: /mail send Cal later", "console: /mail send Cal from the server");
        has(out, "[Ann] Mail sent to Cal.");
        has(out, "[server] Mail sent to Cal.");
        // Both pieces of mail wait until Cal rejoins and reads, giving a count of 2.
        out = run("join Cal", "Cal: /mail read");
        has(out, "[Cal] Your mail (2):");
        assertTrue(out.stream().anyMatch(line -> line.endsWith("] Ann: later")), out::toString);
        assertTrue(out.stream().anyMatch(line -> line.endsWith("] Server: from the server")), out::toString);
    }

    @Test
    void mailToUnknownPlayerFails() {
        has(run("join Ann", "Ann: /mail send Nobody hi"), "[Ann] Unknown player: Nobody.");
    }

    @Test
    void mutedPlayerMaySendMail() {
        // Muting blocks /msg, but mail still goes through and Ben is still notified.
        List<String> out = run("join Ann", "join Ben", "console: /mute Ann", "Ann: /mail send Ben hi");
        has(out, "[Ann] Mail sent to Ben.");
        has(out, "[Ben] You have new mail from Ann. Read it with /mail read.");
    }

    @Test
    void helpopGoesToStaffAndConsoleOnly() {
        // Sam joins at level 3 and counts as staff; Ben joins at the default level and must get
        // nothing.
        List<String> out = run("join Sam 3", "join Ann", "join Ben", "Ann: /helpop I am stuck");
        has(out, "[Sam] [HelpOp] Ann: I am stuck");
        has(out, "[server] [HelpOp] Ann: I am stuck");
        has(out, "[Ann] Your message was sent to the staff: I am stuck");
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[Ben]")), out::toString);
    }

    @Test
    void helpopReplyGoesToPlayerAndOtherStaff() {
        // Both staff players get the reply: Ann sees "me" in her own place, while Tia and the
        // console see Ann's name.
        List<String> out = run("join Sam 3", "join Tia 3", "join Ann", "join Ben", "Sam: /helpopreply Ann on my way");
        has(out, "[Ann] [HelpOp] Sam -> me: on my way");
        has(out, "[Tia] [HelpOp] Sam -> Ann: on my way");
        has(out, "[server] [HelpOp] Sam -> Ann: on my way");
        has(out, "[Sam] Replied to Ann: on my way");
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[Ben]")), out::toString);
    }

    @Test
    void helpopReplyNeedsStaff() {
        // Without a staff level the command does not exist for Ann, so she gets "Unknown command"
        // and Ben gets nothing.
        List<String> out = run("join Ann", "join Ben", "Ann: /helpopreply Ben hi");
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[Ben]")), out::toString);
        has(out, "[Ann] Unknown command");
    }
}

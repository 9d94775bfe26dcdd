/*
 * Exercises money commands through an example host. Before each test a fresh world gets Op at
 * level 3 plus Alice and Bob with no level, and each check runs one input line and requires every
 * listed output line. Amounts print with a dollar sign and two decimals, and the failure cases
 * confirm that balances are left unchanged.
 */
package com.solvenor.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvenor.example.ExampleHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /balance, /pay and /eco set|remove, with the insufficient-funds and unknown-player paths. */
class EconomyTest {
    private ExampleHost host;

    @BeforeEach
    void start(@TempDir Path world) {
        host = new ExampleHost(world);
        host.run("join Op 3", "join Alice", "join Bob");
    }

    /**
     * Runs a single input line and fails with the whole output if any expected line is absent.
     */
    private void has(String line, String... expected) {
        List<String> out = host.run(line);
        for (String text : expected) {
            assertTrue(out.contains(text), () -> "missing '" + text + "' in " + out);
        }
    }

    @Test
    void balanceAndEco() {
        has("Alice: /balance", "[Alice] Your balance: $0.00");
        has("Op: /eco set Alice 100", "[Op] Set the balance of Alice to $100.00.");
        // Setting 100 and removing 30 gives the 70.00 checked next.
        has("Op: /eco remove Alice 30", "[Op] Removed $30.00 from the balance of Alice.");
        has("Alice: /balance", "[Alice] Your balance: $70.00");
        has("Op: /balance Alice", "[Op] Balance of Alice: $70.00");
    }

    @Test
    void ecoSetsAnOfflinePlayerByUuid() {
        // The offline-mode UUID is derived from "OfflinePlayer:" plus the name, which lets /eco
        // set Carl's balance before he has ever joined.
        UUID carl = UUID.nameUUIDFromBytes("OfflinePlayer:Carl".getBytes(StandardCharsets.UTF_8));
        has("Op: /eco set " + carl + " 5", "[Op] Set the balance of " + carl + " to $5.00.");
        host.run("join Carl");
        has("Carl: /balance", "[Carl] Your balance: $5.00");
    }

    @Test
    void pay() {
        host.run("Op: /eco set Alice 50");
        has("Alice: /pay Bob 20", "[Alice] You paid Bob $20.00.", "[Bob] You received $20.00 from Alice.");
        has("Alice: /balance", "[Alice] Your balance: $30.00");
        has("Bob: /balance", "[Bob] Your balance: $20.00");
    }

    @Test
    void insufficientFunds() {
        host.run("Op: /eco set Alice 10");
        // Paying 10.01 is one cent over the balance of 10, and removing 11 is one over. Both fail,
        // Alice keeps 10.00 and Bob stays at 0.
        has("Alice: /pay Bob 10.01", "[Alice] You do not have enough money.");
        has("Op: /eco remove Alice 11", "[Op] Alice does not have enough money.");
        has("Alice: /balance", "[Alice] Your balance: $10.00");
        has("Bob: /balance", "[Bob] Your balance: $0.00");
    }

    @Test
    void rules() {
        has("Alice: /pay Alice 1", "[Alice] You cannot pay yourself.");
        has("Alice: /pay Nobody 1", "[Alice] Player Nobody was not found.");
        has("Op: /eco set Nobody 1", "[Op] Player Nobody was not found.");
        // Alice has no level, so /eco answers her as an unknown command.
        has("Alice: /eco set Alice 100", "[Alice] Unknown command");
        has("Alice: /balance", "[Alice] Your balance: $0.00");
    }
}

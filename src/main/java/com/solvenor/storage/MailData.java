/*
 * Holds one player's mail messages in a mutable list, in the order added.
 */
package com.solvenor.storage;

import java.util.ArrayList;
import java.util.List;

final class MailData {
    final List<SolvenorDataStorage.MailMessage> messages = new ArrayList<>();

    boolean isEmpty() {
        return messages.isEmpty();
    }
}

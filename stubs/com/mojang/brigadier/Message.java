// Stand-in for Brigadier's com.mojang.brigadier.Message (not the real class): text of a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

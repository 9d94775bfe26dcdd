// Stand-in for Minecraft's net.minecraft.util.ProblemReporter (not the real class): only the reporter that drops all.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}

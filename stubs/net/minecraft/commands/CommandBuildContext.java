// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (not the real class): carries nothing here.
package net.minecraft.commands;

public final class CommandBuildContext {
}

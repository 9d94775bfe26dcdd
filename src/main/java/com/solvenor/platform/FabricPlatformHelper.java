/*
 * Implements the platform service for Fabric. The name and loader queries go straight to
 * FabricLoader, while both tab display methods share one path. That path builds a class_2703
 * packet for the player and reads its record entry through reflective handles resolved once in the
 * static block. It then swaps in a copy whose display slot holds the new text or null, and passes
 * the packet on through the player's level. Reflection failures surface as IllegalStateException,
 * either when the class loads or during the update.
 */
package com.solvenor.platform;

import com.solvenor.platform.services.IPlatformHelper;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7822;

public class FabricPlatformHelper implements IPlatformHelper {
	/**
	 * Resolved once in the static initializer and shared by every call; if any lookup fails,
	 * loading the class fails.
	 */
	private static final Field ENTRIES_FIELD;
	private static final Constructor<?> ENTRY_CONSTRUCTOR;
	private static final Method ENTRY_PROFILE_ID;
	private static final Method ENTRY_PROFILE;
	private static final Method ENTRY_LISTED;
	private static final Method ENTRY_LATENCY;
	private static final Method ENTRY_GAME_MODE;
	private static final Method ENTRY_SHOW_HAT;
	private static final Method ENTRY_LIST_ORDER;
	private static final Method ENTRY_CHAT_SESSION;

	static {
		try {
			// Found by shape, not by name, so the lookups hold under intermediary names as well: the packet's one list
			// field, its one record class, and that record's accessors in the constructor's order
			ENTRIES_FIELD = Arrays.stream(class_2703.class.getDeclaredFields())
					.filter(field -> field.getType() == List.class).findFirst().orElseThrow(NoSuchFieldException::new);
			ENTRIES_FIELD.setAccessible(true);

			Class<?> entryClass = Arrays.stream(class_2703.class.getDeclaredClasses())
					.filter(Class::isRecord).findFirst().orElseThrow(ClassNotFoundException::new);
			ENTRY_CONSTRUCTOR = entryClass.getDeclaredConstructor(
					UUID.class,
					GameProfile.class,
					boolean.class,
					int.class,
					class_1934.class,
					class_2561.class,
					boolean.class,
					int.class,
					class_7822.class_7823.class
			);
			ENTRY_CONSTRUCTOR.setAccessible(true);

			// Accessors are taken by position, in the record's declaration order. Component 5 is
			// skipped because its slot, where the constructor takes a class_2561, is filled with
			// the new display instead.
			RecordComponent[] components = entryClass.getRecordComponents();
			ENTRY_PROFILE_ID = components[0].getAccessor();
			ENTRY_PROFILE = components[1].getAccessor();
			ENTRY_LISTED = components[2].getAccessor();
			ENTRY_LATENCY = components[3].getAccessor();
			ENTRY_GAME_MODE = components[4].getAccessor();
			ENTRY_SHOW_HAT = components[6].getAccessor();
			ENTRY_LIST_ORDER = components[7].getAccessor();
			ENTRY_CHAT_SESSION = components[8].getAccessor();
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Failed to prepare tab list reflection", exception);
		}
	}

	@Override
	public String getPlatformName() {
		return "Fabric";
	}

	@Override
	public boolean isModLoaded(String modId) {
		return FabricLoader.getInstance().isModLoaded(modId);
	}

	@Override
	public boolean isDevelopmentEnvironment() {
		return FabricLoader.getInstance().isDevelopmentEnvironment();
	}

	@Override
	public boolean updateTabDisplay(class_3222 player, class_2561 display) {
		return sendTabDisplayUpdate(player, display);
	}

	@Override
	public boolean clearTabDisplay(class_3222 player) {
		return sendTabDisplayUpdate(player, null);
	}

	/**
	 * Passing null as display clears it. Returns false without sending when the packet holds no
	 * entry or the player's level is not a class_3218, and true once the packet has been passed
	 * on.
	 */
	private static boolean sendTabDisplayUpdate(class_3222 player, class_2561 display) {
		class_2703 packet = new class_2703(class_2703.class_5893.field_29139, player);
		try {
			@SuppressWarnings("unchecked")
			List<Object> entries = (List<Object>) ENTRIES_FIELD.get(packet);
			// Only the first entry is rebuilt below, so a packet without one has nothing to
			// update.
			if (entries.isEmpty()) {
				return false;
			}

			// Rebuild the player's entry with the new display name, keeping every other value
			Object entry = entries.get(0);
			Object updatedEntry = ENTRY_CONSTRUCTOR.newInstance(
					ENTRY_PROFILE_ID.invoke(entry),
					ENTRY_PROFILE.invoke(entry),
					ENTRY_LISTED.invoke(entry),
					ENTRY_LATENCY.invoke(entry),
					ENTRY_GAME_MODE.invoke(entry),
					display,
					ENTRY_SHOW_HAT.invoke(entry),
					ENTRY_LIST_ORDER.invoke(entry),
					ENTRY_CHAT_SESSION.invoke(entry)
			);
			// Replaces the whole list with a one-element immutable list, so any entries after the
			// first are dropped.
			ENTRIES_FIELD.set(packet, List.of(updatedEntry));
		} catch (ReflectiveOperationException exception) {
			// Unwraps InvocationTargetException so the reported cause is what the constructor or
			// accessor itself threw, falling back to the exception when it has no cause.
			Throwable cause = exception instanceof InvocationTargetException invocationTargetException
					? invocationTargetException.getCause()
					: exception;
			throw new IllegalStateException("Failed to update tab list display", cause != null ? cause : exception);
		}

		// The pattern also binds level, whose method chain below receives the packet.
		if (!(player.method_51469() instanceof class_3218 level)) {
			return false;
		}

		level.method_8503().method_3760().method_14581(packet);
		return true;
	}
}

/*
 * Shifts a VR camera's position by a configurable offset while Epic Fight mode and a first-person
 * render pass are active. shouldOffsetCamera decides whether a camera object qualifies.
 * shiftPosition rotates the right and forward offsets by the body yaw, adds the vertical offset
 * and, in HEAD_POSITION mode, the head-joint displacement from HeadPositionTracker, then adds the
 * sum to the position through Vec3's three-double add. SimpleConfig fills the shared static
 * settings once, when the constructor runs. RuntimeBridge reaches Vivecraft, Minecraft and Epic
 * Fight only through reflection, resolved on first use.
 */
package com.braranor.epicfightvrcamera;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.fml.common.Mod;

/**
 * Forge constructs this class as the entry point of the mod whose id is given in this annotation.
 */
@Mod(EpicFightVRCameraOffset.MOD_ID)
public final class EpicFightVRCameraOffset {
	public static final String MOD_ID = "epicfight_vr_camera_offset";
	public static final String VERSION = "0.3.1-phase1";

	private static final String XR_CAMERA_CLASS = "org.vivecraft.client_vr.render.XRCamera";

	private enum TrackingMode { FIXED, HEAD_POSITION }

	/**
	 * These defaults stay in effect when the config file is missing, unreadable or omits a key.
	 * parse overwrites them as it reads, and currentContents writes their current values back.
	 * Being volatile, a value written while loading is visible to any thread that reads it later.
	 */
	private static volatile boolean enabled = true;
	private static volatile TrackingMode trackingMode = TrackingMode.HEAD_POSITION;
	private static volatile double rightOffsetMetres = 0.0D;
	private static volatile double verticalOffsetMetres = 0.15D;
	private static volatile double forwardOffsetMetres = 0.0D;
	private static volatile boolean epicFightModeOnly = true;
	private static volatile boolean firstPersonOnly = true;
	private static volatile boolean debugLogging = true;

	/**
	 * There is one flag per one-time message. Each flag is set before its message is printed, so
	 * each message appears at most once per run, and never while debugLogging is false.
	 */
	private static boolean hookMessagePrinted;
	private static boolean appliedMessagePrinted;
	private static boolean headTrackingMessagePrinted;
	private static boolean headFallbackMessagePrinted;
	private static boolean reflectionFailurePrinted;
	private static boolean waitingForEpicFightPrinted;

	public EpicFightVRCameraOffset() {
		// The config loads before the banner is printed, so the banner shows the parsed values
		// rather than the field defaults.
		SimpleConfig.loadOrCreate();
		System.out.printf(
				Locale.ROOT,
				"[Epic Fight VR Camera Offset] %s loaded. Mode=%s, Right=%+.3f m, Up=%+.3f m, Forward=%+.3f m, EpicFightOnly=%s, FirstPersonOnly=%s.%n",
				VERSION,
				trackingMode,
				rightOffsetMetres,
				verticalOffsetMetres,
				forwardOffsetMetres,
				epicFightModeOnly,
				firstPersonOnly);
	}

	/**
	 * Returns true only when every gate passes: enabled is set, the camera is non-null and its
	 * class or a superclass is the XR camera class, VR is running, and, when the matching option
	 * is on, the current pass is first-person and Epic Fight mode is active. Any reflective or
	 * runtime failure returns false, so the camera keeps its unshifted position.
	 */
	public static boolean shouldOffsetCamera(Object camera) {
		if (!enabled || camera == null) return false;
		if (!isXrCamera(camera.getClass())) return false;
		// This logs before any bridge call, so the message still appears even when the bridge then
		// fails.
		logHookOnce(camera.getClass().getName());

		try {
			if (!RuntimeBridge.isVrRunning()) return false;
			if (firstPersonOnly && !RuntimeBridge.isFirstPersonPass()) return false;
			if (epicFightModeOnly && !RuntimeBridge.isEpicFightMode()) {
				logWaitingForEpicFightOnce();
				return false;
			}
			return true;
		} catch (ReflectiveOperationException | RuntimeException e) {
			logReflectionFailureOnce(e);
			return false;
		}
	}

	public static Object shiftPosition(Object position) {
		if (position == null) return null;
		// The volatile settings are copied into locals so that one call computes and logs with a
		// single consistent set of values.
		double right = rightOffsetMetres;
		double up = verticalOffsetMetres;
		double forward = forwardOffsetMetres;

		try {
			// The yaw lookup is skipped when both horizontal offsets are below 1e-6, because
			// rotating zero gives zero. Skipping it also avoids getEpicFightBodyYawDegrees, which
			// throws when no player patch exists.
			double bodyYaw = (Math.abs(right) < 0.000001D && Math.abs(forward) < 0.000001D)
					? 0.0D
					: RuntimeBridge.getEpicFightBodyYawDegrees();
			double yawRadians = Math.toRadians(bodyYaw);
			double sin = Math.sin(yawRadians);
			double cos = Math.cos(yawRadians);

			// This rotates (right, forward) into world X/Z. For right=0.3 and forward=0, yaw 0
			// gives x=-0.3, z=0, and yaw 90 gives x=0, z=-0.3. For forward=0.5 at yaw 0, it gives
			// z=+0.5.
			double totalX = -right * cos - forward * sin;
			double totalY = up;
			double totalZ = -right * sin + forward * cos;
			boolean animatedApplied = false;
			String animatedDetail = "FIXED";

			// When the head sample is unavailable, only the fixed offsets are used, but its detail
			// text is still kept for the applied-offset log line.
			if (trackingMode == TrackingMode.HEAD_POSITION) {
				HeadPositionTracker.Sample animated = HeadPositionTracker.sample();
				if (animated.available()) {
					totalX += animated.x();
					totalY += animated.y();
					totalZ += animated.z();
					animatedApplied = true;
					animatedDetail = animated.detail();
					logHeadTrackingOnce(animated);
				} else {
					animatedDetail = animated.detail();
					logHeadFallbackOnce(animated.detail());
				}
			}

			// A total under 1e-6 on every axis returns the same position object and makes no
			// reflective add call.
			if (Math.abs(totalX) < 0.000001D
					&& Math.abs(totalY) < 0.000001D
					&& Math.abs(totalZ) < 0.000001D) {
				return position;
			}

			// addToVec3 throws IllegalArgumentException for a non-Vec3 position. The catch below
			// handles that and returns the original position.
			Object result = RuntimeBridge.addToVec3(position, totalX, totalY, totalZ);
			logAppliedOnce(right, up, forward, bodyYaw, totalX, totalY, totalZ,
					animatedApplied, animatedDetail);
			return result;
		} catch (ReflectiveOperationException | RuntimeException e) {
			logReflectionFailureOnce(e);
			return position;
		}
	}

	/**
	 * Walks the superclass chain by name so a subclass of the XR camera class also matches without
	 * needing that class loaded here.
	 */
	private static boolean isXrCamera(Class<?> type) {
		Class<?> current = type;
		// The loop ends after Object, whose superclass is null. Interfaces are not checked.
		while (current != null) {
			if (XR_CAMERA_CLASS.equals(current.getName())) return true;
			current = current.getSuperclass();
		}
		return false;
	}

	private static void logHookOnce(String className) {
		if (!debugLogging || hookMessagePrinted) return;
		hookMessagePrinted = true;
		System.out.println("[Epic Fight VR Camera Offset] Final Camera#getPosition hook reached with " + className + ".");
	}

	private static void logHeadTrackingOnce(HeadPositionTracker.Sample sample) {
		if (!debugLogging || headTrackingMessagePrinted) return;
		headTrackingMessagePrinted = true;
		System.out.printf(
				Locale.ROOT,
				"[Epic Fight VR Camera Offset] HEAD_POSITION active using joint %s. Initial animated displacement: x=%+.4f m, y=%+.4f m, z=%+.4f m.%n",
				sample.detail(),
				sample.x(),
				sample.y(),
				sample.z());
	}

	private static void logHeadFallbackOnce(String reason) {
		if (!debugLogging || headFallbackMessagePrinted) return;
		headFallbackMessagePrinted = true;
		System.out.println("[Epic Fight VR Camera Offset] HEAD_POSITION unavailable; using FIXED body-relative fallback. Reason: " + reason);
	}

	/**
	 * Only the first applied offset is logged, with both the configured inputs and the rotated
	 * world totals. Later yaw changes produce no further output.
	 */
	private static void logAppliedOnce(double right,
			double up,
			double forward,
			double bodyYaw,
			double totalX,
			double totalY,
			double totalZ,
			boolean animatedApplied,
			String animatedDetail) {
		if (!debugLogging || appliedMessagePrinted) return;
		appliedMessagePrinted = true;
		System.out.printf(
				Locale.ROOT,
				"[Epic Fight VR Camera Offset] Applying mode=%s (headApplied=%s, detail=%s): fixed right=%+.3f m, up=%+.3f m, forward=%+.3f m, bodyYaw=%+.2f deg -> total world=(%+.3f, %+.3f, %+.3f) m.%n",
				trackingMode,
				animatedApplied,
				animatedDetail,
				right,
				up,
				forward,
				bodyYaw,
				totalX,
				totalY,
				totalZ);
	}

	private static void logWaitingForEpicFightOnce() {
		if (!debugLogging || waitingForEpicFightPrinted) return;
		waitingForEpicFightPrinted = true;
		System.out.println("[Epic Fight VR Camera Offset] Camera hook is active; waiting for Epic Fight mode.");
	}

	/**
	 * Only the first failure from either public method is printed, with its stack trace. Later
	 * failures return their fallback silently.
	 */
	private static void logReflectionFailureOnce(Throwable throwable) {
		if (!debugLogging || reflectionFailurePrinted) return;
		reflectionFailurePrinted = true;
		System.out.println("[Epic Fight VR Camera Offset] Runtime bridge failed: " + throwable);
		throwable.printStackTrace(System.out);
	}

	/**
	 * Dependency-free TOML-like configuration. Offset values are clamped to a fixed range.
	 */
	private static final class SimpleConfig {
		private static final String FILE_NAME = "epicfight_vr_camera_offset-client.toml";
		/**
		 * A configVersion below this number marks the file for rewriting.
		 */
		private static final int CURRENT_CONFIG_VERSION = 4;

		static void loadOrCreate() {
			// The file lives in a config folder under the working directory. If any step fails,
			// the catch keeps whatever values the fields hold at that point, which may be defaults
			// or values already parsed.
			Path path = Path.of(System.getProperty("user.dir", "."), "config", FILE_NAME);
			try {
				Files.createDirectories(path.getParent());
				if (Files.notExists(path)) {
					// A new file is written from the current field values, which are still the
					// defaults at this point.
					writeConfig(path, true);
					System.out.println("[Epic Fight VR Camera Offset] Created config: " + path.toAbsolutePath());
					return;
				}

				ParseResult parsed = parse(Files.readAllLines(path, StandardCharsets.UTF_8));
				if (parsed.needsMigration()) {
					// This case is a file with no configVersion, rightOffset or forwardOffset keys
					// and a vertical offset of exactly 0.20. For example, a file holding only
					// "verticalOffsetMeters = 0.2" is set to 0.15 and rewritten with every key at
					// version 4. If the vertical key is absent, the field stays 0.15, so neither
					// branch changes it.
					boolean legacyVerticalDefault = !parsed.sawConfigVersion
							&& !parsed.sawRightOffset
							&& !parsed.sawForwardOffset
							&& Math.abs(verticalOffsetMetres - 0.20D) < 0.000001D;
					if (legacyVerticalDefault) {
						verticalOffsetMetres = 0.15D;
					} else if (parsed.configVersion < CURRENT_CONFIG_VERSION
							&& trackingMode == TrackingMode.HEAD_POSITION
							&& Math.abs(verticalOffsetMetres - 0.30D) < 0.000001D) {
						// Older HEAD_POSITION configs with a 0.30 vertical offset are reset to 0.15.
						verticalOffsetMetres = 0.15D;
					}
					// The rewrite truncates the old file and writes every current value. Comments
					// and unknown keys from the old file are not carried over.
					writeConfig(path, false);
					System.out.println("[Epic Fight VR Camera Offset] Migrated config to version "
							+ CURRENT_CONFIG_VERSION + ": " + path.toAbsolutePath());
				} else {
					System.out.println("[Epic Fight VR Camera Offset] Loaded config: " + path.toAbsolutePath());
				}
			} catch (IOException | RuntimeException exception) {
				System.out.println("[Epic Fight VR Camera Offset] Could not load config; using defaults: " + exception);
			}
		}

		/**
		 * Each line is cut at its first '#', even one inside quotes, and trimmed. Section headers
		 * and lines with no '=' or a leading '=' are skipped. Every key assigns its field
		 * directly, so a duplicate key's last occurrence wins.
		 */
		private static ParseResult parse(List<String> lines) {
			ParseResult result = new ParseResult();
			for (String raw : lines) {
				String line = stripComment(raw).trim();
				if (line.isEmpty() || line.startsWith("[")) continue;
				int equals = line.indexOf('=');
				if (equals <= 0) continue;
				String key = line.substring(0, equals).trim();
				String value = line.substring(equals + 1).trim();
				switch (key) {
					case "configVersion" -> {
						result.sawConfigVersion = true;
						// An unparsable version becomes 1, which is below the current version and
						// so triggers migration.
						result.configVersion = parseInt(value, 1);
					}
					case "trackingMode", "mode" -> {
						result.sawTrackingMode = true;
						// An unknown mode name keeps the current mode but still counts as seen, so
						// it does not force migration by itself.
						trackingMode = parseTrackingMode(value, trackingMode);
					}
					// Boolean values are not unquoted. Only bare true or false, in any letter
					// case, is accepted; anything else keeps the current value.
					case "enabled" -> enabled = parseBoolean(value, enabled);
					case "rightOffsetMeters" -> {
						result.sawRightOffset = true;
						// An unparsable value keeps the current offset. A parsed value is clamped,
						// so 5.0 becomes 2.0 and -3 becomes -2.0.
						rightOffsetMetres = clamp(parseDouble(value, rightOffsetMetres), -2.0D, 2.0D);
					}
					// No seen-flag is set for this key, so a missing vertical offset never
					// triggers migration on its own.
					case "verticalOffsetMeters" -> verticalOffsetMetres = clamp(parseDouble(value, verticalOffsetMetres), -2.0D, 2.0D);
					case "forwardOffsetMeters" -> {
						result.sawForwardOffset = true;
						forwardOffsetMetres = clamp(parseDouble(value, forwardOffsetMetres), -2.0D, 2.0D);
					}
					case "epicFightModeOnly" -> epicFightModeOnly = parseBoolean(value, epicFightModeOnly);
					case "firstPersonOnly" -> firstPersonOnly = parseBoolean(value, firstPersonOnly);
					case "debugLogging" -> debugLogging = parseBoolean(value, debugLogging);
					default -> {
						// Unknown keys are ignored.
					}
				}
			}
			return result;
		}

		private static void writeConfig(Path path, boolean createOnly) throws IOException {
			// CREATE_NEW throws FileAlreadyExistsException if the file already exists. That is an
			// IOException, so loadOrCreate catches it.
			StandardOpenOption[] options = createOnly
					? new StandardOpenOption[] { StandardOpenOption.CREATE_NEW }
					: new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING };
			Files.writeString(path, currentContents(), StandardCharsets.UTF_8, options);
		}

		private static String stripComment(String text) {
			int comment = text.indexOf('#');
			return comment >= 0 ? text.substring(0, comment) : text;
		}

		private static String unquote(String text) {
			String value = text.trim();
			// Only a matching pair of surrounding quotes is stripped. A lone quote character, or
			// mismatched quotes, stays as written.
			if (value.length() >= 2) {
				char start = value.charAt(0);
				char end = value.charAt(value.length() - 1);
				if ((start == '"' && end == '"') || (start == '\'' && end == '\'')) {
					return value.substring(1, value.length() - 1).trim();
				}
			}
			return value;
		}

		private static TrackingMode parseTrackingMode(String value, TrackingMode fallback) {
			// Upper-casing lets "head_position" match HEAD_POSITION. Any spelling that is not an
			// enum constant name, such as "HEAD POSITION", falls back.
			String parsed = unquote(value).trim().toUpperCase(Locale.ROOT);
			try {
				return TrackingMode.valueOf(parsed);
			} catch (IllegalArgumentException ignored) {
				return fallback;
			}
		}

		private static boolean parseBoolean(String text, boolean fallback) {
			if ("true".equalsIgnoreCase(text)) return true;
			if ("false".equalsIgnoreCase(text)) return false;
			return fallback;
		}

		private static double parseDouble(String text, double fallback) {
			try {
				// Underscores are removed as digit separators, so "1_000" parses as 1000 before
				// the caller clamps it.
				return Double.parseDouble(text.replace("_", ""));
			} catch (NumberFormatException ignored) {
				return fallback;
			}
		}

		private static int parseInt(String text, int fallback) {
			try {
				return Integer.parseInt(text.replace("_", ""));
			} catch (NumberFormatException ignored) {
				return fallback;
			}
		}

		private static double clamp(double value, double min, double max) {
			return Math.max(min, Math.min(max, value));
		}

		/**
		 * Locale.ROOT always writes '.' as the decimal point, which parseDouble reads back.
		 * Offsets are written with three decimals, so 0.12345 is saved as 0.123.
		 */
		private static String currentContents() {
			return String.format(
					Locale.ROOT,
					"# Epic Fight VR Camera Offset client configuration\n"
							+ "# Changes are loaded when Minecraft starts.\n"
							+ "configVersion = %d\n\n"
							+ "[tracking]\n"
							+ "# HEAD_POSITION adds the Epic Fight animated Head-joint displacement.\n"
							+ "# FIXED uses only the body-relative offsets below.\n"
							+ "# HEAD_POSITION automatically falls back to FIXED whenever Head tracking fails.\n"
							+ "trackingMode = \"%s\"\n\n"
							+ "[camera]\n"
							+ "enabled = %s\n\n"
							+ "# Horizontal offset relative to the Epic Fight body direction.\n"
							+ "# Positive = body right, negative = body left.\n"
							+ "# Allowed range: -2.0 to 2.0 metres.\n"
							+ "rightOffsetMeters = %.3f\n\n"
							+ "# Vertical fixed offset. This remains active in both modes and\n"
							+ "# is also the fallback height. Default in HEAD_POSITION: 0.15 = 15 cm.\n"
							+ "# Allowed range: -2.0 to 2.0 metres.\n"
							+ "verticalOffsetMeters = %.3f\n\n"
							+ "# Horizontal offset relative to the Epic Fight body direction.\n"
							+ "# Positive = body forward, negative = body backward.\n"
							+ "# Allowed range: -2.0 to 2.0 metres.\n"
							+ "forwardOffsetMeters = %.3f\n\n"
							+ "# Apply only while Epic Fight mode is active.\n"
							+ "epicFightModeOnly = %s\n\n"
							+ "# Apply only to Vivecraft LEFT, RIGHT and CENTER first-person passes.\n"
							+ "firstPersonOnly = %s\n\n"
							+ "# Print one-time diagnostic messages to latest.log.\n"
							+ "debugLogging = %s\n",
					CURRENT_CONFIG_VERSION,
					trackingMode,
					enabled,
					rightOffsetMetres,
					verticalOffsetMetres,
					forwardOffsetMetres,
					epicFightModeOnly,
					firstPersonOnly,
					debugLogging);
		}

		private static final class ParseResult {
			int configVersion = 1;
			boolean sawConfigVersion;
			boolean sawTrackingMode;
			boolean sawRightOffset;
			boolean sawForwardOffset;

			/**
			 * Migration is needed when the version key is missing or old, or when any of
			 * trackingMode, rightOffsetMeters or forwardOffsetMeters is absent. The other keys are
			 * not checked.
			 */
			boolean needsMigration() {
				return !sawConfigVersion
						|| configVersion < CURRENT_CONFIG_VERSION
						|| !sawTrackingMode
						|| !sawRightOffset
						|| !sawForwardOffset;
			}
		}
	}

	/**
	 * The cached reflective handles are filled by initialize. initialized is set only after every
	 * lookup succeeds, so a failed lookup is tried again, and throws again, on the next call.
	 */
	private static final class RuntimeBridge {
		private static Field vrRunningField;
		private static Method holderGetInstanceMethod;
		private static Field currentPassField;

		private static Method minecraftGetInstanceMethod;
		private static Field minecraftPlayerField;

		private static Method getLocalPlayerPatchMethod;
		private static Method isEpicFightModeMethod;
		private static Method getEpicFightModelYawMethod;

		private static Class<?> vec3Class;
		private static Method vec3AddMethod;

		private static boolean initialized;

		static boolean isVrRunning() throws ReflectiveOperationException {
			initialize();
			// VR_RUNNING is read as a static field, so the receiver is null.
			return vrRunningField.getBoolean(null);
		}

		static boolean isFirstPersonPass() throws ReflectiveOperationException {
			initialize();
			Object holder = holderGetInstanceMethod.invoke(null);
			Object pass = currentPassField.get(holder);
			if (pass == null) return false;
			// The pass is compared by its enum constant name, or by toString for a non-enum value.
			// A null pass counts as not first-person.
			String name = pass instanceof Enum<?> value ? value.name() : pass.toString();
			return "LEFT".equals(name) || "RIGHT".equals(name) || "CENTER".equals(name);
		}

		static boolean isEpicFightMode() throws ReflectiveOperationException {
			initialize();
			Object patch = getLocalPlayerPatch();
			// With no player patch, this returns false instead of calling into Epic Fight.
			return patch != null && (Boolean) isEpicFightModeMethod.invoke(patch);
		}

		static double getEpicFightBodyYawDegrees() throws ReflectiveOperationException {
			initialize();
			Object patch = getLocalPlayerPatch();
			if (patch == null) throw new IllegalStateException("Epic Fight local player patch is unavailable");
			// Any Number return type is accepted, for example a float yaw widened to double.
			Object value = getEpicFightModelYawMethod.invoke(patch);
			if (value instanceof Number number) return number.doubleValue();
			throw new IllegalStateException("Unexpected Epic Fight body yaw type: " + (value == null ? "null" : value.getClass().getName()));
		}

		static Object addToVec3(Object position, double x, double y, double z) throws ReflectiveOperationException {
			initialize();
			if (!vec3Class.isInstance(position)) {
				throw new IllegalArgumentException("Unexpected camera position type: " + position.getClass().getName());
			}
			return vec3AddMethod.invoke(position, x, y, z);
		}

		private static Object getLocalPlayerPatch() throws ReflectiveOperationException {
			// This returns null when no player is loaded. getLocalPlayerPatch is invoked as a
			// static method, so the receiver is null.
			Object minecraft = minecraftGetInstanceMethod.invoke(null);
			Object player = minecraftPlayerField.get(minecraft);
			if (player == null) return null;
			return getLocalPlayerPatchMethod.invoke(null, player);
		}

		/**
		 * Being synchronized means concurrent first calls do not interleave lookups. Each call
		 * still takes the lock to read initialized.
		 */
		private static synchronized void initialize() throws ReflectiveOperationException {
			if (initialized) return;

			Class<?> vrStateClass = Class.forName("org.vivecraft.client_vr.VRState");
			vrRunningField = findField(vrStateClass, "VR_RUNNING");

			Class<?> holderClass = Class.forName("org.vivecraft.client_vr.ClientDataHolderVR");
			holderGetInstanceMethod = findZeroArgMethod(holderClass, "getInstance");
			currentPassField = findField(holderClass, "currentPass");

			Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
			// The listed names are tried in order, and the first one found wins.
			minecraftGetInstanceMethod = findZeroArgMethod(minecraftClass, "m_91087_", "getInstance");
			minecraftPlayerField = findField(minecraftClass, "f_91074_", "player");

			Class<?> capabilitiesClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
			getLocalPlayerPatchMethod = findOneArgMethod(capabilitiesClass, "getLocalPlayerPatch");

			Class<?> playerPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch");
			isEpicFightModeMethod = findZeroArgMethod(playerPatchClass, "isEpicFightMode");

			Class<?> localPlayerPatchClass = Class.forName("yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch");
			getEpicFightModelYawMethod = findZeroArgMethod(localPlayerPatchClass, "getModelYRot", "getYRot");

			vec3Class = Class.forName("net.minecraft.world.phys.Vec3");
			vec3AddMethod = findThreeDoubleMethod(vec3Class, "m_82520_", "add");

			initialized = true;
		}

		/**
		 * For each name, a public field (including inherited ones) is tried first, then one
		 * declared on the owner. setAccessible allows reading non-public fields.
		 */
		private static Field findField(Class<?> owner, String... names) throws NoSuchFieldException {
			for (String name : names) {
				try {
					Field field = owner.getField(name);
					field.setAccessible(true);
					return field;
				} catch (NoSuchFieldException ignored) {
				}
				try {
					Field field = owner.getDeclaredField(name);
					field.setAccessible(true);
					return field;
				} catch (NoSuchFieldException ignored) {
				}
			}
			throw new NoSuchFieldException(owner.getName() + " " + String.join("/", names));
		}

		/**
		 * Matching uses the name and the parameter count only, so the first such method in the
		 * returned array is used.
		 */
		private static Method findZeroArgMethod(Class<?> owner, String... names) throws NoSuchMethodException {
			for (String name : names) {
				Method method = findExactMethod(owner.getMethods(), name, 0);
				if (method != null) return method;
				method = findExactMethod(owner.getDeclaredMethods(), name, 0);
				if (method != null) return method;
			}
			throw new NoSuchMethodException(owner.getName() + " " + String.join("/", names));
		}

		private static Method findOneArgMethod(Class<?> owner, String name) throws NoSuchMethodException {
			Method method = findExactMethod(owner.getMethods(), name, 1);
			if (method != null) return method;
			method = findExactMethod(owner.getDeclaredMethods(), name, 1);
			if (method != null) return method;
			throw new NoSuchMethodException(owner.getName() + "#" + name + "(1 arg)");
		}

		/**
		 * This requires exactly three double parameters, so an overload of add that takes other
		 * types is never chosen.
		 */
		private static Method findThreeDoubleMethod(Class<?> owner, String... names) throws NoSuchMethodException {
			for (String name : names) {
				try {
					Method method = owner.getMethod(name, double.class, double.class, double.class);
					method.setAccessible(true);
					return method;
				} catch (NoSuchMethodException ignored) {
				}
				try {
					Method method = owner.getDeclaredMethod(name, double.class, double.class, double.class);
					method.setAccessible(true);
					return method;
				} catch (NoSuchMethodException ignored) {
				}
			}
			throw new NoSuchMethodException(owner.getName() + " " + String.join("/", names) + "(DDD)");
		}

		/**
		 * This returns the first method whose name and parameter count match, made accessible, or
		 * null if none matches.
		 */
		private static Method findExactMethod(Method[] methods, String name, int parameterCount) {
			for (Method method : methods) {
				if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
					method.setAccessible(true);
					return method;
				}
			}
			return null;
		}
	}
}

/*
 * Measures how far the local player's animated Epic Fight head joint has moved from where the same
 * joint sits in the empty pose, and returns that offset as a Sample. Every Minecraft and Epic
 * Fight type is reached through reflection: initialize resolves the methods and fields once, and
 * sample() then walks minecraft, player, player patch, armature, animator, pose and model matrix
 * on each call. Both the animated and the rest head positions pass through the same model matrix,
 * so only their difference is reported. Per-armature data such as the head joint and its rest
 * position is cached until a different armature object appears. The last Sample is reused while
 * the tick count and partial tick stay unchanged.
 */
package com.braranor.epicfightvrcamera;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class HeadPositionTracker {
    /**
     * Tried in this order by ensureArmatureCache, and the first name the armature resolves is
     * used.
     */
    private static final String[] HEAD_JOINT_NAMES = {"Head", "head", "HEAD"};

    /**
     * Reflective handles filled by initialize; sample() and its helpers assume they are set and
     * only run after initialize has returned normally.
     */
    private static Method minecraftGetInstanceMethod;
    private static Field minecraftPlayerField;
    private static Method minecraftGetFrameTimeMethod;
    private static Field entityTickCountField;
    private static Method getLocalPlayerPatchMethod;
    private static Method getArmatureMethod;
    private static Method getClientAnimatorMethod;
    private static Method getModelMatrixMethod;
    private static Method animatorGetPoseMethod;
    private static Method armatureSearchJointByNameMethod;
    private static Method armatureGetBoundTransformForMethod;
    private static Method jointGetNameMethod;
    private static Field emptyPoseField;
    private static Method matrixToTranslationVectorMethod;
    private static Field vec3fXField;
    private static Field vec3fYField;
    private static Field vec3fZField;
    private static Field matrixM00Field;
    private static Field matrixM01Field;
    private static Field matrixM02Field;
    private static Field matrixM10Field;
    private static Field matrixM11Field;
    private static Field matrixM12Field;
    private static Field matrixM20Field;
    private static Field matrixM21Field;
    private static Field matrixM22Field;
    private static Field matrixM30Field;
    private static Field matrixM31Field;
    private static Field matrixM32Field;
    /**
     * Set only as the last step of initialize, so a lookup that throws partway leaves it false and
     * the next call repeats the whole resolution.
     */
    private static boolean initialized;

    /**
     * Compared by identity, so a new armature object rebuilds the joint and rest cache even if it
     * has the same joints.
     */
    private static Object cachedArmature;
    private static Object cachedHeadJoint;
    /**
     * Head translation in the empty pose, in armature space, fed through the current model matrix
     * on every sample.
     */
    private static double cachedRestHeadX;
    private static double cachedRestHeadY;
    private static double cachedRestHeadZ;
    /**
     * Once true for an armature, sample() returns cachedArmatureFailure for that armature without
     * searching again.
     */
    private static boolean cachedArmatureUnsupported;
    private static String cachedArmatureFailure = "Head joint is unavailable";
    /**
     * Sentinel that marks no cached frame; cachedSample being null is also checked, so a real tick
     * equal to this value cannot match by accident.
     */
    private static int cachedPlayerTick = Integer.MIN_VALUE;
    /**
     * Raw bits of the partial tick float, so a NaN matches itself and 0.0 differs from -0.0 when
     * deciding whether a frame repeats.
     */
    private static int cachedPartialTickBits;
    private static Sample cachedSample;

    private HeadPositionTracker() {
    }

    /**
     * Early failures up to the armature check are returned without caching, so they are retried on
     * the next call; failures after the frame key is known are cached for that frame.
     */
    static Sample sample() {
        try {
            initialize();

            Object minecraft = minecraftGetInstanceMethod.invoke(null);
            Object player = minecraftPlayerField.get(minecraft);
            if (player == null) {
                return Sample.unavailable("Local player is unavailable");
            }

            Object playerPatch = getLocalPlayerPatchMethod.invoke(null, player);
            if (playerPatch == null) {
                return Sample.unavailable("Epic Fight local player patch is unavailable");
            }

            Object armature = getArmatureMethod.invoke(playerPatch);
            if (armature == null) {
                return Sample.unavailable("Epic Fight armature is unavailable");
            }

            ensureArmatureCache(armature);
            if (cachedArmatureUnsupported || cachedHeadJoint == null) {
                return Sample.unavailable(cachedArmatureFailure);
            }

            // The frame key is the entity tick count plus the exact partial tick, so a second call
            // in the same frame skips the animator and matrix work.
            float partialTick = ((Number) minecraftGetFrameTimeMethod.invoke(minecraft)).floatValue();
            int partialTickBits = Float.floatToIntBits(partialTick);
            int playerTick = entityTickCountField.getInt(player);
            if (cachedSample != null
                    && cachedPlayerTick == playerTick
                    && cachedPartialTickBits == partialTickBits) {
                return cachedSample;
            }

            Object animator = getClientAnimatorMethod.invoke(playerPatch);
            if (animator == null) {
                return cache(playerTick, partialTickBits, Sample.unavailable("Epic Fight client animator is unavailable"));
            }

            Object pose = animatorGetPoseMethod.invoke(animator, partialTick);
            if (pose == null) {
                return cache(playerTick, partialTickBits, Sample.unavailable("Epic Fight pose is unavailable"));
            }

            Object localHeadTransform = armatureGetBoundTransformForMethod.invoke(armature, pose, cachedHeadJoint);
            if (localHeadTransform == null) {
                return cache(playerTick, partialTickBits, Sample.unavailable("Epic Fight Head transform is unavailable"));
            }

            double[] localHeadPosition = readTranslation(localHeadTransform);
            Object modelMatrix = getModelMatrixMethod.invoke(playerPatch, partialTick);
            if (modelMatrix == null) {
                return cache(playerTick, partialTickBits, Sample.unavailable("Epic Fight model matrix is unavailable"));
            }

            // The same model matrix is applied to the posed and rest positions, so the subtraction
            // below removes the player's world position and any rotation or scale common to both.
            double[] currentWorldHead = transformPoint(
                    modelMatrix,
                    localHeadPosition[0],
                    localHeadPosition[1],
                    localHeadPosition[2]);
            double[] restWorldHead = transformPoint(modelMatrix, cachedRestHeadX, cachedRestHeadY, cachedRestHeadZ);
            // X and Z are negated and Y kept; for example a current head at (1.2, 1.6, 0.3) and a
            // rest head at (1.0, 1.5, 0.0) give x = -0.2, y = 0.1, z = -0.3.
            double x = -(currentWorldHead[0] - restWorldHead[0]);
            double y = currentWorldHead[1] - restWorldHead[1];
            double z = -(currentWorldHead[2] - restWorldHead[2]);
            if (!isFinite(x) || !isFinite(y) || !isFinite(z)) {
                return cache(playerTick, partialTickBits, Sample.unavailable("Calculated Head displacement is not finite"));
            }

            Object jointName = jointGetNameMethod.invoke(cachedHeadJoint);
            // Falls back to the literal name when the joint reports none, so an available Sample
            // always carries a non-null detail.
            String name = jointName == null ? "Head" : jointName.toString();
            return cache(playerTick, partialTickBits, Sample.available(x, y, z, name));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return Sample.unavailable(exception.getClass().getSimpleName() + ": " + safeMessage(exception));
        }
    }

    /**
     * Resets the frame cache before searching, so a sample from the previous armature is never
     * returned for the new one.
     */
    private static void ensureArmatureCache(Object armature) throws ReflectiveOperationException {
        if (armature == cachedArmature) {
            return;
        }

        cachedArmature = armature;
        cachedHeadJoint = null;
        cachedArmatureUnsupported = false;
        cachedArmatureFailure = "Head joint is unavailable";
        cachedSample = null;
        cachedPlayerTick = Integer.MIN_VALUE;

        for (String jointName : HEAD_JOINT_NAMES) {
            Object joint = armatureSearchJointByNameMethod.invoke(armature, jointName);
            if (joint != null) {
                cachedHeadJoint = joint;
                break;
            }
        }

        if (cachedHeadJoint == null) {
            cachedArmatureUnsupported = true;
            cachedArmatureFailure = "No Head joint was found in the current armature";
            return;
        }

        // EMPTY_POSE is read as a static field, and the armature's bound transform for it gives
        // the joint's position with no animation applied.
        Object restPose = emptyPoseField.get(null);
        Object restHeadTransform = armatureGetBoundTransformForMethod.invoke(armature, restPose, cachedHeadJoint);
        if (restHeadTransform == null) {
            cachedArmatureUnsupported = true;
            cachedArmatureFailure = "Rest transform for Head joint is unavailable";
            return;
        }

        double[] restHeadPosition = readTranslation(restHeadTransform);
        cachedRestHeadX = restHeadPosition[0];
        cachedRestHeadY = restHeadPosition[1];
        cachedRestHeadZ = restHeadPosition[2];
    }

    /**
     * Both a missing vector and any NaN or infinite component throw IllegalStateException, which
     * sample() turns into an unavailable Sample naming that exception.
     */
    private static double[] readTranslation(Object matrix) throws ReflectiveOperationException {
        Object translationVector = matrixToTranslationVectorMethod.invoke(matrix);
        if (translationVector == null) {
            throw new IllegalStateException("Matrix translation vector is unavailable");
        }

        double x = ((Number) vec3fXField.get(translationVector)).doubleValue();
        double y = ((Number) vec3fYField.get(translationVector)).doubleValue();
        double z = ((Number) vec3fZField.get(translationVector)).doubleValue();
        if (!isFinite(x) || !isFinite(y) || !isFinite(z)) {
            throw new IllegalStateException("Matrix translation contains invalid values");
        }
        return new double[]{x, y, z};
    }

    /**
     * Treats the point as (x, y, z, 1) with m30, m31 and m32 as the translation; for instance an
     * identity matrix with m30 = 2 maps (1, 0, 0) to (3, 0, 0). Row 3 of the fourth column is not
     * read, so no perspective divide is done.
     */
    private static double[] transformPoint(Object matrix, double x, double y, double z)
            throws IllegalAccessException {
        double transformedX = getFloat(matrixM00Field, matrix) * x
                + getFloat(matrixM10Field, matrix) * y
                + getFloat(matrixM20Field, matrix) * z
                + getFloat(matrixM30Field, matrix);
        double transformedY = getFloat(matrixM01Field, matrix) * x
                + getFloat(matrixM11Field, matrix) * y
                + getFloat(matrixM21Field, matrix) * z
                + getFloat(matrixM31Field, matrix);
        double transformedZ = getFloat(matrixM02Field, matrix) * x
                + getFloat(matrixM12Field, matrix) * y
                + getFloat(matrixM22Field, matrix) * z
                + getFloat(matrixM32Field, matrix);
        return new double[]{transformedX, transformedY, transformedZ};
    }

    /**
     * Accepts any numeric field value and widens it to double, even though the matrix fields are
     * read as floats.
     */
    private static double getFloat(Field field, Object object) throws IllegalAccessException {
        return ((Number) field.get(object)).doubleValue();
    }

    /**
     * Stores the frame key together with the result so that an unavailable result is also reused
     * for the rest of that frame.
     */
    private static Sample cache(int playerTick, int partialTickBits, Sample sample) {
        cachedPlayerTick = playerTick;
        cachedPartialTickBits = partialTickBits;
        cachedSample = sample;
        return sample;
    }

    /**
     * Synchronized so that two threads cannot run the resolution at the same time; each lookup
     * throws if its target is missing, which aborts the rest of the sequence.
     */
    private static synchronized void initialize() throws ReflectiveOperationException {
        if (initialized) {
            return;
        }

        Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
        // Each alternative name is tried in turn, so either naming scheme of the game classes is
        // accepted.
        minecraftGetInstanceMethod = findZeroArgMethod(minecraftClass, "m_91087_", "getInstance");
        minecraftPlayerField = findField(minecraftClass, "f_91074_", "player");
        minecraftGetFrameTimeMethod = findZeroArgMethod(minecraftClass, "m_91296_", "getFrameTime");
        entityTickCountField = findField(Class.forName("net.minecraft.world.entity.Entity"), "f_19797_", "tickCount");

        Class<?> epicFightCapabilitiesClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
        getLocalPlayerPatchMethod = findOneArgMethod(epicFightCapabilitiesClass, "getLocalPlayerPatch");

        Class<?> livingEntityPatchClass = Class.forName(
                "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
        getArmatureMethod = findZeroArgMethod(livingEntityPatchClass, "getArmature");
        getClientAnimatorMethod = findZeroArgMethod(livingEntityPatchClass, "getClientAnimator");
        getModelMatrixMethod = findOneFloatMethod(livingEntityPatchClass, "getModelMatrix");
        animatorGetPoseMethod = findOneFloatMethod(
                Class.forName("yesman.epicfight.api.client.animation.ClientAnimator"),
                "getPose");

        Class<?> armatureClass = Class.forName("yesman.epicfight.api.model.Armature");
        armatureSearchJointByNameMethod = findOneStringMethod(armatureClass, "searchJointByName");
        armatureGetBoundTransformForMethod = findTwoArgMethod(armatureClass, "getBoundTransformFor");
        jointGetNameMethod = findZeroArgMethod(Class.forName("yesman.epicfight.api.animation.Joint"), "getName");

        Class<?> poseClass = Class.forName("yesman.epicfight.api.animation.Pose");
        emptyPoseField = findField(poseClass, "EMPTY_POSE");

        Class<?> openMatrix4fClass = Class.forName("yesman.epicfight.api.utils.math.OpenMatrix4f");
        matrixToTranslationVectorMethod = findZeroArgMethod(openMatrix4fClass, "toTranslationVector");
        matrixM00Field = findField(openMatrix4fClass, "m00");
        matrixM01Field = findField(openMatrix4fClass, "m01");
        matrixM02Field = findField(openMatrix4fClass, "m02");
        matrixM10Field = findField(openMatrix4fClass, "m10");
        matrixM11Field = findField(openMatrix4fClass, "m11");
        matrixM12Field = findField(openMatrix4fClass, "m12");
        matrixM20Field = findField(openMatrix4fClass, "m20");
        matrixM21Field = findField(openMatrix4fClass, "m21");
        matrixM22Field = findField(openMatrix4fClass, "m22");
        matrixM30Field = findField(openMatrix4fClass, "m30");
        matrixM31Field = findField(openMatrix4fClass, "m31");
        matrixM32Field = findField(openMatrix4fClass, "m32");

        Class<?> vec3fClass = Class.forName("yesman.epicfight.api.utils.math.Vec3f");
        vec3fXField = findField(vec3fClass, "x");
        vec3fYField = findField(vec3fClass, "y");
        vec3fZField = findField(vec3fClass, "z");

        initialized = true;
    }

    /**
     * Walks from the given class up through its superclasses, trying every name in order on each
     * class before moving up; for each name it checks declared fields first and then public
     * fields. The thrown message lists all names joined by a slash.
     */
    private static Field findField(Class<?> type, String... names) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (String name : names) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    // Fall back to the public field lookup.
                }
                try {
                    Field field = current.getField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    // Continue through inherited fields and names before failing.
                }
            }
        }
        throw new NoSuchFieldException(type.getName() + " " + String.join("/", names));
    }

    private static Method findZeroArgMethod(Class<?> type, String... names) throws NoSuchMethodException {
        return findMethod(type, 0, null, names);
    }

    private static Method findOneArgMethod(Class<?> type, String name) throws NoSuchMethodException {
        return findMethod(type, 1, null, name);
    }

    private static Method findTwoArgMethod(Class<?> type, String name) throws NoSuchMethodException {
        return findMethod(type, 2, null, name);
    }

    private static Method findOneFloatMethod(Class<?> type, String name) throws NoSuchMethodException {
        return findMethod(type, 1, float.class, name);
    }

    private static Method findOneStringMethod(Class<?> type, String name) throws NoSuchMethodException {
        return findMethod(type, 1, String.class, name);
    }

    /**
     * With firstArgumentType null, any method with the right name and parameter count matches;
     * otherwise the count must be one and the parameter type must equal the given class exactly,
     * with no boxing or subtype match. The first match wins, and getDeclaredMethods and getMethods
     * return methods in no guaranteed order, so same-name overloads with the same count may
     * resolve either way.
     */
    private static Method findMethod(Class<?> type, int argumentCount, Class<?> firstArgumentType, String... names)
            throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (String name : names) {
                for (Method method : current.getDeclaredMethods()) {
                    if (method.getName().equals(name)
                            && method.getParameterCount() == argumentCount
                            && (firstArgumentType == null
                            || argumentCount == 1 && method.getParameterTypes()[0] == firstArgumentType)) {
                        method.setAccessible(true);
                        return method;
                    }
                }
                // Public methods include inherited ones, so a match here may come from a
                // superclass or an interface default method.
                for (Method method : current.getMethods()) {
                    if (method.getName().equals(name)
                            && method.getParameterCount() == argumentCount
                            && (firstArgumentType == null
                            || argumentCount == 1 && method.getParameterTypes()[0] == firstArgumentType)) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + " " + String.join("/", names)
                + "(" + argumentCount + " args)");
    }

    /**
     * Rejects NaN and both infinities; every other double counts as finite.
     */
    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        // A null or whitespace-only message becomes "no message", so the error detail never ends
        // in an empty string or "null".
        return message == null || message.isBlank() ? "no message" : message;
    }

    /**
     * Only this record leaves the class; available tells whether x, y and z hold a real offset,
     * and detail holds either the joint name or the reason for failure.
     */
    record Sample(boolean available, double x, double y, double z, String detail) {
        static Sample available(double x, double y, double z, String detail) {
            return new Sample(true, x, y, z, detail);
        }

        static Sample unavailable(String detail) {
            // Coordinates are zeroed so that a caller that ignores the flag still reads no
            // movement.
            return new Sample(false, 0.0, 0.0, 0.0, detail);
        }
    }
}

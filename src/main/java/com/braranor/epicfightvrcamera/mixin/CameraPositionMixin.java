/*
 * Injects at the return of Minecraft's Camera position getter so callers can receive a shifted
 * position. When EpicFightVRCameraOffset approves this camera, the returned Vec3 goes through
 * shiftPosition and the result replaces it.
 */
package com.braranor.epicfightvrcamera.mixin;

import com.braranor.epicfightvrcamera.EpicFightVRCameraOffset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.Camera", remap = false, priority = 500)
public abstract class CameraPositionMixin {
    // Targets both the SRG and the mapped name of Camera#getPosition.
    @Inject(
            method = {"m_90583_()Lnet/minecraft/world/phys/Vec3;", "getPosition()Lnet/minecraft/world/phys/Vec3;"},
            at = @At("RETURN"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void epicfightVrCameraOffset$modifyFinalCameraPosition(CallbackInfoReturnable<Object> cir) {
        // At runtime this is the Camera instance, since the mixin is merged into it.
        if (!EpicFightVRCameraOffset.shouldOffsetCamera(this)) {
            return;
        }

        Object originalPosition = cir.getReturnValue();
        Object offsetPosition = EpicFightVRCameraOffset.shiftPosition(originalPosition);
        // A null result or the same instance keeps the original return value.
        if (offsetPosition != null && offsetPosition != originalPosition) {
            cir.setReturnValue(offsetPosition);
        }
    }
}

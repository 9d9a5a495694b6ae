/*
 * Checks the camera offset end to end. Each test writes a config into a temporary game folder and
 * constructs the mod so that it reads that config. It then calls getPosition on a Vivecraft camera
 * placed at EYES and compares the result with EYES plus the expected offset. setUp puts the shared
 * singletons (VR state, render pass, local player) and the player's Epic Fight patch into a state
 * where the offset is applied, with the body yaw at 90 degrees and a Head joint resting at height
 * 1.5. Each test then changes the config or one of those inputs to show which of them move the
 * camera and which leave it where it was.
 */
package com.braranor.epicfightvrcamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vivecraft.client_vr.ClientDataHolderVR;
import org.vivecraft.client_vr.VRState;
import org.vivecraft.client_vr.render.RenderPass;
import org.vivecraft.client_vr.render.XRCamera;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

/** Runs the woven Camera#getPosition, with the stand-ins set as VR and Epic Fight would set them. */
class CameraOffsetTest {
    /**
     * Eye position that every camera starts from. assertSame against it shows that getPosition
     * handed back the very instance that was set, so no offset was applied.
     */
    private static final Vec3 EYES = new Vec3(1.0D, 2.0D, 3.0D);

    @TempDir
    Path game;

    private final Entity player = new Entity();
    private final LocalPlayerPatch patch = new LocalPlayerPatch();
    private final XRCamera camera = new XRCamera();

    @BeforeEach
    void setUp() {
        // VRState, the data holder and Minecraft are static singletons shared by every test. Each
        // value is therefore reset here rather than carried over from an earlier test, such as the
        // gates test, which leaves the pass at CENTER.
        VRState.VR_RUNNING = true;
        ClientDataHolderVR.getInstance().currentPass = RenderPass.LEFT;
        Minecraft.getInstance().player = player;
        patch.epicFightMode = true;
        patch.modelYRot = 90.0F;
        patch.animator = new ClientAnimator();
        // Pose entries are added to this rest position, so with an empty pose the head's
        // displacement from rest is zero.
        patch.armature = new Armature(new Joint("Head", new Vec3f(0.0F, 1.5F, 0.0F)));
        EpicFightCapabilities.attach(player, patch);
        camera.setPosition(EYES);
    }

    /** Loads a current config of right 0.5, up 0.1 and forward 0.25 in FIXED mode; later lines override. */
    private void load(String... overrides) throws IOException {
        Path config = game.resolve("config").resolve("epicfight_vr_camera_offset-client.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, String.join("\n",
                "configVersion = 4", "trackingMode = \"FIXED\"", "enabled = true",
                "rightOffsetMeters = 0.5", "verticalOffsetMeters = 0.1", "forwardOffsetMeters = 0.25",
                "epicFightModeOnly = true", "firstPersonOnly = true", "debugLogging = false",
                String.join("\n", overrides)), StandardCharsets.UTF_8);
        // The config is written under the temporary folder, so user.dir must point there before
        // the mod is constructed. Each construction reloads the settings, which is why a test can
        // call load again to change them.
        System.setProperty("user.dir", game.toString());
        new EpicFightVRCameraOffset();
    }

    private static void assertMoved(Camera camera, double x, double y, double z) {
        Vec3 position = camera.getPosition();
        // Vec3f values are floats, so exact equality is unreliable and a tolerance of one
        // millionth is allowed.
        assertEquals(EYES.x + x, position.x, 0.000001D);
        assertEquals(EYES.y + y, position.y, 0.000001D);
        assertEquals(EYES.z + z, position.z, 0.000001D);
    }

    @Test
    void fixedOffsetIsTurnedByTheBodyYaw() throws IOException {
        load();
        // Worked case: at a yaw of 90 degrees the forward 0.25 lands on -x and the right 0.5 lands
        // on -z, while the up 0.1 stays on y.
        assertMoved(camera, -0.25D, 0.1D, -0.5D);
    }

    @Test
    void headPositionAddsTheHeadDisplacementFromRest() throws IOException {
        load("trackingMode = \"HEAD_POSITION\"");
        // The pose moves the head by (0.1, -0.05, 0.2) from its rest position, and that
        // displacement is added on top of the fixed offset from the first test.
        patch.animator.pose.putJointData("Head", new Vec3f(0.1F, -0.05F, 0.2F));
        patch.modelMatrix.m30 = 5.0F;
        patch.modelMatrix.m31 = 60.0F;
        // The body's translation cancels; the horizontal axes come out flipped, as HeadPositionTracker reports them.
        assertMoved(camera, -0.25D - 0.1D, 0.1D - 0.05D, -0.5D - 0.2D);
    }

    @Test
    void headPositionFallsBackToFixedWithoutAHeadJoint() throws IOException {
        load("trackingMode = \"HEAD_POSITION\"");
        // The armature has no Head joint, so HEAD_POSITION has nothing to follow and gives exactly
        // the FIXED result.
        patch.armature = new Armature(new Joint("Chest", new Vec3f(0.0F, 1.2F, 0.0F)));
        assertMoved(camera, -0.25D, 0.1D, -0.5D);
    }

    @Test
    void gatesLeaveThePositionUnchanged() throws IOException {
        load();
        // A plain Camera is not an XRCamera, so it is not moved even with every other gate
        // passing.
        Camera plain = new Camera();
        plain.setPosition(EYES);
        assertSame(EYES, plain.getPosition());

        VRState.VR_RUNNING = false;
        assertSame(EYES, camera.getPosition());
        VRState.VR_RUNNING = true;

        ClientDataHolderVR.getInstance().currentPass = RenderPass.THIRD;
        assertSame(EYES, camera.getPosition());
        // With the camera still in the third-person pass, turning firstPersonOnly off is enough to
        // bring the offset back.
        load("firstPersonOnly = false");
        assertMoved(camera, -0.25D, 0.1D, -0.5D);
        ClientDataHolderVR.getInstance().currentPass = RenderPass.CENTER;

        // With Epic Fight mode off on the patch, the camera is left alone while epicFightModeOnly
        // is on; firstPersonOnly is still off from the reload above.
        patch.epicFightMode = false;
        assertSame(EYES, camera.getPosition());
        patch.epicFightMode = true;

        load("enabled = false");
        assertSame(EYES, camera.getPosition());
    }

    @Test
    void withoutEpicFightModeOnlyAnUpOffsetNeedsNoPatch() throws IOException {
        // No patch is attached to this new player, so the stub lookup finds none for it.
        Minecraft.getInstance().player = new Entity();
        load("epicFightModeOnly = false", "rightOffsetMeters = 0", "forwardOffsetMeters = 0");
        assertMoved(camera, 0.0D, 0.1D, 0.0D);

        // A right offset needs the body yaw from a patch to turn it. Without a patch the whole
        // offset is skipped, the up part included.
        load("epicFightModeOnly = false", "rightOffsetMeters = 0.5", "forwardOffsetMeters = 0");
        assertSame(EYES, camera.getPosition());
    }
}

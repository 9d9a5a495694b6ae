/*
 * Checks how constructing the mod reads, writes and reports its config file in a temporary game
 * folder. The cases are creating the file with defaults when it is absent, taking a current
 * version-4 file as it stands, and migrating unversioned or version-3 files. Each test writes the
 * file, constructs the mod through load, and then inspects the file and the settings line the mod
 * printed to standard output.
 */
package com.braranor.epicfightvrcamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod keeps its settings in statics, so the test that needs the defaults runs first; Surefire
 * gives each test class a JVM of its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigLoadingTest {
    @TempDir
    Path game;

    private Path config() {
        return game.resolve("config").resolve("epicfight_vr_camera_offset-client.toml");
    }

    /** Constructs the mod as Forge does, in the temporary game folder, and returns what it printed. */
    private String load() {
        // The test relies on the mod finding its config folder under user.dir, so user.dir is set
        // before construction.
        System.setProperty("user.dir", game.toString());
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for an autoflushing buffer so the mod's messages can be read
        // back. The finally block restores the console even if construction throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            new EpicFightVRCameraOffset();
        } finally {
            System.setOut(console);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private void write(String... lines) throws IOException {
        Files.createDirectories(config().getParent());
        // Files.write truncates, so each call replaces the whole file rather than adding to what
        // an earlier call wrote.
        Files.write(config(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    @Order(1)
    void createsTheConfigWithDefaults() throws IOException {
        String printed = load();

        String written = Files.readString(config());
        assertTrue(written.contains("configVersion = 4"), written);
        assertTrue(written.contains("trackingMode = \"HEAD_POSITION\""), written);
        assertTrue(written.contains("rightOffsetMeters = 0.000"), written);
        assertTrue(written.contains("verticalOffsetMeters = 0.150"), written);
        assertTrue(written.contains("forwardOffsetMeters = 0.000"), written);
        // Offsets are printed signed with three decimals, the same precision the file is written
        // with.
        assertTrue(printed.contains("Mode=HEAD_POSITION, Right=+0.000 m, Up=+0.150 m, Forward=+0.000 m"), printed);
    }

    @Test
    @Order(2)
    void usesACurrentFileAsWrittenClampingAndKeepingEarlierValues() throws IOException {
        // Worked case: 3.5 comes out as +2.000. The second verticalOffsetMeters line cannot be
        // read as a number, so the earlier 0.4 stands. The file must stay byte for byte as
        // written.
        write("configVersion = 4",
                "trackingMode = \"FIXED\"",
                "rightOffsetMeters = 3.5",
                "verticalOffsetMeters = 0.4",
                "verticalOffsetMeters = high",
                "forwardOffsetMeters = -0.25");
        byte[] before = Files.readAllBytes(config());

        String printed = load();

        assertTrue(printed.contains("Loaded config"), printed);
        assertTrue(printed.contains("Mode=FIXED, Right=+2.000 m, Up=+0.400 m, Forward=-0.250 m"), printed);
        // A current file is not rewritten, even though its right offset was changed on load.
        assertEquals(new String(before, StandardCharsets.UTF_8), Files.readString(config()));
    }

    @Test
    @Order(3)
    void migratesOlderFiles() throws IOException {
        // A file with no configVersion line is treated as older: it is rewritten as version 4 and
        // its 0.20 up offset is replaced by 0.150.
        write("verticalOffsetMeters = 0.20");
        load();
        String unversioned = Files.readString(config());
        assertTrue(unversioned.contains("configVersion = 4"), unversioned);
        assertTrue(unversioned.contains("verticalOffsetMeters = 0.150"), unversioned);

        // Version 3 with an up offset of 0.30 is migrated, the offset is reset to 0.150, and the
        // migration is reported on the console.
        write("configVersion = 3", "trackingMode = \"HEAD_POSITION\"", "rightOffsetMeters = 0", "forwardOffsetMeters = 0",
                "verticalOffsetMeters = 0.30");
        assertTrue(load().contains("Migrated config to version 4"));
        assertTrue(Files.readString(config()).contains("verticalOffsetMeters = 0.150"));

        // Version 3 with 0.25 keeps that value, written as 0.250, while the version is still
        // raised to 4. Migration therefore does not reset every up offset.
        write("configVersion = 3", "trackingMode = \"HEAD_POSITION\"", "rightOffsetMeters = 0", "forwardOffsetMeters = 0",
                "verticalOffsetMeters = 0.25");
        load();
        String kept = Files.readString(config());
        assertTrue(kept.contains("configVersion = 4"), kept);
        assertTrue(kept.contains("verticalOffsetMeters = 0.250"), kept);
    }
}

/*
 * MinecraftVersions against the game version stand-in: the release catalog and an install whose
 * every file is verified, and the metadata or cancellation that stop one.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MinecraftVersionsTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIns.portal();
    }

    @Test
    void catalogSkipsSnapshotsAndInstallVerifiesEveryFile() throws Exception {
        List<MinecraftVersions.Version> catalog = MinecraftVersions.catalog();
        // Only these two ids are expected, in this order, so no other served entry may appear in
        // the catalog.
        assertEquals(List.of("1.21.4", "1.20.6"), catalog.stream().map(MinecraftVersions.Version::id).toList());
        // Deleting the whole root forces every file to be downloaded and verified.
        StandIns.delete(MinecraftVersions.ROOT);
        List<Integer> progress = new ArrayList<>();
        // The cancel check always answers false, so the install runs to the end.
        MinecraftVersions.install(catalog.get(0), progress::add, () -> false);
        Path root = MinecraftVersions.ROOT;
        Path game = StandIns.ROOT.resolve("game");
        // The served client.jar is saved under the version id, as 1.21.4.jar.
        assertArrayEquals(Files.readAllBytes(game.resolve("versions/1.21.4/client.jar")),
                Files.readAllBytes(root.resolve("versions/1.21.4/1.21.4.jar")));
        assertTrue(Files.exists(root.resolve("versions/1.21.4/1.21.4.json")));
        assertTrue(Files.exists(root.resolve("libraries/org/playgame/core/1.0/core-1.0.jar")));
        // The native library is stored with its natives-linux classifier appended to the file
        // name.
        assertTrue(Files.exists(root.resolve("libraries/org/playgame/natives/1.0/natives-1.0-natives-linux.jar")));
        assertTrue(Files.exists(root.resolve("assets/indexes/1.21.4.json")));
        try (var objects = Files.walk(root.resolve("assets/objects"))) {
            // Counts only regular files, so the hash-named subfolders under objects do not add to
            // the count of two.
            assertEquals(2, objects.filter(Files::isRegularFile).count());
        }
        assertEquals(100, progress.get(progress.size() - 1));
    }

    @Test
    void wrongHashOrCancelStopsBeforeTheVersionIsRecorded() throws Exception {
        // Index 1 of the catalog is 1.20.6.
        MinecraftVersions.Version listed = MinecraftVersions.catalog().get(1);
        StandIns.delete(MinecraftVersions.ROOT.resolve("versions/1.20.6"));
        // Keeps the id and metadata address but replaces the expected hash, so the fetched
        // metadata fails its hash check.
        MinecraftVersions.Version tampered = new MinecraftVersions.Version(listed.id(), listed.metadata(), "0".repeat(40));
        assertThrows(IOException.class, () -> MinecraftVersions.install(tampered, percent -> {}, () -> false));
        // A cancel check that always answers true makes install throw InterruptedException.
        assertThrows(InterruptedException.class, () -> MinecraftVersions.install(listed, percent -> {}, () -> true));
        // Neither stopped attempt may leave the version JSON that marks 1.20.6 as installed.
        assertFalse(Files.exists(MinecraftVersions.ROOT.resolve("versions/1.20.6/1.20.6.json")));
    }
}

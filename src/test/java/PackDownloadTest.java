/*
 * PackDownload against the pack archives of the portal stand-in.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackDownloadTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIns.portal();
    }

    @Test
    void savesZipAndMrpackUnderSafeNames(@TempDir Path folder) throws Exception {
        List<Integer> progress = new ArrayList<>();
        // The base name holds a colon and a question mark, and the target packs folder does not
        // exist yet.
        Path zip = PackDownload.fetch("https://portal.example/packs/community-pack.zip", folder.resolve("packs"),
                "1.21.1-Fabric-Community: Pack?", progress::add);
        // Each of those characters becomes an underscore, and the .zip extension comes from the
        // link.
        assertEquals(folder.resolve("packs/1.21.1-Fabric-Community_ Pack_.zip"), zip);
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            assertNotNull(archive.getEntry("mods/README.txt"));
        }
        assertEquals(100, progress.get(progress.size() - 1));
        // The .mrpack link keeps its own extension: base name quilt gives quilt.mrpack.
        Path mrpack = PackDownload.fetch("https://portal.example/packs/community-pack.mrpack", folder, "quilt",
                percent -> {});
        try (ZipFile archive = new ZipFile(mrpack.toFile())) {
            assertEquals("quilt.mrpack", mrpack.getFileName().toString());
            assertNotNull(archive.getEntry("modrinth.index.json"));
        }
    }

    @Test
    void refusesPagesMissingFilesAndPlainLinksLeavingNothing(@TempDir Path folder) throws Exception {
        // The served not-a-pack.zip is not an archive, and fetch reports this with its own
        // NotArchive type.
        assertThrows(PackDownload.NotArchive.class, () -> PackDownload.fetch(
                "https://portal.example/packs/not-a-pack.zip", folder, "page", percent -> {}));
        assertThrows(IOException.class, () -> PackDownload.fetch(
                "https://portal.example/packs/missing.zip", folder, "missing", percent -> {}));
        // The same existing archive over plain http is refused as well.
        assertThrows(IOException.class, () -> PackDownload.fetch(
                "http://portal.example/packs/community-pack.zip", folder, "plain", percent -> {}));
        try (Stream<Path> left = Files.list(folder)) {
            // None of the three refused calls may leave a file, partial or whole, in the folder.
            assertTrue(left.findAny().isEmpty());
        }
    }
}

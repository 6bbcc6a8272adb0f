/*
 * ManagedBuild against the build portal stand-in: the catalog, an install, a re-sync, and the
 * manifests it refuses before writing anything.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagedBuildTest {
    /**
     * Served build folders; each build has a build.properties manifest and a files tree that sync
     * copies from.
     */
    private static final Path SERVED = StandIns.ROOT.resolve("portal/builds");

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIns.portal();
    }

    /**
     * Fetches the catalog again on every call; orElseThrow fails the test with
     * NoSuchElementException when no entry has that id.
     */
    private static ManagedBuild build(String id) throws Exception {
        return ManagedBuild.catalog().stream().filter(build -> build.id().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void catalogThenSyncInstallsEveryFile() throws Exception {
        List<ManagedBuild> catalog = ManagedBuild.catalog();
        assertEquals(List.of("creative-lite", "survival-plus"), catalog.stream().map(ManagedBuild::id).toList());
        // The order asserted just above makes index 1 survival-plus.
        ManagedBuild survival = catalog.get(1);
        assertEquals("Survival Plus", survival.title());
        assertEquals("play.example", survival.server());
        assertEquals(4096, survival.ram());
        // Removing any earlier install makes this sync a fresh install rather than a re-sync.
        StandIns.delete(ManagedBuild.ROOT.resolve("survival-plus"));
        List<Integer> progress = new ArrayList<>();
        Path installed = survival.sync(progress::add);
        assertEquals(ManagedBuild.ROOT.resolve("survival-plus"), installed);
        for (String file : new String[] {"mods/survival-core.jar", "config/survival-core.toml", "servers.dat"}) {
            assertArrayEquals(Files.readAllBytes(SERVED.resolve("survival-plus/files").resolve(file)),
                    Files.readAllBytes(installed.resolve(file)), file);
        }
        // Only the final reported percentage is checked, and it must be 100.
        assertEquals(100, progress.get(progress.size() - 1));
    }

    @Test
    void resyncKeepsMatchingFilesRepairsChangedOnesAndMovesUnlistedMods() throws Exception {
        ManagedBuild survival = build("survival-plus");
        // Syncs first so the install exists whatever order the tests run in.
        Path installed = survival.sync(percent -> {});
        Path mod = installed.resolve("mods/survival-core.jar");
        // A fixed time of 1_000_000_000_000 ms since the epoch; if the re-sync rewrote the
        // matching jar, its modified time would no longer equal this.
        FileTime kept = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(mod, kept);
        Files.writeString(installed.resolve("config/survival-core.toml"), "starting_coins = 999999\n");
        // A jar in mods that the manifest does not list.
        Files.writeString(installed.resolve("mods/old-mod.jar"), "an older mod");
        survival.sync(percent -> {});
        assertEquals(kept, Files.getLastModifiedTime(mod));
        assertArrayEquals(Files.readAllBytes(SERVED.resolve("survival-plus/files/config/survival-core.toml")),
                Files.readAllBytes(installed.resolve("config/survival-core.toml")));
        assertFalse(Files.exists(installed.resolve("mods/old-mod.jar")));
        // Files.walk searches nested folders too, so the check holds however sync arranges files
        // below .mods-backup.
        try (Stream<Path> backups = Files.walk(installed.resolve(".mods-backup"))) {
            assertTrue(backups.anyMatch(path -> path.getFileName().toString().equals("old-mod.jar")));
        }
    }

    @Test
    void refusesBadOrChangedManifestBeforeWriting() throws Exception {
        Path broken = SERVED.resolve("broken");
        // Adds a served build named broken with survival-plus's manifest plus a file in a folder
        // the catalog build does not use.
        Files.createDirectories(broken.resolve("files/extra"));
        Files.copy(SERVED.resolve("survival-plus/build.properties"), broken.resolve("build.properties"));
        Files.writeString(broken.resolve("files/extra/notes.txt"), "outside mods, config and resourcepacks");
        try {
            // Clears any install left by an earlier run so the existence checks below reflect this
            // run only.
            StandIns.delete(ManagedBuild.ROOT.resolve("broken"));
            // The entry is fetched before the manifest is edited, so after the edit it no longer
            // matches the served manifest.
            ManagedBuild listed = build("broken");
            assertThrows(IOException.class, () -> listed.sync(percent -> {}));
            // The refusal must come before sync creates the install folder.
            assertFalse(Files.exists(ManagedBuild.ROOT.resolve("broken")));
            Files.delete(broken.resolve("files/extra/notes.txt"));
            // With the stray file gone, the changed loader_version is the only difference between
            // the served manifest and the listed entry.
            Files.writeString(broken.resolve("build.properties"), Files.readString(broken.resolve("build.properties"))
                    .replace("loader_version=0.16.10", "loader_version=0.17.0"));
            IOException changed = assertThrows(IOException.class, () -> listed.sync(percent -> {}));
            assertEquals("Manifest changed; refresh the catalog", changed.getMessage());
            assertFalse(Files.exists(ManagedBuild.ROOT.resolve("broken")));
        } finally {
            // Runs even when an assertion fails, so the extra build cannot show up in a catalog
            // that another test fetches.
            StandIns.delete(broken);
        }
    }
}

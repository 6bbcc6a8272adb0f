/*
 * The Modpacks page and the install controls in a running window, against the portal and game
 * version stand-ins: managed, bundled and personal builds, and an official version.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModpacksTest {
    /**
     * Bundled builds are saved under Play-Game/packs in this folder.
     */
    private static final Path HOME = Path.of(System.getProperty("user.home"));

    @AfterEach
    void closeWindows() throws Exception {
        Gui.closeAll();
    }

    /**
     * Starts a window, switches to the Modpacks page and waits until the survival-plus row shows,
     * which means the build catalog has loaded.
     */
    private static JFrame modpacks() throws Exception {
        JFrame window = Gui.start();
        Gui.press(Gui.find(window, JToggleButton.class, "Modpacks"));
        Gui.waitFor(() -> Gui.shown(window).contains("Survival Plus · 1.21.4 · Fabric"));
        return window;
    }

    /**
     * Matches the text exactly and keeps only buttons that are showing, so buttons on hidden pages
     * are left out; the list is built on the event thread.
     */
    private static List<JButton> buttons(JFrame window, String text) throws Exception {
        return Gui.onEdt(() -> Gui.all(window, JButton.class, button -> button.isShowing() && text.equals(button.getText())));
    }

    @Test
    void managedBuildInstallsAndTheOverviewFollows() throws Exception {
        JFrame window = modpacks();
        assertTrue(Gui.onEdt(() -> Gui.shown(window)).contains("Community Pack · 1.21.1 · Fabric"));
        StandIns.delete(ManagedBuild.ROOT.resolve("survival-plus"));
        // The second visible Install build button; the test expects it to belong to Survival Plus.
        JButton survival = buttons(window, "Install build").get(1);
        Gui.press(survival);
        // Waits for the status line that sync reports on success.
        Gui.waitFor(() -> Gui.shown(window).contains("Build files are up to date · survival-plus"));
        assertTrue(Files.exists(ManagedBuild.ROOT.resolve("survival-plus/mods/survival-core.jar")));
        Gui.press(Gui.find(window, JToggleButton.class, "Overview"));
        String overview = Gui.onEdt(() -> Gui.shown(window));
        assertTrue(overview.contains("Survival Plus · 1.21.4 · Fabric"), overview);
        JComboBox<?> servers = Gui.find(window, JComboBox.class, "Choose a server");
        // Switching to the Overview page after the install should select the server named in this
        // build.
        assertEquals("Play-Game Survival", servers.getSelectedItem().toString());
    }

    @Test
    void bundledBuildDownloadsIntoPacksFolder() throws Exception {
        JFrame window = modpacks();
        // The file name is made from version, loader and build name, joined by hyphens.
        Path saved = HOME.resolve("Play-Game/packs/1.21.1-Fabric-Community Pack.zip");
        Files.deleteIfExists(saved);
        // The first Download build button belongs to the Community Pack row.
        JButton download = buttons(window, "Download build").get(0);
        Gui.press(download);
        Gui.waitFor(() -> Gui.shown(window).contains("Build saved · 1.21.1-Fabric-Community Pack.zip"));
        assertTrue(Files.size(saved) > 0);
    }

    @Test
    void addMyBuildRefusesBadInputThenImportsMrpack(@TempDir Path folder) throws Exception {
        Path mrpack = folder.resolve("imported.mrpack");
        // A minimal .mrpack holding only modrinth.index.json with a name and minecraft and
        // quilt-loader dependencies.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(mrpack))) {
            zip.putNextEntry(new ZipEntry("modrinth.index.json"));
            zip.write(("{\"name\": \"Imported Pack\", \"dependencies\": {\"minecraft\": \"1.20.6\","
                    + " \"quilt-loader\": \"0.26.0\"}}").getBytes(StandardCharsets.UTF_8));
        }
        JFrame window = modpacks();
        Gui.click(Gui.find(window, JButton.class, "Add my build"));
        JDialog dialog = Gui.dialog("Add a build by link or import an .mrpack file");
        JComboBox<?> versions = Gui.all(dialog, JComboBox.class, box -> true).get(0);
        Gui.waitFor(() -> versions.getItemCount() == 2);
        Gui.onEdt(() -> {
            // The third visible text field takes the link; a plain http link is expected to be
            // refused with the message checked next.
            Gui.all(dialog, JTextField.class, field -> field.isShowing()).get(2).setText("http://portal.example/pack.zip");
            Gui.find(dialog, JButton.class, "＋ Add build").doClick();
            return null;
        });
        assertTrue(Gui.onEdt(() -> Gui.shown(dialog)).contains("Check the build name, version, and source."));
        Gui.click(Gui.find(dialog, JButton.class, "Import .mrpack"));
        JDialog chooser = Gui.dialog("Open");
        Gui.onEdt(() -> {
            // Finds the file chooser inside the Open dialog, selects the archive and approves it,
            // as if the user had picked it.
            JFileChooser files = Gui.all(chooser, JFileChooser.class, found -> true).get(0);
            files.setSelectedFile(mrpack.toFile());
            files.approveSelection();
            return null;
        });
        // The first text field is the build name, which the import fills from the index's name.
        Gui.waitFor(() -> "Imported Pack".equals(Gui.all(dialog, JTextField.class, field -> true).get(0).getText()));
        // The quilt-loader dependency selects the Quilt loader toggle.
        assertTrue(Gui.find(dialog, JToggleButton.class, "Quilt").isSelected());
        Gui.press(Gui.find(dialog, JButton.class, "＋ Add build"));
        // The dialog is disposed once the build is added.
        Gui.waitFor(() -> !dialog.isDisplayable());
        Gui.waitFor(() -> Gui.shown(window).contains("Imported Pack · 1.20.6 · Quilt · Imported Pack"));
        // Personal builds are stored under a node named by the window title's hashCode as unsigned
        // hex; for example a hash of -1 gives ffffffff.
        Preferences custom = Preferences.userNodeForPackage(Launcher.class).node("play-game-builds")
                .node(Integer.toUnsignedString(window.getTitle().hashCode(), 16)).node("custom");
        assertEquals(1, custom.childrenNames().length);
        // Exactly one stored build, and its link is the file URI of the imported archive.
        assertEquals(mrpack.toUri().toString(), custom.node(custom.childrenNames()[0]).get("link", ""));
        List<JButton> downloads = buttons(window, "Download build");
        // The test expects the newly added build's button to be the last one.
        Gui.press(downloads.get(downloads.size() - 1));
        // The saved file keeps the imported archive's own name.
        Gui.waitFor(() -> Gui.shown(window).contains("Build saved · imported.mrpack"));
    }

    @Test
    void officialVersionInstallsWithProgressThenRestoresTheButton() throws Exception {
        JFrame window = Gui.start();
        JComboBox<?> version = Gui.find(window, JComboBox.class, "Minecraft version");
        // The version box is enabled once the release catalog has loaded.
        Gui.waitFor(() -> version.isEnabled());
        // Removing 1.20.6 forces a full install instead of a check of existing files.
        StandIns.delete(MinecraftVersions.ROOT.resolve("versions/1.20.6"));
        JButton install = Gui.find(window, JButton.class, "Install");
        // Selecting, clicking and checking in one event-thread task shows the button label and
        // Mute toggle as the click leaves them, before the install can finish.
        Gui.onEdt(() -> {
            version.setSelectedIndex(1);
            install.doClick();
            assertEquals("Cancel", install.getText());
            assertTrue(Gui.find(window, JToggleButton.class, "Mute").isShowing());
            return null;
        });
        Gui.waitFor(() -> Gui.shown(window).contains("Version files installed · 1.20.6"));
        assertTrue(Files.exists(MinecraftVersions.ROOT.resolve("versions/1.20.6/1.20.6.json")));
        // After the install the button returns from Cancel to Install and the Mute toggle is
        // hidden again.
        assertEquals("Install", install.getText());
        assertFalse(Gui.onEdt(() -> Gui.shown(window)).contains("Mute"));
    }
}

/*
 * Copy IP, the Connect dialog and the Open Minecraft dialog in a running window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectTest {

    /**
     * Disposing every window after each test keeps a leftover frame or dialog from being matched
     * by the next test's Gui.dialog or Gui.showingFrame lookups.
     */
    @AfterEach
    void closeWindows() throws Exception {
        Gui.closeAll();
    }

    @Test
    void copyIpThenConnectDialogLeadsToOpenMinecraft() throws Exception {
        // Gui.start removes the saved preferences before it starts the launcher, so the window
        // comes up as it would on a first run.
        JFrame window = Gui.start();
        // press waits until the button's listeners have run, so the clipboard read below sees the
        // copied address.
        Gui.press(Gui.find(window, JButton.class, "Copy IP"));
        assertEquals("play.example", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        // Connect opens a modal dialog, so it is clicked with a later event; a waiting press would
        // block this thread inside invokeAndWait.
        Gui.click(Gui.find(window, JButton.class, "Connect"));
        JDialog connect = Gui.dialog("Connect to server");
        // The dialog's texts are read on the event thread, where Swing components are meant to be
        // read.
        assertTrue(Gui.onEdt(() -> Gui.shown(connect)).contains("Address copied."));
        Gui.click(Gui.find(connect, JButton.class, "Open Minecraft Launcher"));
        JDialog open = Gui.dialog("Open installed Minecraft");
        // The Connect dialog must be closed once the Open dialog appears, so the two dialogs are
        // never stacked.
        assertFalse(connect.isShowing());
        // No client is found in the standard folders on the test machine, so the dialog says so
        // and leaves Launch disabled.
        assertTrue(Gui.onEdt(() -> Gui.shown(open)).contains("Not found in standard installation folders"));
        assertFalse(Gui.find(open, JButton.class, "Launch").isEnabled());
        Gui.click(Gui.find(open, JButton.class, "Cancel"));
        // The test waits for the dialog to close so that its modal loop has ended before the
        // windows are disposed.
        Gui.waitFor(() -> !open.isShowing());
    }

    @Test
    void openMinecraftStartsChosenJarAndRefusesOtherFiles(@TempDir Path folder) throws Exception {
        // This file exists but has the wrong extension, so it is refused by its name alone.
        Path text = Files.writeString(folder.resolve("client.txt"), "not a client");
        Path jar = folder.resolve("client.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The jar holds only a manifest; it just needs to exist under a .jar name for the dialog
        // to accept it.
        try (OutputStream output = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            output.flush();
        }
        JFrame window = Gui.start();
        Gui.click(Gui.find(window, JButton.class, "Open Minecraft"));
        JDialog dialog = Gui.dialog("Open installed Minecraft");
        // The path field is taken as the first text field in component order.
        JTextField path = Gui.all(dialog, JTextField.class, field -> true).get(0);
        // Each pair is a path and the message that its refusal shows: the .txt file fails on its
        // extension, and missing.jar fails because it does not exist.
        String[][] refusals = {{text.toString(), "An .exe or .jar file is required."},
                {folder.resolve("missing.jar").toString(), "Choose an existing .exe or .jar client file."}};
        for (String[] refusal : refusals) {
            Gui.onEdt(() -> {
                path.setText(refusal[0]);
                return null;
            });
            Gui.click(Gui.find(dialog, JButton.class, "Open Minecraft"));
            JDialog message = Gui.dialog(refusal[1]);
            Gui.click(Gui.find(message, JButton.class, "OK"));
            Gui.waitFor(() -> !message.isShowing());
            // After a refusal the path dialog stays open, so the user can correct the path.
            assertTrue(dialog.isShowing());
        }
        Gui.onEdt(() -> {
            path.setText(jar.toString());
            return null;
        });
        Gui.click(Gui.find(dialog, JButton.class, "Open Minecraft"));
        // An accepted jar disposes the dialog, which makes it no longer displayable rather than
        // only hidden.
        Gui.waitFor(() -> !dialog.isDisplayable());
    }
}

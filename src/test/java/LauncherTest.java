/*
 * The launcher's start: the headless check, the window built from project.xml, its chrome, the
 * language switch and the navigation between pages.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LauncherTest {

    @AfterEach
    void closeWindows() throws Exception {
        Gui.closeAll();
    }

    @Test
    void checkPrintsTitleAndDecodesArt() throws Exception {
        // System.out is restored in finally, so a failing main cannot leave the output redirected
        // for later tests.
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Launcher.main(new String[] {"--check"});
        } finally {
            System.setOut(original);
        }
        // Other threads may print too (the stand-in logs its requests), so the title is looked up
        // as a line of its own.
        String lines = printed.toString(StandardCharsets.UTF_8);
        assertTrue(lines.lines().anyMatch("Play-Game Community Launcher"::equals), lines);
        // image is private and is reached through reflection; a non-null result means the named
        // art decoded.
        assertNotNull(Gui.call("image", "logo"));
        assertNotNull(Gui.call("image", "background"));
    }

    @Test
    void windowIsBuiltFromProjectXml() throws Exception {
        JFrame window = Gui.start();
        assertEquals("Play-Game Community Launcher", window.getTitle());
        // The window has no system frame, which is why the next test drives the launcher's own
        // resize grip and drag area.
        assertTrue(window.isUndecorated());
        String shown = Gui.onEdt(() -> Gui.shown(window));
        assertTrue(shown.contains("Project verified"), shown);
        // A JComboBox is neither a button, a label nor a text field, so Gui.text matches it by its
        // accessible name.
        JComboBox<?> servers = Gui.find(window, JComboBox.class, "Choose a server");
        assertEquals(2, servers.getItemCount());
        assertEquals("Play-Game Creative", Gui.onEdt(() -> servers.getItemAt(1).toString()));
        assertTrue(shown.contains("Community Pack · 1.21.1 · Fabric"), shown);
    }

    @Test
    void chromeDragsAndResizes() throws Exception {
        JFrame window = Gui.start();
        // A fixed position and size make the expected numbers below exact.
        Gui.onEdt(() -> {
            window.setLocation(100, 100);
            window.setSize(1000, 600);
            return null;
        });
        JLabel grip = Gui.waitFor(() -> Gui.find(window, JLabel.class, "◢"));
        Gui.onEdt(() -> {
            Point corner = window.getLocationOnScreen();
            // The pointer lands at the window origin plus 1100 by 700, and the asserted size shows
            // that the grip makes the window reach the pointer: 1100 wide, 700 high.
            grip.dispatchEvent(new MouseEvent(grip, MouseEvent.MOUSE_DRAGGED, 0, 0, 1, 1,
                    corner.x + 1100, corner.y + 700, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        // dispatchEvent handled the drag on the event thread before onEdt returned, so the new
        // size can be read right away.
        assertEquals(1100, window.getWidth());
        assertEquals(700, window.getHeight());
        // The drag area is the first label that has motion listeners and empty text.
        JLabel dragArea = Gui.all(window, JLabel.class, label -> label.getMouseMotionListeners().length > 0
                && "".equals(label.getText())).get(0);
        Gui.onEdt(() -> {
            Point start = window.getLocationOnScreen();
            // The press lands at origin plus (50, 10) and the drag at origin plus (150, 60), an
            // offset of (100, 50), so the window moves from (100, 100) to (200, 150).
            dragArea.dispatchEvent(new MouseEvent(dragArea, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5,
                    start.x + 50, start.y + 10, 1, false, MouseEvent.BUTTON1));
            dragArea.dispatchEvent(new MouseEvent(dragArea, MouseEvent.MOUSE_DRAGGED, 0, 0, 5, 5,
                    start.x + 150, start.y + 60, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(new Point(200, 150), window.getLocation());
    }

    @Test
    void languageSwitchRebuildsWindowAndIsRemembered() throws Exception {
        JFrame window = Gui.start();
        JButton flag = Gui.find(window, JButton.class, "Switch to Ukrainian");
        Gui.press(flag);
        // The language switch builds a new frame; showingFrame skips the old one, and the old one
        // must then become undisplayable.
        JFrame rebuilt = Gui.waitFor(() -> Gui.showingFrame(window));
        Gui.waitFor(() -> !window.isDisplayable());
        assertTrue(Gui.onEdt(() -> Gui.shown(rebuilt)).contains("Проєкт підтверджено"));
        // Gui.start removed the preference node before this test, so "uk" can only have come from
        // this switch.
        assertEquals("uk", Preferences.userNodeForPackage(Launcher.class).get("ui-language", ""));
    }

    @Test
    void navigationSwitchesPages() throws Exception {
        JFrame window = Gui.start();
        JToggleButton servers = Gui.find(window, JToggleButton.class, "Servers");
        Gui.press(servers);
        // The search field has no visible label text, so it is matched by its accessible name.
        Component search = Gui.waitFor(() -> Gui.all(window, JTextField.class, field -> field.isShowing()
                && "Find a server".equals(field.getAccessibleContext().getAccessibleName()))
                .stream().findFirst().orElse(null));
        assertTrue(search.isShowing());
        // Each pair is a navigation button and a text that only its page shows.
        String[][] pages = {{"News", "Project news"}, {"Modpacks", "Client builds"},
                {"How to connect", "Step-by-step guide to joining the server"}, {"Overview", "Profile and skin"}};
        for (String[] page : pages) {
            JToggleButton button = Gui.find(window, JToggleButton.class, page[0]);
            Gui.press(button);
            String shown = Gui.onEdt(() -> Gui.shown(window));
            assertTrue(shown.contains(page[1]), page[0]);
            // The Servers search field is hidden on every other page, which shows that pages
            // replace each other instead of stacking.
            assertFalse(search.isShowing());
        }
    }
}

/*
 * The overview status card and the Servers page in a running window, with the game server
 * stand-in answering for play.example, nothing answering for creative.example:25566 and the
 * sponsored feed promoting play.example and a partner server.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.prefs.Preferences;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerPageTest {
    private static ServerSocket play;
    private JFrame window;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Answers on 25565 with the status described in play.properties.
        play = GameServerStub.start(Path.of("stubs/servers/play.properties"), 25565);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        play.close();
        Gui.closeAll();
    }

    @BeforeEach
    void openServers() throws Exception {
        window = Gui.start();
        Gui.waitFor(() -> Gui.shown(window).contains("7 / 100 players"));
        JToggleButton servers = Gui.find(window, JToggleButton.class, "Servers");
        Gui.press(servers);
        // Splitting with limit -1 keeps the trailing pieces, so two markers give three parts; the
        // wait ends once exactly two servers show No response.
        Gui.waitFor(() -> Gui.shown(window).split("● No response", -1).length == 3);
    }

    @Test
    void cardsShowStatusOrNoResponse() throws Exception {
        String shown = Gui.onEdt(() -> Gui.shown(window));
        assertTrue(shown.contains("Paper 1.21.4"), shown);
        assertTrue(shown.contains("Survival · 7"), shown);
        assertTrue(shown.contains("Oksana"), shown);
        // The stand-in sends a blank spacing line before Mykola, which gets no initial.
        assertTrue(shown.contains("Mykola"), shown);
        // (?s) lets .* span line breaks; the line needs two spaces on each side of the dot and a
        // whole number of milliseconds.
        assertTrue(shown.matches("(?s).*● Online {2}· {2}[0-9]+ ms.*"), shown);
    }

    @Test
    void searchCategoryVersionAndSortNarrowTheList() throws Exception {
        // The search field is found by its accessible name.
        JTextField search = Gui.all(window, JTextField.class,
                field -> "Find a server".equals(field.getAccessibleContext().getAccessibleName())).get(0);
        Gui.onEdt(() -> {
            search.setText("creative");
            return null;
        });
        // Searching creative hides the survival server.
        assertFalse(Gui.onEdt(() -> Gui.shown(window)).contains("Play-Game Survival"));
        Gui.onEdt(() -> {
            search.setText("economy");
            return null;
        });
        // Economy appears only in the survival server's description, so a match on description
        // text keeps it in the list.
        assertTrue(Gui.onEdt(() -> Gui.shown(window)).contains("Play-Game Survival"));
        Gui.onEdt(() -> {
            search.setText("");
            Gui.find(window, JToggleButton.class, "Survival · 7").doClick();
            return null;
        });
        // With the search cleared, the Survival category toggle hides the creative server.
        assertFalse(Gui.onEdt(() -> Gui.shown(window)).contains("Play-Game Creative"));
        // The version box is told apart by its All versions first item.
        JComboBox<?> version = Gui.all(window, JComboBox.class, box -> box.getItemCount() > 1
                && "All versions".equals(box.getItemAt(0))).get(0);
        Gui.onEdt(() -> {
            Gui.find(window, JToggleButton.class, "All").doClick();
            version.setSelectedItem("1.21");
            return null;
        });
        String filtered = Gui.onEdt(() -> Gui.shown(window));
        // With the category back at All, version 1.21 alone keeps survival and drops creative.
        assertTrue(filtered.contains("Play-Game Survival") && !filtered.contains("Play-Game Creative"), filtered);
        JComboBox<?> sort = Gui.all(window, JComboBox.class, box -> "Most players".equals(box.getItemAt(0))).get(0);
        Gui.onEdt(() -> {
            // Resets the version filter so all three servers take part in the sort.
            version.setSelectedIndex(0);
            sort.setSelectedItem("By name");
            return null;
        });
        // Promoted servers stay first; among them the name now decides.
        String sorted = Gui.onEdt(() -> Gui.shown(window));
        assertTrue(sorted.indexOf("Partner SkyBlock") < sorted.indexOf("Play-Game Survival"), sorted);
        assertTrue(sorted.indexOf("Play-Game Survival") < sorted.indexOf("Play-Game Creative"), sorted);
    }

    @Test
    void addServerRefusesRepeatedAddressThenSaves() throws Exception {
        // The form is expected to reject an address that differs from a listed one only in letter
        // case.
        Gui.click(Gui.find(window, JButton.class, "Add server"));
        JDialog form = Gui.dialog("IP or hostname with optional port");
        Gui.onEdt(() -> {
            Gui.all(form, JTextField.class, field -> true).get(1).setText("PLAY.example");
            return null;
        });
        Gui.click(Gui.find(form, JButton.class, "OK"));
        JDialog refused = Gui.dialog("Enter a valid address that is not already in the list.");
        Gui.click(Gui.find(refused, JButton.class, "OK"));
        // After the refusal the form opens again.
        JDialog again = Gui.dialog("IP or hostname with optional port");
        Gui.onEdt(() -> {
            // The first field is the name and the second the address.
            Gui.all(again, JTextField.class, field -> true).get(0).setText("Local");
            Gui.all(again, JTextField.class, field -> true).get(1).setText("localhost:25565");
            return null;
        });
        Gui.click(Gui.find(again, JButton.class, "OK"));
        Gui.waitFor(() -> Gui.shown(window).contains("localhost:25565"));
        // Personal servers are stored under a node named by the window title's hashCode as
        // unsigned hex, in numbered address and name keys.
        Preferences saved = Preferences.userNodeForPackage(Launcher.class).node("play-game-servers")
                .node(Integer.toUnsignedString(window.getTitle().hashCode(), 16));
        assertEquals("localhost:25565", saved.get("address0", ""));
        assertEquals("Local", saved.get("name0", ""));
    }

    @Test
    void addServerStopsWhenTwelveAreSaved() throws Exception {
        Preferences saved = Preferences.userNodeForPackage(Launcher.class).node("play-game-servers")
                .node(Integer.toUnsignedString(window.getTitle().hashCode(), 16));
        // Fills slots 0 to 11, so twelve personal servers are already saved.
        for (int slot = 0; slot < 12; slot++) saved.put("address" + slot, "saved" + slot + ".example");
        Gui.click(Gui.find(window, JButton.class, "Add server"));
        JDialog form = Gui.dialog("IP or hostname with optional port");
        Gui.onEdt(() -> {
            Gui.all(form, JTextField.class, field -> true).get(1).setText("thirteenth.example");
            return null;
        });
        Gui.click(Gui.find(form, JButton.class, "OK"));
        JDialog full = Gui.dialog("Up to 12 personal servers can be saved.");
        Gui.click(Gui.find(full, JButton.class, "OK"));
        Gui.waitFor(() -> !full.isShowing());
        // The refused thirteenth address never reaches the list.
        assertFalse(Gui.onEdt(() -> Gui.shown(window)).contains("thirteenth.example"));
    }
}

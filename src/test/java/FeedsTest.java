/*
 * The news and sponsored feeds through Launcher's own fetch code and in a running window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FeedsTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIns.portal();
    }

    @AfterEach
    void closeWindows() throws Exception {
        Gui.closeAll();
    }

    /**
     * project.xml is read from the same classpath resource as Launcher's, in the XML properties
     * format.
     */
    private static Properties project() throws IOException {
        Properties project = new Properties();
        try (InputStream input = Launcher.class.getResourceAsStream("/project.xml")) {
            project.loadFromXML(input);
        }
        return project;
    }

    @Test
    void liveNewsComesFirstAndRepeatedLinksAreDropped() throws Exception {
        Properties project = project();
        // liveNews is private, so it is invoked by reflection with the news_feed link and the
        // bundled properties, and it returns the merged set.
        Properties merged = (Properties) Gui.call("liveNews", project.getProperty("news_feed"), project);
        // Keys have the form news.<item>.<field>. The feed's items take the lowest indexes, and a
        // bundled item whose link repeats a live one is dropped, which is why there is no news.3.
        assertEquals("Server maintenance on Friday", merged.getProperty("news.0.0"));
        assertEquals("Admins", merged.getProperty("news.0.3"));
        assertEquals("Survival season opens (live)", merged.getProperty("news.1.0"));
        assertEquals("Creative contest", merged.getProperty("news.2.0"));
        assertNull(merged.getProperty("news.3.0"));
    }

    @Test
    void fetchRefusesPlainHttpMissingAndOversizedFeeds() {
        for (Object[] feed : new Object[][] {{"http://portal.example/feeds/news.xml", 65536},
                {"https://portal.example/feeds/none.xml", 65536}, {"https://portal.example/feeds/news.xml", 100}}) {
            // Reflection wraps whatever fetchProperties throws in an InvocationTargetException, so
            // its cause is what gets checked.
            InvocationTargetException failure = assertThrows(InvocationTargetException.class,
                    () -> Gui.call("fetchProperties", feed));
            // The link is used as the failure message, to show which row failed.
            assertTrue(failure.getCause() instanceof IOException, String.valueOf(feed[0]));
        }
    }

    @Test
    void newsPageShowsFeedAndBundledItems() throws Exception {
        JFrame window = Gui.start();
        Gui.press(Gui.find(window, JToggleButton.class, "News"));
        // Feed items may show up after the page itself, so the page text is polled until a feed
        // title appears.
        String shown = Gui.waitFor(() -> {
            String texts = Gui.shown(window);
            return texts.contains("Server maintenance on Friday") ? texts : null;
        });
        assertTrue(shown.contains("Creative contest"), shown);
        assertTrue(shown.contains("Read full story  →"), shown);
    }

    @Test
    void sponsoredFeedPromotesServersAndPostsEachImpressionOnce() throws Exception {
        Path log = StandIns.RUN.resolve("impressions.log");
        // Posts from a window of an earlier test may still be on their way.
        Thread.sleep(1500);
        // Only lines added after this count are checked, which keeps posts from earlier tests out
        // of the result.
        long before = Files.exists(log) ? Files.readAllLines(log).size() : 0;
        JFrame window = Gui.start();
        Gui.waitFor(() -> Gui.shown(window).contains("Recommended servers · Advertisement"));
        Gui.press(Gui.find(window, JToggleButton.class, "Servers"));
        String shown = Gui.waitFor(() -> {
            String texts = Gui.shown(window);
            // The test waits for both the partner server and a No response status line before it
            // reads the page.
            return texts.contains("Partner SkyBlock") && texts.contains("● No response") ? texts : null;
        });
        assertTrue(shown.contains("from 150.5 UAH / 30 days"), shown);
        assertTrue(shown.contains("TOP · SPONSORED"), shown);
        assertTrue(shown.contains("About server"), shown);
        Gui.waitFor(() -> {
            try {
                return Files.exists(log) && Files.readAllLines(log).size() - before >= 2;
            } catch (IOException unreadable) {
                return false;
            }
        });
        // The extra second gives any duplicate post time to arrive, so the exact-once counts below
        // would catch it.
        Thread.sleep(1000);
        var added = Files.readAllLines(log).stream().skip(before).toList();
        assertEquals(1, added.stream().filter(line -> line.endsWith("/impressions/survival")).count(), added.toString());
        assertEquals(1, added.stream().filter(line -> line.endsWith("/impressions/partner-skyblock")).count());
    }
}

/*
 * ServerStatus against the game server stand-in: what it reads from a status answer, and the
 * addresses it refuses.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerStatusTest {
    private static ServerSocket server;

    @BeforeAll
    static void startStandIn() throws IOException {
        // Port 0 lets the system choose a free port, read back through getLocalPort.
        server = GameServerStub.start(Path.of("stubs/servers/play.properties"), 0);
    }

    @AfterAll
    static void stopStandIn() throws IOException {
        server.close();
    }

    @Test
    void readsStatusFromServer() throws IOException {
        ServerStatus.Result result = ServerStatus.check("localhost:" + server.getLocalPort(), false);
        assertEquals(7, result.connected());
        assertEquals(100, result.slots());
        assertEquals("Paper 1.21.4", result.version());
        assertEquals("Play-Game Survival: economy, quests and PvP arenas", result.description());
        // The sample keeps the blank entry in its place instead of dropping it.
        assertEquals(List.of("Oksana", "Taras", "", "Mykola"), result.sample());
        assertNotNull(result.icon());
        assertEquals(64, result.icon().getWidth());
        assertTrue(result.milliseconds() >= 0);
    }

    @Test
    void refusesLoopbackForPublicOnlyChecks() {
        // Both the IPv4 name and the IPv6 loopback in brackets are refused when the check is
        // limited to public addresses.
        assertThrows(IOException.class, () -> ServerStatus.check("localhost:" + server.getLocalPort(), true));
        assertThrows(IOException.class, () -> ServerStatus.check("[::1]:" + server.getLocalPort(), true));
    }

    @Test
    void failsOnMalformedAddressOrSilentPort() throws IOException {
        // Empty, a port above 65535, a port that is not a number, an unclosed bracket, and a space
        // inside the host.
        for (String address : new String[] {"", "localhost:70000", "localhost:port", "[::1", "a b"}) {
            assertThrows(IOException.class, () -> ServerStatus.check(address, false), address);
        }
        int closed;
        // Binds a free port and releases it at once, so the check then targets a port with no
        // listener.
        try (ServerSocket unused = new ServerSocket(0)) {
            closed = unused.getLocalPort();
        }
        assertThrows(IOException.class, () -> ServerStatus.check("127.0.0.1:" + closed, false));
    }
}

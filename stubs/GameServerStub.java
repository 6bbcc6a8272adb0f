/*
 * Stand-in for a Minecraft Java Edition game server, for the launcher's status checks only. It
 * listens on 127.0.0.1 at the port it is given and answers the server list ping as the protocol
 * describes: a handshake with next state 1, a status request answered with JSON, and a ping
 * answered with the same payload. The status is built from a settings file such as
 * stubs/servers/play.properties: version, protocol, max, online, sample (comma-separated names,
 * where an empty one is the blank spacing line that servers send), motd and an optional favicon
 * PNG beside the file. There is no game: login attempts are closed.
 *
 * Run: java -cp target/launcher.jar stubs/GameServerStub.java stubs/servers/play.properties 25565
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class GameServerStub {

    public static void main(String[] arguments) throws IOException {
        ServerSocket server = start(Path.of(arguments[0]), Integer.parseInt(arguments[1]));
        System.out.println("Game server stand-in for " + arguments[0] + " on 127.0.0.1:" + server.getLocalPort());
    }

    /**
     * Port 0 picks a free port; getLocalPort() tells which. Closing the socket stops the stand-in.
     */
    static ServerSocket start(Path settings, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> answer(client, settings)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "game-server-stand-in");
        acceptor.start();
        return server;
    }

    private static void answer(Socket client, Path settings) {
        try (client) {
            client.setSoTimeout(10000);
            DataInputStream input = new DataInputStream(client.getInputStream());
            OutputStream output = client.getOutputStream();
            DataInputStream handshake = packet(input);
            if (readVarInt(handshake) != 0) return;
            readVarInt(handshake);
            handshake.skipNBytes(readVarInt(handshake) + 2L);
            if (readVarInt(handshake) != 1) return;
            if (readVarInt(packet(input)) != 0) return;
            byte[] json = status(settings).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            writeVarInt(response, 0);
            writeVarInt(response, json.length);
            response.write(json);
            send(output, response.toByteArray());
            DataInputStream ping = packet(input);
            if (readVarInt(ping) != 1) return;
            ByteArrayOutputStream pong = new ByteArrayOutputStream();
            pong.write(1);
            pong.write(ping.readNBytes(8));
            send(output, pong.toByteArray());
        } catch (IOException ended) {
            // The client went away or sent something else; the next connection starts afresh.
        }
    }

    /**
     * Read on every request, so an edited settings file shows at the next status check.
     */
    private static String status(Path settings) throws IOException {
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(settings)) {
            values.load(reader);
        }
        JsonObject version = new JsonObject();
        version.addProperty("name", values.getProperty("version", ""));
        version.addProperty("protocol", Integer.parseInt(values.getProperty("protocol", "0")));
        JsonArray sample = new JsonArray();
        String names = values.getProperty("sample", "");
        for (String name : names.isEmpty() ? new String[0] : names.split(",")) {
            JsonObject player = new JsonObject();
            player.addProperty("name", name.strip());
            player.addProperty("id", UUID.nameUUIDFromBytes(name.strip().getBytes(StandardCharsets.UTF_8)).toString());
            sample.add(player);
        }
        JsonObject players = new JsonObject();
        players.addProperty("max", Integer.parseInt(values.getProperty("max", "0")));
        players.addProperty("online", Integer.parseInt(values.getProperty("online", "0")));
        players.add("sample", sample);
        JsonObject description = new JsonObject();
        description.addProperty("text", values.getProperty("motd", ""));
        JsonObject status = new JsonObject();
        status.add("version", version);
        status.add("players", players);
        status.add("description", description);
        String favicon = values.getProperty("favicon");
        if (favicon != null) {
            status.addProperty("favicon", "data:image/png;base64,"
                    + Base64.getEncoder().encodeToString(Files.readAllBytes(settings.resolveSibling(favicon))));
        }
        return status.toString();
    }

    private static DataInputStream packet(DataInputStream input) throws IOException {
        int length = readVarInt(input);
        if (length < 1 || length > 32767) throw new IOException("Unexpected packet length");
        return new DataInputStream(new ByteArrayInputStream(input.readNBytes(length)));
    }

    private static void send(OutputStream output, byte[] packet) throws IOException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        writeVarInt(framed, packet.length);
        framed.write(packet);
        output.write(framed.toByteArray());
        output.flush();
    }

    private static void writeVarInt(ByteArrayOutputStream output, int value) {
        while ((value & ~0x7f) != 0) {
            output.write(value & 0x7f | 0x80);
            value >>>= 7;
        }
        output.write(value);
    }

    private static int readVarInt(InputStream input) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int next = input.read();
            if (next < 0) throw new IOException("Connection closed");
            value |= (next & 0x7f) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }
}

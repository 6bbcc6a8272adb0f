/*
 * Asks a Minecraft Java Edition server for its status through the server list ping: a handshake
 * whose next state is 1, a status request answered with a JSON document, then a ping whose echo
 * times the round trip. check() parses the address, optionally refuses hosts that resolve to
 * addresses outside the public internet, and reads players, version, MOTD, player sample and
 * favicon from the answer. Every failure, including a timeout, is an IOException.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class ServerStatus {
    /**
     * host, host:port, [v6] or [v6]:port; group 1 is a bracketed address, group 2 a plain host.
     */
    private static final Pattern ADDRESS = Pattern.compile("(?:\\[([0-9A-Fa-f:.]+)]|([^:\\[\\]\\s]+))(?::([0-9]{1,5}))?");
    private static final int TIMEOUT = 5000;
    /**
     * The status JSON may carry a favicon, so it is capped at 1 MiB rather than a few kilobytes.
     */
    private static final int RESPONSE_LIMIT = 1024 * 1024;

    /**
     * connected is -1 and slots 0 when the server does not report players; icon is null without a
     * decodable favicon.
     */
    record Result(int connected, int slots, long milliseconds, String version, String description,
            List<String> sample, BufferedImage icon) {}

    static Result check(String address, boolean publicServerOnly) throws IOException {
        Matcher matcher = ADDRESS.matcher(address.strip());
        if (!matcher.matches()) throw new IOException("Invalid server address");
        String host = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        int port = matcher.group(3) == null ? 25565 : Integer.parseInt(matcher.group(3));
        if (port < 1 || port > 65535) throw new IOException("Invalid server port");
        InetAddress[] resolved = InetAddress.getAllByName(host);
        // Every address is checked, and the socket then uses the first of those checked, so a
        // second lookup cannot swap in a private one.
        if (publicServerOnly) {
            for (InetAddress candidate : resolved) {
                if (!isPublic(candidate)) throw new IOException("Server address is not public");
            }
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(resolved[0], port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            DataInputStream input = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            writeVarInt(handshake, 0);
            writeVarInt(handshake, -1);
            byte[] name = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(handshake, name.length);
            handshake.write(name);
            handshake.write(port >> 8);
            handshake.write(port);
            writeVarInt(handshake, 1);
            send(output, handshake.toByteArray());
            send(output, new byte[] {0});
            DataInputStream status = new DataInputStream(new ByteArrayInputStream(packet(input)));
            if (readVarInt(status) != 0) throw new IOException("Unexpected status packet");
            int length = readVarInt(status);
            if (length < 0 || length > status.available()) throw new IOException("Invalid status length");
            JsonObject json = JsonParser.parseString(new String(status.readNBytes(length), StandardCharsets.UTF_8))
                    .getAsJsonObject();

            long started = System.nanoTime();
            ByteArrayOutputStream ping = new ByteArrayOutputStream();
            ping.write(1);
            new DataOutputStream(ping).writeLong(started);
            send(output, ping.toByteArray());
            DataInputStream pong = new DataInputStream(new ByteArrayInputStream(packet(input)));
            if (readVarInt(pong) != 1 || pong.readLong() != started) throw new IOException("Unexpected pong");
            long milliseconds = (System.nanoTime() - started) / 1_000_000;
            return parse(json, milliseconds);
        } catch (RuntimeException malformed) {
            // Gson reports malformed or wrongly typed JSON with unchecked exceptions.
            throw new IOException("Invalid status response", malformed);
        }
    }

    private static Result parse(JsonObject json, long milliseconds) {
        JsonObject version = json.has("version") ? json.getAsJsonObject("version") : new JsonObject();
        JsonObject players = json.has("players") ? json.getAsJsonObject("players") : new JsonObject();
        List<String> sample = new ArrayList<>();
        if (players.has("sample")) {
            for (JsonElement player : players.getAsJsonArray("sample")) {
                JsonObject entry = player.getAsJsonObject();
                if (entry.has("name")) sample.add(entry.get("name").getAsString());
            }
        }
        BufferedImage icon = null;
        String favicon = json.has("favicon") ? json.get("favicon").getAsString() : "";
        if (favicon.startsWith("data:image/png;base64,")) {
            try {
                icon = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder()
                        .decode(favicon.substring("data:image/png;base64,".length()))));
            } catch (IOException | IllegalArgumentException undecodable) {
                icon = null;
            }
        }
        return new Result(players.has("online") ? players.get("online").getAsInt() : -1,
                players.has("max") ? players.get("max").getAsInt() : 0, milliseconds,
                version.has("name") ? version.get("name").getAsString() : "",
                json.has("description") ? text(json.get("description")) : "", List.copyOf(sample), icon);
    }

    /**
     * A description is a plain string or a chat object whose text is followed by its extra parts,
     * each of which may nest further.
     */
    private static String text(JsonElement component) {
        if (component.isJsonPrimitive()) return component.getAsString();
        StringBuilder joined = new StringBuilder();
        if (component.isJsonArray()) {
            for (JsonElement part : component.getAsJsonArray()) joined.append(text(part));
        } else if (component.isJsonObject()) {
            JsonObject object = component.getAsJsonObject();
            if (object.has("text")) joined.append(object.get("text").getAsString());
            if (object.has("extra")) joined.append(text(object.get("extra")));
        }
        return joined.toString();
    }

    /**
     * Loopback, any-local, link-local, site-local, multicast and IPv6 unique-local (fc00::/7)
     * addresses are not public.
     */
    private static boolean isPublic(InetAddress address) {
        return !(address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()
                || address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
    }

    private static void send(DataOutputStream output, byte[] packet) throws IOException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        writeVarInt(framed, packet.length);
        framed.write(packet);
        output.write(framed.toByteArray());
        output.flush();
    }

    /**
     * Reads one length-prefixed packet, refusing a length above the response limit before reading
     * its body.
     */
    private static byte[] packet(DataInputStream input) throws IOException {
        int length = readVarInt(input);
        if (length < 1 || length > RESPONSE_LIMIT) throw new IOException("Invalid packet length");
        return input.readNBytes(length);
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

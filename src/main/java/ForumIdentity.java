/*
 * Links the launcher to a forum account through a browser hand-off and returns the account's
 * numeric id and name. request() makes a random proof and its SHA-256 challenge. The challenge
 * goes out in the browser URL, while await() keeps the proof and posts it until the server answers
 * with a profile. Callers open browserUrl() and then call await() on the same Request.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;

record ForumIdentity(int id, String name) {

    private static final String BUILDER = "https://portal.example/launcher-builder/";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /**
     * proof is 64 lowercase hex characters from 32 random bytes, and challenge is the 64-character
     * hex SHA-256 of proof. The proof travels only in await()'s POST body, never in the URL.
     */
    record Request(String proof, String challenge) {
        URI browserUrl() {
            return URI.create(BUILDER + "?launcherConnect=" + challenge);
        }

        String displayCode() {
            // Takes the first 8 of the challenge's 64 hex characters, so "3fa9c01e..." becomes
            // "3FA9C01E". Locale.ROOT keeps the upper-casing independent of the default locale.
            return challenge.substring(0, 8).toUpperCase(Locale.ROOT);
        }

        ForumIdentity await() throws Exception {
            var request = HttpRequest.newBuilder(URI.create(BUILDER + "?launcherProfile=1"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .timeout(Duration.ofSeconds(12))
                    .POST(HttpRequest.BodyPublishers.ofString("proof=" + proof))
                    .build();
            // The deadline is checked before each poll, so a request started just before five
            // minutes can still run up to its 12-second timeout. With 3-second sleeps and quick
            // responses, that is about 100 polls at most.
            long deadline = System.nanoTime() + Duration.ofMinutes(5).toNanos();
            while (System.nanoTime() < deadline) {
                HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject value = JsonParser.parseString(response.body()).getAsJsonObject();
                    int id = value.get("id").getAsInt();
                    String name = value.get("name").getAsString();
                    if (id <= 0 || name.isBlank() || name.length() > 255) throw new IOException("Invalid profile");
                    return new ForumIdentity(id, name);
                }
                // 202 means the sign-in is still pending and leads to another poll after three
                // seconds. Any other status ends the wait at once.
                if (response.statusCode() != 202) throw new IOException("Forum sign-in unavailable");
                Thread.sleep(3000);
            }
            throw new IOException("Forum sign-in expired");
        }
    }

    static Request request() throws Exception {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        String proof = HexFormat.of().formatHex(secret);
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(proof.getBytes(StandardCharsets.US_ASCII));
        return new Request(proof, HexFormat.of().formatHex(hash));
    }
}

/*
 * Lists released game versions from the published version manifest and installs one version's
 * client jar, libraries, native classifiers for this OS and asset objects under the user's home
 * directory. install() checks the version metadata against the SHA-1 from the catalog and turns
 * every listed file into a FileTask. Each task goes to download(), which reuses a matching
 * existing file or fetches a verified copy through open() and digest(). The version JSON is
 * written last. All network access goes through open(), which accepts only https requests to a
 * fixed set of hosts.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class MinecraftVersions {
    private static final URI MANIFEST = URI.create(
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(12))
            .build();
    static final Path ROOT = Path.of(System.getProperty("user.home"), ".minecrafter", "minecraft");

    /**
     * metadata is the per-version JSON address and hash is its SHA-1 from the manifest. toString
     * returns only the id, so the record can be shown directly in a list.
     */
    record Version(String id, URI metadata, String hash) {
        @Override public String toString() {
            return id;
        }
    }

    /**
     * Record equality covers all four fields, which lets the LinkedHashSet in install() drop tasks
     * listed twice.
     */
    private record FileTask(URI url, Path target, String sha1, long size) {}

    static List<Version> catalog() throws IOException, InterruptedException {
        var list = new ArrayList<Version>();
        // The manifest is capped at 4 MiB. Only entries of type "release" with a plain id are
        // kept, in manifest order: letters, digits and . _ + -, up to 64 characters, starting
        // alphanumeric.
        for (JsonElement element : json(read(MANIFEST, 4 * 1024 * 1024)).getAsJsonArray("versions")) {
            JsonObject version = element.getAsJsonObject();
            String id = version.get("id").getAsString();
            if ("release".equals(version.get("type").getAsString()) && id.matches("[0-9A-Za-z][0-9A-Za-z._+-]{0,63}"))
                list.add(new Version(id, URI.create(version.get("url").getAsString()),
                        version.get("sha1").getAsString()));
        }
        return list;
    }

    static void install(Version version, IntConsumer progress, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        // The metadata's SHA-1 must equal the catalog hash and its id must match the chosen
        // version before any of its contents are used.
        byte[] resource = read(version.metadata(), 4 * 1024 * 1024);
        if (!version.hash().equals(HexFormat.of().formatHex(sha1().digest(resource))))
            throw new IOException("Invalid Minecraft version metadata");
        JsonObject details = json(resource);
        if (!version.id().equals(details.get("id").getAsString()))
            throw new IOException("Unexpected Minecraft version");

        // Version 1.20.1 gives versions/1.20.1/1.20.1, so the client jar goes to
        // versions/1.20.1/1.20.1.jar and the metadata to versions/1.20.1/1.20.1.json.
        String base = "versions/" + version.id() + "/" + version.id();
        var tasks = new ArrayList<FileTask>();
        tasks.add(task(details.getAsJsonObject("downloads").getAsJsonObject("client"), base + ".jar"));
        for (JsonElement element : details.getAsJsonArray("libraries")) {
            JsonObject library = element.getAsJsonObject();
            JsonObject downloads = library.getAsJsonObject("downloads");
            // Libraries without a downloads block produce no tasks.
            if (downloads == null) continue;
            JsonObject artifact = downloads.getAsJsonObject("artifact");
            if (artifact != null) tasks.add(task(artifact, "libraries/" + artifact.get("path").getAsString()));
            JsonObject classifiers = downloads.getAsJsonObject("classifiers");
            JsonObject natives = library.getAsJsonObject("natives");
            String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            // An OS name containing "win" maps to windows, one containing "mac" to osx, and
            // anything else to linux. This key selects the library's natives entry.
            String os = osName.contains("win") ? "windows" : osName.contains("mac") ? "osx" : "linux";
            if (classifiers != null && natives != null && natives.has(os)) {
                // ${arch} becomes 64 when os.arch contains "64", and 32 otherwise. For example,
                // "natives-windows-${arch}" becomes "natives-windows-64", which names the
                // classifier to fetch. A missing classifier is skipped.
                JsonObject classifier = classifiers.getAsJsonObject(
                        natives.get(os).getAsString().replace("${arch}",
                                System.getProperty("os.arch").contains("64") ? "64" : "32"));
                if (classifier != null) tasks.add(task(classifier, "libraries/" + classifier.get("path").getAsString()));
            }
        }

        JsonObject index = details.getAsJsonObject("assetIndex");
        if (index != null) {
            String id = index.get("id").getAsString();
            if (!id.matches("[a-zA-Z0-9._-]{1,80}")) throw new IOException("Invalid asset index");
            // The asset index is downloaded immediately rather than queued, because its contents
            // list the asset objects. It is size-checked against 16 MiB before parsing.
            FileTask indexTask = task(index, "assets/indexes/" + id + ".json");
            download(indexTask);
            if (Files.size(indexTask.target()) > 16 * 1024 * 1024)
                throw new IOException("Asset index too large");
            JsonObject objects = json(Files.readAllBytes(indexTask.target())).getAsJsonObject("objects");
            for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
                JsonObject asset = entry.getValue().getAsJsonObject();
                String hash = asset.get("hash").getAsString();
                if (!hash.matches("[a-f0-9]{40}")) throw new IOException("Invalid asset hash");
                // Objects are stored by hash, with the first two hex characters as a folder. For
                // example, hash "ab12..." goes to assets/objects/ab/ab12... and is fetched from
                // the same relative path. The entry's name key is not used.
                String relative = hash.substring(0, 2) + "/" + hash;
                tasks.add(new FileTask(URI.create("https://resources.download.minecraft.net/" + relative),
                        safeTarget("assets/objects/" + relative), hash, asset.get("size").getAsLong()));
            }
        }

        // The LinkedHashSet removes identical tasks while keeping their order. Progress is an
        // integer percent, so task 50 of 400 reports 12.
        var unique = new LinkedHashSet<>(tasks);
        int done = 0;
        for (FileTask task : unique) {
            // Cancellation is checked between files, and digest() also checks thread interruption
            // inside each read loop.
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
                throw new InterruptedException();
            download(task);
            progress.accept(++done * 100 / unique.size());
        }
        // The version JSON goes to a temporary file and is atomically renamed into place. It is
        // therefore replaced only after every task in this run passed verification.
        if (cancelled.getAsBoolean()) throw new InterruptedException();
        Path target = safeTarget(base + ".json");
        Files.createDirectories(target.getParent());
        Path temporary = Files.createTempFile(target.getParent(), "version-", ".part");
        try {
            Files.write(temporary, resource);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * url, sha1 and size are copied as given; download() checks their format and limits later.
     */
    private static FileTask task(JsonObject source, String path) throws IOException {
        return new FileTask(URI.create(source.get("url").getAsString()), safeTarget(path),
                source.get("sha1").getAsString(), source.get("size").getAsLong());
    }

    /**
     * Allows only letters, digits and _ . + / -, resolves the path under ROOT and normalizes it.
     * Anything ending outside ROOT, or at ROOT itself, is rejected. For example,
     * "libraries/../../x" normalizes above ROOT and fails.
     */
    private static Path safeTarget(String path) throws IOException {
        if (!path.matches("[a-zA-Z0-9_.+/-]+")) throw new IOException("Invalid Minecraft file path");
        Path target = ROOT.resolve(path).normalize();
        if (!target.startsWith(ROOT) || target.equals(ROOT))
            throw new IOException("Invalid Minecraft file path");
        return target;
    }

    /**
     * The SHA-1 must be 40 lowercase hex characters and the size 0 to 512 MiB. An existing regular
     * file of the right size is hashed and kept if it matches. Otherwise the file is fetched into
     * a minecraft-*.part file beside the target, verified and moved atomically over it, and
     * finally deletes the temporary file on failure.
     */
    private static void download(FileTask task) throws IOException, InterruptedException {
        if (!task.sha1().matches("[0-9a-f]{40}") || task.size() < 0 || task.size() > 512L * 1024 * 1024)
            throw new IOException("Invalid Minecraft file metadata");
        if (Files.isRegularFile(task.target()) && Files.size(task.target()) == task.size()) {
            try (InputStream input = Files.newInputStream(task.target())) {
                if (task.sha1().equals(digest(input, OutputStream.nullOutputStream(), task.size())))
                    return;
            }
        }
        Files.createDirectories(task.target().getParent());
        Path temporary = Files.createTempFile(task.target().getParent(), "minecraft-", ".part");
        try {
            try (InputStream input = open(task.url());
                 OutputStream output = Files.newOutputStream(temporary)) {
                // digest() catches only streams longer than declared; the Files.size comparison
                // catches shorter ones.
                if (!task.sha1().equals(digest(input, output, task.size()))
                        || Files.size(temporary) != task.size())
                    throw new IOException("Minecraft file failed checksum verification");
            }
            Files.move(temporary, task.target(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Copies input to output while computing SHA-1, counting down from the declared size. It
     * throws once more bytes arrive than declared: size 1000 with 1024 bytes read leaves total at
     * -24. Returns lowercase hex.
     */
    private static String digest(InputStream input, OutputStream output, long size)
            throws IOException, InterruptedException {
        MessageDigest digest = sha1();
        byte[] buffer = new byte[32768];
        long total = size;
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            total -= count;
            if (total < 0) throw new IOException("Minecraft file exceeded declared size");
            digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Every Java platform must provide SHA-1, so a missing algorithm is surfaced as
     * IllegalStateException.
     */
    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException exc) {
            throw new IllegalStateException(exc);
        }
    }

    /**
     * Only https on the default port, without user info and to one of six listed hosts, is
     * allowed; anything else fails before a request is sent. On 200 the caller owns the returned
     * stream and must close it. Otherwise the body is closed here before throwing.
     */
    private static InputStream open(URI uri) throws IOException, InterruptedException {
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1
                || !Set.of("piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net",
                "resources.download.minecraft.net", "launchermeta.mojang.com", "launcher.mojang.com")
                .contains(uri.getHost()))
            throw new IOException("Unexpected Minecraft download origin");
        var response = HTTP.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(25)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() == 200) return response.body();
        response.body().close();
        throw new IOException("Minecraft download returned HTTP " + response.statusCode());
    }

    /**
     * Reads up to limit+1 bytes so an oversized response is detected: with a 4 MiB limit, reading
     * 4194305 bytes fails.
     */
    private static byte[] read(URI uri, int limit) throws IOException, InterruptedException {
        try (InputStream input = open(uri)) {
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length > limit) throw new IOException("Minecraft metadata too large");
            return bytes;
        }
    }

    /**
     * Decodes the bytes as UTF-8 and requires a top-level JSON object. Any other JSON value makes
     * Gson throw IllegalStateException.
     */
    private static JsonObject json(byte[] bytes) {
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}

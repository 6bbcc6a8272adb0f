/*
 * Fetches a catalog of managed builds and installs a chosen build's files into its own folder
 * under the user's home directory. catalog() and sync() both read size-limited XML Properties
 * documents through request(). sync() checks the fresh manifest against the catalog record and
 * validates every file entry before touching disk. Under an exclusive file lock it then downloads
 * only the files whose size or SHA-256 differ, and finally moves unlisted mod jars aside. A
 * download replaces its target only after both its length and its hash match.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * One catalog entry. When built by catalog(), javaVersion lies in 8..21, ram (from
 * recommended_ram_mb) in 512..65536, and manifest equals the API's builds/<id>/manifest address.
 */
record ManagedBuild(String id, String title, String version, String loader, String loaderVersion,
        String description, String badge, String server, int javaVersion, int ram, URI manifest) {

    private static final URI API = URI.create("https://portal.example/api/launcher/");
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * Each build is installed into a subfolder of this directory named by its id.
     */
    static final Path ROOT = Path.of(System.getProperty("user.home"), ".minecrafter", "builds");

    /**
     * One validated manifest file: a relative path, its download URL, a lowercase hex SHA-256 and
     * a byte size.
     */
    private record Entry(String path, URI url, String hash, long size) {}

    static List<ManagedBuild> catalog() throws IOException, InterruptedException {
        // The catalog is capped at 1 MiB (1048576 bytes). A build.count of 0 gives an empty list,
        // while a missing or non-numeric count fails the whole call.
        var builds = request(API.resolve("builds"), 1048576);
        int count = integer(builds.getProperty("build.count"), 0, 500);
        var result = new ArrayList<ManagedBuild>();
        for (int i = 0; i < count; i++) {
            String prefix = "build." + i + ".";
            String id = builds.getProperty(prefix + "build_id", "");
            // The id must start with a lowercase letter or digit and be at most 64 characters, so
            // it can serve directly as a folder name and URL segment. A missing id defaults to ""
            // and fails here.
            if (!id.matches("[a-z0-9][a-z0-9_-]{0,63}")) throw new IOException("Invalid build ID");
            URI manifest = API.resolve("builds/" + id + "/manifest");
            // manifest_url must equal the address derived from the id exactly: id "vanilla-plus"
            // requires builds/vanilla-plus/manifest under the API. Anything else, including a
            // missing value, rejects the whole catalog.
            if (!manifest.toString().equals(builds.getProperty(prefix + "manifest_url")))
                throw new IOException("Invalid manifest URL");
            // Optional text fields default to empty and the title falls back to the id.
            // java_version and recommended_ram_mb are mandatory and range-checked.
            result.add(new ManagedBuild(id, builds.getProperty(prefix + "title", id),
                    builds.getProperty(prefix + "mc_version", ""), builds.getProperty(prefix + "loader", ""),
                    builds.getProperty(prefix + "loader_version", ""), builds.getProperty(prefix + "description", ""),
                    builds.getProperty(prefix + "badge", ""), builds.getProperty(prefix + "default_server_ip", ""),
                    integer(builds.getProperty(prefix + "java_version"), 8, 21),
                    integer(builds.getProperty(prefix + "recommended_ram_mb"), 512, 65536), manifest));
        }
        return result;
    }

    Path sync(IntConsumer progress) throws IOException, InterruptedException {
        var document = request(manifest, 8 * 1024 * 1024);
        // The manifest is fetched fresh on every sync. If its id, game version, loader, loader
        // version or Java version differ from this record, sync stops before downloading anything.
        if (!id.equals(document.getProperty("build_id")) || !version.equals(document.getProperty("mc_version"))
                || !loader.equals(document.getProperty("loader"))
                || !loaderVersion.equals(document.getProperty("loader_version"))
                || !String.valueOf(javaVersion).equals(document.getProperty("java_version")))
            throw new IOException("Manifest changed; refresh the catalog");

        // file.count may be 0 to 12001. Every entry is parsed and checked before any disk write,
        // so one bad entry leaves the install untouched.
        int count = integer(document.getProperty("file.count"), 0, 12001);
        var entries = new ArrayList<Entry>();
        var paths = new HashSet<String>();
        for (int i = 0; i < count; i++) {
            String prefix = "file." + i + ".";
            String path = document.getProperty(prefix + "path", "");
            String hash = document.getProperty(prefix + "sha256", "");
            // Paths are deduplicated case-insensitively, so "mods/A.jar" and "mods/a.jar" together
            // are rejected. The lowercased set is reused later by backUpObsoleteMods.
            if (!safePath(path) || !paths.add(path.toLowerCase(Locale.ROOT)) || !hash.matches("[0-9a-f]{64}"))
                throw new IOException("Invalid file in manifest");
            URI url = URI.create(document.getProperty(prefix + "url", ""));
            // The URL must be https on the API host with the default port and no user info. Its
            // path must be exactly /api/launcher/builds/<id>/files/<path>, with no query or
            // fragment.
            if (!sameOrigin(url) || !url.getPath().equals("/api/launcher/builds/" + id + "/files/" + path)
                    || url.getRawQuery() != null || url.getRawFragment() != null)
                throw new IOException("Invalid build file URL");
            long size;
            try {
                size = Long.parseLong(document.getProperty(prefix + "size", ""));
            } catch (NumberFormatException exc) {
                throw new IOException("Invalid file size", exc);
            }
            // Sizes range from 0 to 2 GiB (2147483648 bytes). A missing or non-numeric size
            // becomes an IOException wrapping the parse error.
            if (size < 0 || size > 2L * 1024 * 1024 * 1024) throw new IOException("Build file too large");
            entries.add(new Entry(path, url, hash, size));
        }

        Path build = ROOT.resolve(id);
        directories(build);
        Path lockPath = build.resolve(".install.lock");
        // The lock file sits inside the build folder and is held across all downloads and the mod
        // cleanup. tryLock returns null when another process holds it, and
        // OverlappingFileLockException covers a second lock on the same file within this JVM. Both
        // are reported as "Build is in use".
        try (FileChannel lockChannel = FileChannel.open(lockPath,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                FileLock lock = lockChannel.tryLock()) {
            if (lock == null) throw new IOException("Build is in use");
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                Path target = build.resolve(entry.path());
                directories(target.getParent());
                // A symbolic link, directory or other non-regular entry at the target is an error
                // rather than something to overwrite.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                        && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("Unsafe destination file");
                // A file is kept only when it is a regular file of the expected size and hash. The
                // size check runs first, so only same-size files get hashed.
                if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                        || Files.size(target) != entry.size() || !hash(target).equals(entry.hash()))
                    download(entry, target);
                // Reports an integer percent after each file: file 3 of 7 gives 300/7 = 42. With
                // no entries the loop never runs, so there is no division by zero and only the
                // final 100 is reported.
                progress.accept((i + 1) * 100 / entries.size());
            }
            backUpObsoleteMods(build, paths);
        } catch (OverlappingFileLockException exc) {
            throw new IOException("Build is in use", exc);
        }
        progress.accept(100);
        return build;
    }

    /**
     * Moves every regular .jar under mods that the manifest did not list into a fresh backup-*
     * folder under .mods-backup, keeping its path relative to mods. Paths are compared
     * build-relative, with forward slashes and lowercased, to match the set from sync(); for
     * example, mods/Old.JAR is checked as "mods/old.jar". The backup folder is created only when
     * the first unlisted jar is found.
     */
    private static void backUpObsoleteMods(Path build, Set<String> installed) throws IOException {
        Path mods = build.resolve("mods");
        // A build without a mods folder has nothing to move. If mods exists but is not a real
        // directory, directories() rejects it.
        if (!Files.exists(mods, LinkOption.NOFOLLOW_LINKS)) return;
        directories(mods);
        try (var stream = Files.walk(mods)) {
            Path backup = null;
            // The walk is collected into a list first, so moving files out of mods does not
            // disturb the traversal.
            for (Path file : stream.toList()) {
                String relative = build.relativize(file).toString().replace(File.separatorChar, '/')
                        .toLowerCase(Locale.ROOT);
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        || !relative.endsWith(".jar") || installed.contains(relative)) continue;
                if (backup == null) {
                    Path root = build.resolve(".mods-backup");
                    directories(root);
                    backup = Files.createTempDirectory(root, "backup-");
                }
                // The backup lives beside mods rather than inside it, so later walks of mods do
                // not see moved jars.
                Path target = backup.resolve(mods.relativize(file));
                directories(target.getParent());
                Files.move(file, target);
            }
        }
    }

    /**
     * Streams one entry into a hidden .part file next to the target, counting and hashing bytes as
     * it writes. It stops as soon as more than the declared size arrives. It then requires an
     * exact length and SHA-256 match before atomically renaming over the target. The finally block
     * removes the temporary file after any failure.
     */
    private static void download(Entry entry, Path target) throws IOException, InterruptedException {
        var response = HTTP.send(
                HttpRequest.newBuilder(entry.url()).timeout(Duration.ofMinutes(5)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            // The body stream is closed by try-with-resources even when the status is rejected.
            if (response.statusCode() != 200)
                throw new IOException("Build file unavailable (" + response.statusCode() + ")");
            Path temporary = Files.createTempFile(target.getParent(), ".managed-", ".part");
            try {
                MessageDigest digest = sha256();
                long read = 0;
                try (OutputStream output = Files.newOutputStream(temporary)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = body.read(buffer)) != -1) {
                        read += count;
                        if (read > entry.size()) throw new IOException("Unexpected download size");
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                    }
                }
                if (read != entry.size() || !HexFormat.of().formatHex(digest.digest()).equals(entry.hash()))
                    throw new IOException("The downloaded file failed its SHA-256 verification");
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Reads at most limit+1 bytes so an oversized response is detected without reading all of it.
     * For example, with a limit of 1048576, reading 1048577 bytes means too large. The bytes are
     * then parsed as the XML form of Properties.
     */
    private static Properties request(URI uri, int limit) throws IOException, InterruptedException {
        var response = HTTP.send(HttpRequest.newBuilder(uri)
                        .timeout(Duration.ofSeconds(20))
                        .header("Accept", "application/xml")
                        .build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) throw new IOException("Build API unavailable");
            var bytes = body.readNBytes(limit + 1);
            if (bytes.length > limit) throw new IOException("Build response too large");
            var result = new Properties();
            result.loadFromXML(new ByteArrayInputStream(bytes));
            return result;
        }
    }

    /**
     * Checks the range low..high inclusive. Null, non-numeric and out-of-range values all become
     * the same IOException.
     */
    private static int integer(String value, int low, int high) throws IOException {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed >= low && parsed <= high) return parsed;
        } catch (NumberFormatException ignored) {}
        throw new IOException("Invalid number in build API");
    }

    /**
     * Requires https, the API's host, no explicit port and no user info, so an explicit :443 also
     * fails.
     */
    private static boolean sameOrigin(URI uri) {
        return "https".equals(uri.getScheme()) && API.getHost().equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null;
    }

    /**
     * servers.dat is the only path allowed outside mods/, config/ and resourcepacks/, and the
     * total length is capped at 230. Each segment must be non-blank, must not start or end with a
     * dot or end with a space, and must avoid reserved Windows device names even with an extension
     * (as in "nul.txt"). Control characters and <>:"|?*\ are also rejected. Splitting with -1
     * keeps empty segments, so "..", "//" and a trailing "/" all fail.
     */
    private static boolean safePath(String path) {
        if (path.equals("servers.dat")) return true;
        if (path.length() > 230 || !(path.startsWith("mods/") || path.startsWith("config/")
                || path.startsWith("resourcepacks/")))
            return false;
        for (String pathPart : path.split("/", -1)) {
            if (pathPart.isBlank() || pathPart.startsWith(".") || pathPart.endsWith(".")
                    || pathPart.endsWith(" ")
                    || pathPart.matches("(?i)(con|prn|aux|nul|com[1-9¹²³]|lpt[1-9¹²³])(\\..*)?")
                    || pathPart.codePoints().anyMatch(value -> value < 32 || value == 127
                    || "<>:\"|?*\\".indexOf(value) >= 0)) return false;
        }
        return true;
    }

    /**
     * Creates missing directories from the top down, one level at a time. Any existing component
     * that is not a real directory, checked without following symbolic links, raises "Unsafe build
     * directory". Null or the file-system root ends the recursion.
     */
    private static void directories(Path directory) throws IOException {
        if (directory == null || directory.equals(directory.getRoot())) return;
        directories(directory.getParent());
        try {
            Files.createDirectory(directory);
        } catch (FileAlreadyExistsException exc) {
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Unsafe build directory", exc);
        }
    }

    /**
     * Hashes the existing file without following a symbolic link at its last component. Returns
     * lowercase hex, comparable with the manifest's sha256.
     */
    private static String hash(Path file) throws IOException {
        MessageDigest digest = sha256();
        try (var input = new DigestInputStream(
                Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS), digest)) {
            input.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Every Java platform must provide SHA-256, so a missing algorithm is treated as impossible.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exc) {
            throw new AssertionError(exc);
        }
    }
}

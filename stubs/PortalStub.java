/*
 * Stand-in for the HTTPS services the launcher talks to, on 127.0.0.1:443 and routed by the Host
 * header. Every answer is computed from the files under the folder it is given (stubs/):
 * - portal.example: the build portal API for ManagedBuild (catalog, manifests and files from
 *   portal/builds/<id>/), the news and sponsored feeds (portal/feeds/), impression posts (logged),
 *   pack archives (portal/packs/: a folder named *.zip or *.mrpack is zipped when asked, a file is
 *   served as it is) and the forum sign-in for ForumIdentity (member in portal/forum.properties).
 * - piston-meta.mojang.com, piston-data.mojang.com, libraries.minecraft.net and
 *   resources.download.minecraft.net: the game version service for MinecraftVersions, from the
 *   made-up files in game/, with each SHA-1 and size computed from them.
 * - any other host of stubs/hosts: a short page, as a browser would see a site.
 * At its first start it has keytool make a certificate for every name in stubs/hosts into the run
 * folder (keystore.p12, and truststore.p12 and stand-in.pem for the clients).
 *
 * Run: java stubs/PortalStub.java stubs target/stubs
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class PortalStub {
    static final String PASSWORD = "stand-in";
    private static final String PORTAL = "https://portal.example/api/launcher/";
    private final Path root;
    private final Path run;
    /**
     * Challenges confirmed in the browser and not yet claimed by a launcher.
     */
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    private PortalStub(Path root, Path run) {
        this.root = root;
        this.run = run;
    }

    public static void main(String[] arguments) throws Exception {
        start(Path.of(arguments[0]), Path.of(arguments[1]));
        System.out.println("HTTPS stand-in on 127.0.0.1:443, serving " + arguments[0]);
    }

    static HttpsServer start(Path root, Path run) throws Exception {
        certificate(root.resolve("hosts"), run);
        KeyStore keys = KeyStore.getInstance(run.resolve("keystore.p12").toFile(), PASSWORD.toCharArray());
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        PortalStub stub = new PortalStub(root, run);
        server.createContext("/", exchange -> {
            try (exchange) {
                stub.handle(exchange);
            } catch (IOException | RuntimeException failure) {
                System.out.println("stand-in failed: " + failure);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Makes the certificate once: its subject alternative names are every name in the hosts file.
     */
    static void certificate(Path hosts, Path run) throws IOException, InterruptedException {
        if (Files.exists(run.resolve("truststore.p12"))) return;
        Files.createDirectories(run);
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(hosts)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.strip().split("\\s+");
            for (int i = 1; i < fields.length; i++) names.add("dns:" + fields[i]);
        }
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String keystore = run.resolve("keystore.p12").toString();
        String truststore = run.resolve("truststore.p12").toString();
        String pem = run.resolve("stand-in.pem").toString();
        keytool(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", "SAN=" + String.join(",", names), "-keystore", keystore,
                "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "stand-in", "-keystore", keystore, "-storepass", PASSWORD,
                "-file", pem);
        keytool(keytool, "-importcert", "-noprompt", "-alias", "stand-in", "-file", pem, "-keystore", truststore,
                "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private static void keytool(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI());
        switch (host) {
            case "portal.example" -> portal(exchange, path, query);
            case "piston-meta.mojang.com" -> {
                if (path.equals("/mc/game/version_manifest_v2.json")) send(exchange, 200, json(versionManifest()));
                else if (path.matches("/v1/packages/[0-9a-f]{40}/[^/]+\\.json")) versionJson(exchange, path);
                else if (path.matches("/v1/assets/[^/]+\\.json")) send(exchange, 200, json(assetIndex()));
                else send(exchange, 404, "Not found");
            }
            case "piston-data.mojang.com" -> {
                String[] parts = path.split("/");
                Path client = null;
                // Only objects named client.jar are served, found by matching the SHA-1 of each
                // version's client.jar. Any other piston-data path gives 404.
                if (parts.length == 5 && parts[4].equals("client.jar")) {
                    for (Path version : folders(root.resolve("game/versions"))) {
                        if (sha1(version.resolve("client.jar")).equals(parts[3])) client = version.resolve("client.jar");
                    }
                }
                sendFile(exchange, client);
            }
            case "libraries.minecraft.net" -> sendFile(exchange, inside(root.resolve("game/libraries"), path.substring(1)));
            case "resources.download.minecraft.net" -> {
                Path asset = null;
                for (Path file : files(root.resolve("game/assets"))) {
                    // Real asset URLs put the first two hex digits of the hash as a folder before
                    // the hash. Here any path ending in /<sha1> matches, so that prefix is never
                    // checked.
                    if (path.endsWith("/" + sha1(file))) asset = file;
                }
                sendFile(exchange, asset);
            }
            // Any other host answers 200 with a placeholder page for every path and method.
            default -> page(exchange, host);
        }
    }

    private void portal(HttpExchange exchange, String path, String query) throws IOException {
        Path builds = root.resolve("portal/builds");
        if (path.equals("/api/launcher/builds")) {
            Properties catalog = new Properties();
            List<Path> folders = folders(builds);
            catalog.setProperty("build.count", String.valueOf(folders.size()));
            for (int i = 0; i < folders.size(); i++) {
                String id = folders.get(i).getFileName().toString();
                Properties build = properties(folders.get(i).resolve("build.properties"));
                for (String key : build.stringPropertyNames()) {
                    catalog.setProperty("build." + i + "." + key, build.getProperty(key));
                }
                catalog.setProperty("build." + i + ".build_id", id);
                catalog.setProperty("build." + i + ".manifest_url", PORTAL + "builds/" + id + "/manifest");
            }
            sendProperties(exchange, catalog);
        } else if (path.matches("/api/launcher/builds/[^/]+/manifest")) {
            String id = path.split("/")[4];
            Path build = inside(builds, id);
            if (build == null || !Files.isDirectory(build)) {
                send(exchange, 404, "No such build");
                return;
            }
            Properties source = properties(build.resolve("build.properties"));
            Properties manifest = new Properties();
            manifest.setProperty("build_id", id);
            for (String key : new String[] {"mc_version", "loader", "loader_version", "java_version"}) {
                manifest.setProperty(key, source.getProperty(key, ""));
            }
            List<Path> files = files(build.resolve("files"));
            manifest.setProperty("file.count", String.valueOf(files.size()));
            for (int i = 0; i < files.size(); i++) {
                String relative = build.resolve("files").relativize(files.get(i)).toString().replace('\\', '/');
                manifest.setProperty("file." + i + ".path", relative);
                manifest.setProperty("file." + i + ".url", PORTAL + "builds/" + id + "/files/" + relative);
                manifest.setProperty("file." + i + ".sha256", digest("SHA-256", Files.readAllBytes(files.get(i))));
                manifest.setProperty("file." + i + ".size", String.valueOf(Files.size(files.get(i))));
            }
            sendProperties(exchange, manifest);
        } else if (path.matches("/api/launcher/builds/[^/]+/files/.+")) {
            String[] parts = path.split("/", 7);
            Path files = inside(builds, parts[4] + "/files");
            sendFile(exchange, files == null ? null : inside(files, parts[6]));
        } else if (path.startsWith("/feeds/")) {
            sendFile(exchange, inside(root.resolve("portal/feeds"), path.substring("/feeds/".length())));
        } else if (path.startsWith("/impressions/") && exchange.getRequestMethod().equals("POST")) {
            Files.createDirectories(run);
            Files.writeString(run.resolve("impressions.log"), Instant.now() + " " + exchange.getRequestURI() + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(exchange, 204, "");
        } else if (path.startsWith("/packs/")) {
            Path pack = inside(root.resolve("portal/packs"), path.substring("/packs/".length()));
            if (pack != null && Files.isDirectory(pack)) send(exchange, 200, zip(pack));
            else sendFile(exchange, pack);
        } else if (path.equals("/launcher-builder/") && query.startsWith("launcherConnect=")) {
            confirmed.add(query.substring("launcherConnect=".length()));
            Properties member = properties(root.resolve("portal/forum.properties"));
            send(exchange, 200, "<!DOCTYPE html><html><body><p>Signed in as " + member.getProperty("name")
                    + ". Return to the launcher.</p></body></html>");
        } else if (path.equals("/launcher-builder/") && query.equals("launcherProfile=1")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            String proof = URLDecoder.decode(body.replaceFirst("^proof=", ""), StandardCharsets.US_ASCII);
            if (!confirmed.remove(digest("SHA-256", proof.getBytes(StandardCharsets.US_ASCII)))) {
                send(exchange, 202, "");
                return;
            }
            Properties member = properties(root.resolve("portal/forum.properties"));
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("id", Integer.parseInt(member.getProperty("id")));
            profile.put("name", member.getProperty("name"));
            send(exchange, 200, json(profile));
        } else {
            page(exchange, "portal.example");
        }
    }

    private Map<String, Object> versionManifest() throws IOException {
        List<Map<String, Object>> versions = new ArrayList<>();
        for (Path folder : folders(root.resolve("game/versions"))) {
            if (!Files.exists(folder.resolve("version.properties"))) continue;
            String id = folder.getFileName().toString();
            Properties details = properties(folder.resolve("version.properties"));
            String sha1 = digest("SHA-1", json(versionDetails(id)));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", id);
            entry.put("type", details.getProperty("type"));
            entry.put("url", "https://piston-meta.mojang.com/v1/packages/" + sha1 + "/" + id + ".json");
            // In the real manifest, time is when the entry was last updated. Here it copies
            // releaseTime, so the two fields never differ.
            entry.put("time", details.getProperty("releaseTime"));
            entry.put("releaseTime", details.getProperty("releaseTime"));
            entry.put("sha1", sha1);
            versions.add(entry);
        }
        versions.sort((a, b) -> ((String) b.get("releaseTime")).compareTo((String) a.get("releaseTime")));
        Map<String, Object> latest = new LinkedHashMap<>();
        // The real manifest's latest object names only release and snapshot. Here every type found
        // in version.properties gets an entry, for example old_beta, taken from the newest version
        // of that type.
        for (Map<String, Object> version : versions) latest.putIfAbsent((String) version.get("type"), version.get("id"));
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("latest", latest);
        manifest.put("versions", versions);
        return manifest;
    }

    private void versionJson(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        String id = parts[4].substring(0, parts[4].length() - ".json".length());
        Path folder = inside(root.resolve("game/versions"), id);
        if (folder == null || !Files.exists(folder.resolve("version.properties"))) {
            send(exchange, 404, "Not found");
            return;
        }
        byte[] details = json(versionDetails(id));
        send(exchange, digest("SHA-1", details).equals(parts[3]) ? 200 : 404, details);
    }

    /**
     * The client jar of the version, every library under game/libraries (a jar named
     * *-natives-linux.jar becomes a linux natives classifier) and an asset index of game/assets.
     */
    private Map<String, Object> versionDetails(String id) throws IOException {
        Path folder = root.resolve("game/versions").resolve(id);
        // The stub's version JSON has only id, type, downloads, libraries and assetIndex. A real
        // version JSON from piston-meta also carries fields such as mainClass, arguments and
        // javaVersion, which a client reading this one never gets.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("id", id);
        details.put("type", properties(folder.resolve("version.properties")).getProperty("type"));
        Path client = folder.resolve("client.jar");
        details.put("downloads", Map.of("client", download(client,
                "https://piston-data.mojang.com/v1/objects/" + sha1(client) + "/client.jar", null)));
        List<Map<String, Object>> libraries = new ArrayList<>();
        Path libraryRoot = root.resolve("game/libraries");
        for (Path jar : files(libraryRoot)) {
            String relative = libraryRoot.relativize(jar).toString().replace('\\', '/');
            String[] segments = relative.split("/");
            Map<String, Object> library = new LinkedHashMap<>();
            library.put("name", String.join(".", List.of(segments).subList(0, segments.length - 3)) + ":"
                    + segments[segments.length - 3] + ":" + segments[segments.length - 2]);
            Map<String, Object> file = download(jar, "https://libraries.minecraft.net/" + relative, relative);
            if (relative.endsWith("-natives-linux.jar")) {
                library.put("downloads", Map.of("classifiers", Map.of("natives-linux", file)));
                library.put("natives", Map.of("linux", "natives-linux"));
            } else {
                library.put("downloads", Map.of("artifact", file));
            }
            libraries.add(library);
        }
        details.put("libraries", libraries);
        byte[] index = json(assetIndex());
        Map<String, Object> assetIndex = new LinkedHashMap<>();
        // Real asset index ids are index names shared by many versions. Here each version's index
        // is named after the version itself, and every version lists the same objects from
        // game/assets.
        assetIndex.put("id", id);
        assetIndex.put("sha1", digest("SHA-1", index));
        assetIndex.put("size", index.length);
        assetIndex.put("url", "https://piston-meta.mojang.com/v1/assets/" + id + ".json");
        details.put("assetIndex", assetIndex);
        return details;
    }

    private Map<String, Object> assetIndex() throws IOException {
        Map<String, Object> objects = new LinkedHashMap<>();
        for (Path asset : files(root.resolve("game/assets"))) {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("hash", sha1(asset));
            object.put("size", Files.size(asset));
            // Objects are keyed by bare file name, so two assets with the same name in different
            // folders collapse into one entry. The real index keys objects by their virtual path.
            objects.put(asset.getFileName().toString(), object);
        }
        return Map.of("objects", objects);
    }

    private static Map<String, Object> download(Path file, String url, String path) throws IOException {
        Map<String, Object> download = new LinkedHashMap<>();
        if (path != null) download.put("path", path);
        download.put("sha1", sha1(file));
        download.put("size", Files.size(file));
        download.put("url", url);
        return download;
    }

    private static void page(HttpExchange exchange, String host) throws IOException {
        send(exchange, 200, "<!DOCTYPE html><html><body><p>Stand-in page for https://" + host
                + exchange.getRequestURI() + "</p></body></html>");
    }

    /**
     * Regular files anywhere below the folder, in path order; an absent folder has none.
     */
    private static List<Path> files(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    /**
     * The folders directly inside the folder, in name order.
     */
    private static List<Path> folders(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> list = Files.list(folder)) {
            return list.filter(Files::isDirectory).sorted().toList();
        }
    }

    /**
     * The path resolved below the folder, or null when it would leave it.
     */
    private static Path inside(Path folder, String relative) {
        Path resolved = folder.resolve(relative).normalize();
        return resolved.startsWith(folder.normalize()) && !relative.isEmpty() ? resolved : null;
    }

    private static Properties properties(Path file) throws IOException {
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            values.load(reader);
        }
        return values;
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files(folder)) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Just enough JSON for the game version service: maps, lists, strings and numbers.
     */
    static byte[] json(Object value) {
        return write(value, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static StringBuilder write(Object value, StringBuilder out) {
        if (value instanceof Map<?, ?> map) {
            String separator = "{";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(entry.getValue(), write(entry.getKey(), out.append(separator)).append(':'));
                separator = ",";
            }
            return out.append(map.isEmpty() ? "{}" : "}");
        }
        if (value instanceof List<?> list) {
            String separator = "[";
            for (Object item : list) {
                write(item, out.append(separator));
                separator = ",";
            }
            return out.append(list.isEmpty() ? "[]" : "]");
        }
        if (value instanceof Number) return out.append(value);
        return out.append('"').append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }

    private static String sha1(Path file) throws IOException {
        return digest("SHA-1", Files.readAllBytes(file));
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void sendProperties(HttpExchange exchange, Properties properties) throws IOException {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        properties.storeToXML(xml, null, StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, 200, xml.toByteArray());
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) send(exchange, 404, "Not found");
        else send(exchange, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}

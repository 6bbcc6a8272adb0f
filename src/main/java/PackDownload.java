/*
 * Downloads a build archive from a direct https link into the packs folder. fetch() streams the
 * body into a temporary .part file while reporting a percent, checks that the body begins as a ZIP
 * archive, and then moves it over <name>.mrpack or <name>.zip. A failed download leaves no .part
 * file behind and never replaces an older archive.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

final class PackDownload {
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * The link answered, but with something other than a ZIP archive, such as a web page.
     */
    static final class NotArchive extends IOException {
        NotArchive() {
            super("The link does not point to a ZIP or MRPACK archive");
        }
    }

    /**
     * progress gets a percent from 0 to 100 when the length is known, otherwise -1. Returns the
     * saved archive.
     */
    static Path fetch(String link, Path folder, String name, IntConsumer progress)
            throws IOException, InterruptedException {
        URI uri;
        try {
            uri = URI.create(link);
        } catch (IllegalArgumentException malformed) {
            throw new IOException("Invalid build link", malformed);
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null)
            throw new IOException("Invalid build link");
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        Path target = folder.resolve(name.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1f\\x7f]", "_")
                + (path.endsWith(".mrpack") ? ".mrpack" : ".zip"));
        var response = HTTP.send(HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(10)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) throw new IOException("Build unavailable (" + response.statusCode() + ")");
            long length = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            Files.createDirectories(folder);
            Path temporary = Files.createTempFile(folder, ".pack-", ".part");
            try {
                byte[] start = body.readNBytes(4);
                if (!Arrays.equals(start, new byte[] {'P', 'K', 3, 4}) && !Arrays.equals(start, new byte[] {'P', 'K', 5, 6}))
                    throw new NotArchive();
                try (OutputStream output = Files.newOutputStream(temporary)) {
                    output.write(start);
                    long read = start.length;
                    byte[] buffer = new byte[65536];
                    int count;
                    int reported = -2;
                    while ((count = body.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        read += count;
                        int percent = length > 0 ? (int) Math.min(100, read * 100 / length) : -1;
                        if (percent != reported) progress.accept(reported = percent);
                    }
                }
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
        return target;
    }
}

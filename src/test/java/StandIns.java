/*
 * Starts the HTTPS stand-in once per test run, serving a copy of stubs/ under target/ so that a
 * test may add a build or file without touching the sources. The JVM settings in pom.xml point
 * the host names at it and trust its certificate.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

final class StandIns {
    static final Path ROOT = Path.of("target/stub-root");
    static final Path RUN = Path.of("target/stubs");
    private static boolean started;

    private StandIns() {}

    static synchronized void portal() throws Exception {
        if (started) return;
        delete(ROOT);
        try (Stream<Path> walk = Files.walk(Path.of("stubs"))) {
            for (Path source : walk.toList()) {
                Path target = ROOT.resolve(Path.of("stubs").relativize(source).toString());
                if (Files.isDirectory(source)) Files.createDirectories(target);
                else Files.copy(source, target);
            }
        }
        PortalStub.start(ROOT, RUN);
        started = true;
    }

    static void delete(Path folder) throws IOException {
        if (!Files.exists(folder)) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}

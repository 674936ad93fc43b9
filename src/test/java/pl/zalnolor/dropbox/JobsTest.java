/*
 * Runs whole jobs through Main with real command lines against a local HTTPS server that answers
 * Dropbox API calls over a temporary folder, then checks the files on both sides. Each test starts
 * its own server before it runs and stops it afterwards. Each test also gets fresh box and local
 * folders: box acts as the Dropbox root and local as the user's disk.
 */
package pl.zalnolor.dropbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DropboxApiStub;

/**
 * Runs each job through Main as a user does, against the Dropbox API stand-in serving a temporary
 * folder.
 */
class JobsTest {
    private static final String TOKEN = "test-token";

    /**
     * Served by the stub as the Dropbox root, so remote results are checked by listing this
     * folder.
     */
    @TempDir
    Path box;
    /**
     * The user's side, which downloads go into and uploads are read from.
     */
    @TempDir
    Path local;
    private HttpsServer server;

    @BeforeEach
    void startStub() throws Exception {
        server = DropboxApiStub.start(box, TOKEN);
    }

    @AfterEach
    void stopStub() {
        // A zero delay closes the server without waiting for open exchanges, so the next test can
        // bind the same port again.
        server.stop(0);
    }

    @Test
    void downloadsGreatestZip() throws Exception {
        Files.writeString(box.resolve("backup-1.zip"), "first");
        Files.writeString(box.resolve("backup-2.zip"), "second");
        Files.writeString(box.resolve("notes.txt"), "notes");

        // The regex matches the two zips but not notes.txt. Descending order puts backup-2.zip
        // first, and -l 1 takes only that file, which the asserts check by name and content.
        Main.main(new String[]{"-d", "-T", TOKEN, "-R", "/.*\\.zip", "-s", "desc", "-l", "1", "-ld", local.toString()});

        assertEquals(List.of("backup-2.zip"), names(local));
        assertEquals("second", Files.readString(local.resolve("backup-2.zip")));
    }

    @Test
    void deletesAllButGreatestMatch() throws Exception {
        for (String name : List.of("backup-1.zip", "backup-2.zip", "backup-3.zip", "notes.txt")) {
            Files.writeString(box.resolve(name), name);
        }

        // Three files match /backup-.*, and -l -1 gives absoluteLimit(-1, 3) = 2. Ascending order
        // therefore deletes backup-1.zip and backup-2.zip, leaving backup-3.zip and the unmatched
        // notes.txt.
        Main.main(new String[]{"-D", "-T", TOKEN, "-R", "/backup-.*", "-s", "asc", "-l", "-1"});

        assertEquals(List.of("backup-3.zip", "notes.txt"), names(box));
    }

    @Test
    void uploadsOnceAndSkipsExisting() throws Exception {
        Path file = Files.writeString(local.resolve("Report.PDF"), "report");
        // Here -ld names a single file, and the first assert expects it to arrive lowercased as
        // report.pdf.
        String[] args = {"-u", "-T", TOKEN, "-R", ".*", "-ld", file.toString()};

        Main.main(args);
        assertEquals("report", Files.readString(box.resolve("report.pdf")));

        // The second run is captured to check its skip message. The finally block restores
        // System.out even if Main throws, so later tests still print normally.
        var out = new ByteArrayOutputStream();
        var stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("File /report.pdf already exists - skipping"), out.toString());
    }

    @Test
    void uploadsLargeFileThroughSession() throws Exception {
        // 20 << 20 is 20,971,520 bytes. The fixed seed gives the same content on every run, and
        // the assert checks that it arrives byte for byte.
        var bytes = new byte[20 << 20];
        new Random(1).nextBytes(bytes);
        Path file = Files.write(local.resolve("large.bin"), bytes);

        Main.main(new String[]{"-u", "-T", TOKEN, "-R", ".*", "-ld", file.toString()});

        assertArrayEquals(bytes, Files.readAllBytes(box.resolve("large.bin")));
    }

    /**
     * Names are sorted so the list comparisons do not depend on the order Files.list returns. The
     * stream is closed to release the directory handle.
     */
    private static List<String> names(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }
}

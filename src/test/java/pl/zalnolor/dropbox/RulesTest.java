/*
 * Checks the rules without a server: the limit arithmetic, sort parsing and argument parsing into
 * an equal Config. One further test runs Main in a separate JVM, because invalid arguments end the
 * process.
 */
package pl.zalnolor.dropbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void absoluteLimit() {
        assertEquals(5, LimitCalculator.absoluteLimit(null, 5));
        assertEquals(2, LimitCalculator.absoluteLimit(2, 5));
        // -3 of 5 takes 5 + (-3) = 2 files.
        assertEquals(2, LimitCalculator.absoluteLimit(-3, 5));
        // 5 + (-7) = -2, which is raised to 0.
        assertEquals(0, LimitCalculator.absoluteLimit(-7, 5));
    }

    @Test
    void sortFrom() {
        assertNull(Sort.from(null));
        assertEquals(Sort.ASC, Sort.from("asc"));
        assertEquals(Sort.DESC, Sort.from("desc"));
    }

    @Test
    void parsesDownloadCommandLine() {
        var config = new ArgsParser(new String[]{"-d", "-T", "token", "-R", "/.*\\.zip", "-s", "desc", "-l", "-1", "-ld", "out"}).parse();
        assertEquals(new Config("token", Operation.DOWNLOAD, new FileDesc("/.*\\.zip", Sort.DESC, -1, new File("out"))), config);
    }

    @Test
    void missingRegexExitsWithUsage() throws Exception {
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // A child JVM with the same classpath lets exit status 1 end that process instead of the
        // test run. The stderr is merged so the usage text is read from one stream.
        var process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-d", "-T", "token")
                .redirectErrorStream(true)
                .start();
        // Reading all output before waitFor keeps a full pipe from blocking the child.
        var output = new String(process.getInputStream().readAllBytes());
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("Missing required option: R"), output);
        assertTrue(output.contains("java -jar dropbox-manager.jar -u -T <arg> -R <arg> -ld <arg>"), output);
    }
}

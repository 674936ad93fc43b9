/*
 * Turns the command-line arguments into a Config holding the access token, the chosen operation
 * and a FileDesc, using Apache Commons CLI. The constructor only stores the array. parse() builds
 * the option set and parses it against that array. On any parse or argument error it prints the
 * message and the usage text, then exits the JVM with status 1.
 */
package pl.zalnolor.dropbox;

import java.io.File;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ArgsParser {

    /**
     * The raw argument array. It is read only by parse(), which can run more than once because it
     * builds its Options from scratch each time.
     */
    private final String[] args;

    public ArgsParser(String[] args) {
        this.args = args;
    }

    /**
     * Missing -T or -R makes parser.parse throw ParseException, and a non-numeric -l or a -s other
     * than asc/desc throws IllegalArgumentException; both are handled by the catch below. The null
     * return after System.exit is never reached.
     */
    public Config parse() {
        // printHelp receives this same Options instance, so the help text lists exactly the
        // options that were parsed.
        Options options = new Options();

        // The -D, -d and -u options take no argument. They act as flags, and which one wins is
        // decided when the operation is picked below.
        var deleteOption = Option.builder("D").longOpt("delete").desc("remove files from dropbox folder, use with -fr -s -l options");
        options.addOption(deleteOption.build());

        var downloadOption = Option.builder("d").longOpt("download").desc("download files from dropbox folder, use with -fr -s -l options");
        options.addOption(downloadOption.build());

        var uploadOption = Option.builder("u").longOpt("upload").desc("upload a local file to dropbox folder, given with -ld option");
        options.addOption(uploadOption.build());

        var accessTokenOption = Option.builder("T").longOpt("access-token")
                .hasArg()
                .required()
                .desc("dropbox access token");
        options.addOption(accessTokenOption.build());

        var fileRegexOption = Option.builder("R").longOpt("file-regex")
                .hasArg()
                .required()
                .desc("java file regex");
        options.addOption(fileRegexOption.build());

        // optionalArg lets a bare -s be accepted, in which case getOptionValue('s') returns null
        // and that null goes to Sort.from.
        var sortOption = Option.builder("s").longOpt("sort")
                .hasArg()
                .optionalArg(true)
                .desc("sort files (asc|desc)");
        options.addOption(sortOption.build());

        var limitOption = Option.builder("l").longOpt("limit")
                .hasArg()
                .desc("limit processed files");
        options.addOption(limitOption.build());

        // "ld" is a two-character short name, so it is read back by String rather than by char.
        var locationOption = Option.builder("ld").longOpt("local-destination")
                .hasArg()
                .desc("destination of files to download");
        options.addOption(locationOption.build());

        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(options, args);
            String accessToken = cmd.getOptionValue('T');
            String sort = cmd.getOptionValue('s');
            String limit = cmd.getOptionValue('l');
            String localDestDir = cmd.getOptionValue("ld");
            // The operation is the first Operation constant, in declaration order, whose name
            // appears on the command line. If several operation flags are given, only that first
            // one is used. If none is given, the ParseException leads to the help text and exit.
            Operation operation = Stream.of(Operation.values())
                    .filter(o -> cmd.hasOption(o.getName()))
                    .findFirst()
                    .orElseThrow(() -> new ParseException("One of the operations should be specified"));
            // If -l is absent, a null limit goes into FileDesc. If -ld is absent, the directory
            // defaults to the working directory ".". For example, "-l 5" gives limit 5.
            FileDesc fileDesc = new FileDesc(cmd.getOptionValue("R"), Sort.from(sort), limit == null ? null : Integer.parseInt(limit),
                    localDestDir == null ? new File(".") : new File(localDestDir));
            return new Config(accessToken, operation, fileDesc);
        } catch (ParseException | IllegalArgumentException e) {
            System.out.println(e.getMessage());
            printHelp(options);
            System.exit(1);
            return null;
        }
    }

    /**
     * Builds the usage line from six fixed invocations, one short and one long form per operation.
     * Each is prefixed with a newline and the jar command, so each example is printed on its own
     * line.
     */
    private void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        String cmdLineUsage = Stream.of(
                "-D -T <arg> -R <arg> [-s [(asc|desc)]] [-l <arg>]",
                "--delete --access-token <arg> --file-regex <arg> [--sort [(asc|desc)]] [--limit <arg>]",
                "-d -T <arg> -R <arg> [-s [(asc|desc)]] [-l <arg>]",
                "--download --access-token <arg> --file-regex <arg> [--sort [(asc|desc)]] [--limit <arg>]",
                "-u -T <arg> -R <arg> -ld <arg>",
                "--upload --access-token <arg> --file-regex <arg> --local-destination <arg>")
                .map(option -> "\n  java -jar dropbox-manager.jar " + option)
                .collect(Collectors.joining());
        // Prints at a width of 120: the built usage as the syntax line, then the "options:"
        // header, then one entry per option, with an empty footer.
        formatter.printHelp(120, cmdLineUsage, "\noptions:", options, "");
    }


}

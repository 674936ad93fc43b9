/*
 * Parses the arguments into a Config, builds a Dropbox client with its token, picks the action for
 * the chosen operation and runs it once on the file description.
 */
package pl.zalnolor.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class Main {

    /**
     * Invalid arguments end the process with status 1 inside ArgsParser.parse.
     */
    public static void main(String[] args) {
        Config config = new ArgsParser(args).parse();
        var client = new DbxClientV2(new DbxRequestConfig("dropbox-manager"), config.getAccessToken());
        var dropbox = new Dropbox(client);
        // The switch names every Operation constant and has no default, so adding a constant to
        // Operation stops this from compiling until it gets a case.
        Action action = switch (config.getOperation()) {
            case DELETE -> new DeleteAction(dropbox);
            case DOWNLOAD -> new DownloadAction(dropbox);
            case UPLOAD -> new UploadAction(dropbox);
        };
        action.execute(config.getFileDesc());
    }
}

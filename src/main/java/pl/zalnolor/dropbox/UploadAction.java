/*
 * Uploads one local file, given as FileDesc's local destination, to the Dropbox root. It skips the
 * upload when a path with the same lowercased name is already listed there.
 */
package pl.zalnolor.dropbox;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class UploadAction implements Action {
    private final Dropbox dropbox;

    public UploadAction(Dropbox dropbox) {
        this.dropbox = dropbox;
    }

    @Override
    public void execute(FileDesc fileDesc) {
        uploadFileIfNotExist(fileDesc.getLocalDestDir());
    }

    /**
     * A listing or upload failure aborts the action as an unchecked exception.
     */
    private void uploadFileIfNotExist(File localFile) {
        try {
            // The root listing is fetched first so that the existence check uses the same
            // lowercased paths that Dropbox.files returns.
            List<String> existingFiles = dropbox.files();
            String dropboxPath = calculateDropboxPath(localFile);
            System.out.printf("Uploading file %s to dropbox as %s%n", localFile, dropboxPath);
            // This is an exact string comparison, but both sides are lowercased, so differences in
            // case alone still count as the same file.
            if (existingFiles.contains(dropboxPath)){
                System.out.printf("File %s already exists - skipping%n", dropboxPath);
            } else {
                dropbox.upload(dropboxPath, localFile);
                System.out.printf("File %s uploaded%n", dropboxPath);
            }
        } catch (DbxException | IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    private String calculateDropboxPath(File file){
        // Only the file name is kept and its directories are dropped. For example,
        // "/home/x/Report.PDF" becomes "/report.pdf", with lowercasing done under the default
        // locale.
        return ("/" + file.getName()).toLowerCase();
    }
}

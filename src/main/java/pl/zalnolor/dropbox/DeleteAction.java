package pl.zalnolor.dropbox;

import com.dropbox.core.DbxException;

/**
 * Deletes the remote files whose paths match the regex, in sorted order, up to the computed
 * limit.
 */
public class DeleteAction implements Action {
    private final Dropbox dropbox;

    public DeleteAction(Dropbox dropbox) {
        this.dropbox = dropbox;
    }

    @Override
    public void execute(FileDesc fileDesc) {
        // Selection is shared with downloads, so the regex, sort and limit pick the files the same
        // way for both operations.
        for (String file : DownloadAction.selectFiles(dropbox, fileDesc)) {
            deleteFile(file);
        }
    }

    /**
     * A failed file only prints its stack trace, and the remaining deletes continue.
     */
    private void deleteFile(String file) {
        try {
            dropbox.delete(file);
        } catch (DbxException e) {
            e.printStackTrace();
        }
    }
}

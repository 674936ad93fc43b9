package pl.zalnolor.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Uploads one file, either in a single request or through a resumable upload session. It holds
 * cursor and error state, so each instance serves a single upload.
 */
public class DropboxUploader {
    /**
     * 8 << 20 = 8 * 1,048,576 = 8,388,608 bytes.
     */
    private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // 8MiB
    private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

    private final DbxClientV2 client;
    private final File file;
    private final long size;
    private final String path;

    private UploadSessionCursor cursor;
    private DbxException thrown;

    public DropboxUploader(DbxClientV2 client, String path, File file) {
        this.client = client;
        this.file = file;
        // The size is read once here. Every offset and remaining-byte calculation relies on the
        // file not changing afterwards.
        this.size = file.length();
        this.path = path;
    }

    /**
     * Uploads the file, returning the file metadata returned by Dropbox.
     */
    public FileMetadata upload() throws IOException, DbxException, InterruptedException {
        // Files up to 16 MiB (16,777,216 bytes) go in one request. Example for 20 MiB: start sends
        // 8, append sends 8 (12 MiB was left), finish sends the last 4.
        if (size <= (CHUNKED_UPLOAD_CHUNK_SIZE * 2)) {
            return uploadInOneStep();
        } else {
            return uploadInChunks();
        }
    }

    /**
     * WriteMode.ADD does not overwrite an existing file at the path.
     */
    private FileMetadata uploadInOneStep() throws IOException, DbxException {
        try (InputStream input = new FileInputStream(file)) {
            return client.files().uploadBuilder(path)
                    .withMode(WriteMode.ADD)
                    .withClientModified(new Date(file.lastModified()))
                    .uploadAndFinish(input);
        }
    }

    private FileMetadata uploadInChunks() throws IOException, DbxException, InterruptedException {
        // The cursor survives between attempts, so a retry resumes the same session rather than
        // starting over.
        for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; i++) {
            if (i > 0) {
                System.out.printf("Retrying chunked upload (%d / %d attempts)\n",
                        i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS);
            }
            // Each attempt reopens the file, so reading has to be repositioned to the cursor
            // offset.
            try (InputStream input = new FileInputStream(file)) {
                if (this.cursor == null) {
                    start(input);
                } else {
                    // Resume reading the file from the offset the session has already accepted.
                    input.skip(cursor.getOffset());
                }
                append(input);
                return finish(input);
            } catch (RetryException ex) {
                // thrown keeps the latest error so it can be rethrown once all attempts are used
                // up.
                thrown = ex;
                // Wait for the back off requested by Dropbox before the next attempt.
                Thread.sleep(ex.getBackoffMillis());
            } catch (NetworkIOException ex) {
                thrown = ex;
                // On a network error the next attempt starts without a back off.
            } catch (UploadSessionLookupErrorException ex) {
                thrown = ex;
                // Only an incorrect-offset error is retried, with the cursor moved to the server's
                // offset. Any other error is rethrown and ends the upload.
                handleException(ex);
            } catch (UploadSessionFinishErrorException ex) {
                thrown = ex;
                handleException(ex);
            }
        }
        // All attempts failed, rethrow the last error
        throw thrown;
    }

    /**
     * Always sends exactly one full chunk. Setting the offset to the chunk size holds because this
     * path only runs for files larger than two chunks.
     */
    private void start(InputStream input) throws DbxException, IOException {
        // Start a new upload session and upload the first chunk.
        String sessionId = client.files().uploadSessionStart().uploadAndFinish(input, CHUNKED_UPLOAD_CHUNK_SIZE).getSessionId();
        // Store the session identifier and offset of this chunked upload session.
        cursor = new UploadSessionCursor(sessionId, CHUNKED_UPLOAD_CHUNK_SIZE);
        printProgress();
    }

    private void append(InputStream input) throws DbxException, IOException {
        long uploaded = cursor.getOffset();
        // The strict > leaves between 1 byte and one full chunk for finish. When exactly 8 MiB
        // remain, they are sent by finish.
        while ((size - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
            client.files().uploadSessionAppendV2(cursor).uploadAndFinish(input, CHUNKED_UPLOAD_CHUNK_SIZE);
            uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
            // Replace the cursor with one pointing at the incremented offset.
            cursor = new UploadSessionCursor(cursor.getSessionId(), uploaded);
            printProgress();
        }
    }

    /**
     * Sends the remaining bytes and commits the session to path in the same request.
     */
    private FileMetadata finish(InputStream input) throws DbxException, IOException {
        long uploaded = cursor.getOffset();
        long remaining = size - uploaded;
        // Commit the upload to the destination path, keeping the local file's modification time.
        CommitInfo commitInfo = CommitInfo.newBuilder(path)
                .withMode(WriteMode.ADD)
                .withClientModified(new Date(file.lastModified()))
                .build();

        return client.files().uploadSessionFinish(cursor, commitInfo).uploadAndFinish(input, remaining);
    }

    private void handleException(UploadSessionFinishErrorException ex) throws UploadSessionFinishErrorException {
        if (ex.errorValue.isLookupFailed()
                && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
            // Dropbox reports the correct offset with the error, so continue from there.
            cursor = new UploadSessionCursor(cursor.getSessionId(),
                    ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset());
        } else {
            // Something else went wrong, throw the error.
            throw ex;
        }
    }

    private void handleException(UploadSessionLookupErrorException ex) throws UploadSessionLookupErrorException {
        if (ex.errorValue.isIncorrectOffset()) {
            // Dropbox will give us the last offset it saw in the error, so we just start from there.
            cursor = new UploadSessionCursor(cursor.getSessionId(),
                    ex.errorValue.getIncorrectOffsetValue().getCorrectOffset());
        } else {
            // Something else went wrong, throw the error.
            throw ex;
        }
    }

    private void printProgress() {
        long uploaded = cursor.getOffset();
        // size is always above 16 MiB on this path, so the division never divides by zero.
        System.out.printf("Uploaded %12d / %12d bytes (%5.2f%%)\n", uploaded, size, 100 * (uploaded / ((double) size)));
    }


}

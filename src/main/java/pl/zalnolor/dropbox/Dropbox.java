/*
 * Wraps a Dropbox API client with the file operations that the actions use: listing the root
 * folder, deleting, downloading and uploading. Each call gets the files endpoint from the client
 * and passes API and I/O errors up as checked exceptions. On success it prints a line with the
 * result. Uploads go through a new DropboxUploader, which chooses between a single request and a
 * chunked session.
 */
package pl.zalnolor.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.DeleteResult;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Dropbox {
    /**
     * This client is shared by every call and is also handed to each DropboxUploader.
     */
    private final DbxClientV2 client;

    public Dropbox(DbxClientV2 client) {
        this.client = client;
    }

    /**
     * Lists the root folder ("") with listFolder, then listFolderContinue while more pages remain.
     * Each entry is mapped to its lowercased path.
     */
    public List<String> files() throws DbxException {
        DbxUserFilesRequests files = filesRequest();
        ListFolderResult folderResult = files.listFolder("");
        // The entries are copied into a mutable list because later pages are appended to it.
        List<Metadata> entries = new ArrayList<>(folderResult.getEntries());
        while (folderResult.getHasMore()) {
            // Each continuation uses the cursor of the page just read, until getHasMore reports no
            // further pages.
            folderResult = files.listFolderContinue(folderResult.getCursor());
            entries.addAll(folderResult.getEntries());
        }
        // The results are lowercased paths with a leading slash. The actions test these against
        // the user's regex and against upload target names.
        return entries.stream()
                .map(Metadata::getPathLower)
                .collect(Collectors.toList());
    }

    public void delete(String path) throws DbxException {
        DbxUserFilesRequests files = filesRequest();
        DeleteResult deleteResult = files.deleteV2(path);
        System.out.printf("Removed %s - %s%n", path, deleteResult);
    }

    public void download(String path, File localDir) throws DbxException, IOException {
        DbxUserFilesRequests files = filesRequest();
        // The local name is the path without its leading slash, so "/notes.txt" is written to
        // localDir/notes.txt. Try-with-resources closes the stream even if the download throws.
        try (OutputStream os = new FileOutputStream(new File(localDir, path.substring(1)))) {
            FileMetadata result = files.downloadBuilder(path).download(os);
            System.out.printf("Downloaded %s - %s%n", path, result);
        }
    }

    public void upload(String path, File localFile) throws DbxException, IOException, InterruptedException {
        // A new uploader is made per call because it keeps session state, such as the cursor and
        // the last error, across retries.
        DropboxUploader dropboxUploader = new DropboxUploader(client, path, localFile);
        FileMetadata result = dropboxUploader.upload();
        System.out.printf("Uploaded %s - %s%n", path, result);
    }

    private DbxUserFilesRequests filesRequest() {
        return client.files();
    }

}

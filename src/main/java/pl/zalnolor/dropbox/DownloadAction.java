/*
 * Downloads the remote files picked by selectFiles into the local directory from FileDesc, one
 * after another. Selection lists the Dropbox root, keeps the paths matching the regex, sorts them
 * and trims the list to a count from LimitCalculator.
 */
package pl.zalnolor.dropbox;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class DownloadAction implements Action {
    private final Dropbox dropbox;

    public DownloadAction(Dropbox dropbox) {
        this.dropbox = dropbox;
    }

    @Override
    public void execute(FileDesc fileDesc) {
        // A failed download is only printed, and the loop goes on with the next file.
        for (String file : selectFiles(dropbox, fileDesc)) {
            downloadFile(file, fileDesc.getLocalDestDir());
        }
    }

    /**
     * The paths that an action works on. DeleteAction selects its files here too.
     */
    static List<String> selectFiles(Dropbox dropbox, FileDesc fileDesc) {
        // A listing failure is rethrown unchecked, so the action stops before any file is
        // processed.
        List<String> files = listFiles(dropbox);
        // String.matches must match the whole lowercased path, including its leading slash. For
        // example, ".*\\.txt" matches "/notes.txt", but "notes.txt" does not.
        List<String> matchingFiles = files.stream()
                .filter(f -> f.matches(fileDesc.getRegex()))
                .collect(Collectors.toList());
        int limit = LimitCalculator.absoluteLimit(fileDesc.getLimit(), matchingFiles.size());
        // Sorting happens after filtering and before the limit, so the limit keeps the first n
        // files in the chosen order. Any sort other than ASC, null included, is descending. For
        // example, with /a, /b, /c and a limit of 2, descending keeps /c and /b.
        return matchingFiles.stream()
                .sorted(Sort.ASC.equals(fileDesc.getSort()) ? Comparator.naturalOrder() : Comparator.reverseOrder())
                .limit(limit)
                .collect(Collectors.toList());
    }

    private static List<String> listFiles(Dropbox dropbox) {
        try {
            return dropbox.files();
        } catch (DbxException e) {
            throw new RuntimeException(e);
        }
    }


    private void downloadFile(String file, File localDir) {
        try {
            dropbox.download(file, localDir);
        } catch (DbxException | IOException e) {
            e.printStackTrace();
        }
    }

}

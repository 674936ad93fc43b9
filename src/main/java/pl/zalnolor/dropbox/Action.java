package pl.zalnolor.dropbox;

/**
 * One operation of the tool, run on the files that the FileDesc describes.
 */
public interface Action {
    /**
     * Main calls this once per run, with the FileDesc from the parsed arguments.
     */
    void execute(FileDesc fileDesc);
}

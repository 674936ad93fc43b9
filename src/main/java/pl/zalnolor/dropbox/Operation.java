package pl.zalnolor.dropbox;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The name is the short option that selects the operation. ArgsParser takes the first constant
 * given, in this declaration order.
 */
@Getter
@AllArgsConstructor
public enum Operation {
    /**
     * The options are case-sensitive: D deletes, while d downloads.
     */
    DELETE("D"),
    DOWNLOAD("d"),
    UPLOAD("u");

    private final String name;
}

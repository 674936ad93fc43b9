/*
 * Immutable value holding a regex, sort order, optional limit and local destination directory,
 * with Lombok-generated getters, equality and toString.
 */
package pl.zalnolor.dropbox;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class FileDesc {
    private final String regex;
    private final Sort sort;
    private final Integer limit;
    private final File localDestDir;

    /**
     * Chains through the three-argument constructor, so it gets ascending sort, a null limit and
     * the "." directory.
     */
    public FileDesc(String regex) {
        this(regex, Sort.ASC, null);
    }

    /**
     * Sets the destination to ".", the process working directory.
     */
    public FileDesc(String regex, Sort sort, Integer limit) {
        this(regex, sort, limit, new File("."));
    }
}

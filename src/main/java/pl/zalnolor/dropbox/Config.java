/*
 * Holds the parsed command line: the access token, the chosen operation and the file selection.
 */
package pl.zalnolor.dropbox;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class Config {
    private final String accessToken;
    private final Operation operation;
    private final FileDesc fileDesc;
}

package pl.zalnolor.dropbox;

public enum Sort {
    ASC,
    DESC;

    /**
     * A null value, from an absent or bare -s, gives null. "asc" and "desc" give ASC and DESC.
     */
    public static Sort from(String value) {
        // Any other value makes valueOf throw IllegalArgumentException.
        return value == null ? null : valueOf(value.toUpperCase());
    }
}

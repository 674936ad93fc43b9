package pl.zalnolor.dropbox;

public class LimitCalculator {

    /**
     * How many of the size matching files an action takes. A null limit takes all, N >= 0 takes N,
     * and a negative -N takes all but N, never below 0. E.g. -3 of 10 files takes 7.
     */
    public static int absoluteLimit(Integer limit, int size) {
        if (limit == null) {
            return size;
        }
        // A limit above size is returned as is, so 9 of 5 files gives 9.
        return limit >= 0 ? limit : Math.max(size + limit, 0);
    }
}

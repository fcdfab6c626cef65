package com.quadeno.csm;

/**
 * Constants shared by the library's classes.
 */
public class CSMUtils {

    /**
     * An empty value, such as StatsRanking's end-of-database record and reverse-count values.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
}

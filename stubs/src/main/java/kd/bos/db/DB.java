/* Stand-in for the host platform (kd.bos), written from this project's callers: new record ids, longs above 2^31 as in the platform. */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong((1L << 31) + 1000L);

    public static long genLongId(String tableName) {
        return NEXT_ID.incrementAndGet();
    }
}

/* Stand-in for the host platform (kd.bos), written from this project's callers: closing a data set without an error. */
package kd.bos.algo.util.io;

public class IOUtils {

    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // closed quietly, as the name says
        }
    }
}

package app.storage;

import java.io.File;
import java.io.IOException;

/** Keeps files that are read whole into memory within a byte limit. */
public final class StorageGuard {
    private StorageGuard() {
    }

    public static void checkFileFits(File file, long limit) throws IOException {
        if (file.length() > limit) {
            throw new IOException(file.getName() + " is " + file.length() + " bytes, over the limit of " + limit);
        }
    }
}

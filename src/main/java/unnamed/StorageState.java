package unnamed;

import android.os.Environment;

/** Whether the shared storage that holds the audio cache is mounted. */
public final class StorageState {

    private StorageState() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

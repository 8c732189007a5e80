package app.media;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHelper {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posts the runnable to the main thread, to run after delayMillis milliseconds.
     */
    public static void runAfterDelay(long delayMillis, Runnable runnable) {
        handler.postDelayed(runnable, delayMillis);
    }
}

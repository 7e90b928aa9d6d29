/*
 * Checks that the application installs VLCCrashHandler as the default uncaught-exception handler.
 * A call on it must write exactly one log_crash_*.txt file into its Log folder, containing the
 * message and the device's Build fields. The same throwable must then be passed to whatever
 * default handler is current.
 */
package com.normelor.receive;

import android.os.Build;
import android.os.Environment;

import com.service.VLCCrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** A crash is written under external storage Log/, then handed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void crashIsLoggedThenHandedOn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof VLCCrashHandler);

        // Mounted state is needed before the handler will write to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the handler fixes its folder when loaded; Robolectric gives each test a new storage root
        Field path = VLCCrashHandler.class.getDeclaredField("Path");
        path.setAccessible(true);
        File folder = new File((String) path.get(null));
        assertEquals("Log", folder.getName());
        // Only the parent is made here, so the Log folder the files are listed from comes from the
        // handler itself.
        folder.getParentFile().mkdirs();
        List<Throwable> handedOn = new ArrayList<>();
        RuntimeException crash = new RuntimeException("camera link lost");
        // A recording handler takes the default's place so the delegation can be seen; the finally
        // below puts the app's handler back even if the call throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            // Created after the swap, so any default it looks up is the recorder.
            new VLCCrashHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));

        // The filter keeps only crash logs, so files of other names in Log do not affect the count
        // of 1.
        File[] logs = folder.listFiles((dir, name) -> name.startsWith("log_crash_") && name.endsWith(".txt"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("camera link lost"));
        assertTrue(log.contains("Android.MODEL(" + Build.MODEL + ")"));
        assertTrue(log.contains("Android.VERSION(" + Build.VERSION.RELEASE + ")"));
        assertTrue(log.contains("Android.FINGERPRINT(" + Build.FINGERPRINT + ")"));
    }
}

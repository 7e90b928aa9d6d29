/*
 * Records an uncaught exception before passing it on to the handler that was the default when this
 * object was constructed. The device model, release version and build fingerprint are appended to
 * the exception's stack trace as extra frames, and the whole trace goes to the Android log. When
 * external storage is mounted, the trace and a logcat dump are also written to timestamped files
 * in a Log folder there. Control then passes to the saved handler.
 */
package com.service;

import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class VLCCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String Path = Environment.getExternalStorageDirectory() + "/Log";
    private static final String TAG = "Log/LogCrashHandler";
    /**
     * Captured once in the constructor, so a default handler installed later is not the one that
     * receives crashes.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    public VLCCrashHandler() {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);

        StackTraceElement[] stackTrace = ex.getStackTrace();
        // Three extra slots hold the device details. A 10-frame trace becomes 13 frames, with
        // indices 10 to 12 using "Android" as class and -1 as line number.
        StackTraceElement[] trace = new StackTraceElement[stackTrace.length + 3];
        System.arraycopy(stackTrace, 0, trace, 0, stackTrace.length);
        trace[stackTrace.length + 0] = new StackTraceElement("Android", "MODEL", Build.MODEL, -1);
        trace[stackTrace.length + 1] = new StackTraceElement("Android", "VERSION", Build.VERSION.RELEASE, -1);
        trace[stackTrace.length + 2] = new StackTraceElement("Android", "FINGERPRINT", Build.FINGERPRINT, -1);
        // setStackTrace changes ex itself, so the saved handler also sees the appended device
        // frames.
        ex.setStackTrace(trace);

        ex.printStackTrace(printWriter);

        String log = info.toString();
        printWriter.close();
        Log.e(TAG, log);


        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            checkIsFolderCreate();

            writeLog(log, Path + "/log_crash");

            writeLogcat(Path + "/log_logcat");
        }

        // Delegation comes last so both files are written before the saved handler runs.
        defaultUEH.uncaughtException(thread, ex);
    }

    /**
     * mkdir creates only the final folder, not missing parents, and its result is ignored. If it
     * fails, the file writes below fail and only print their errors.
     */
    private void checkIsFolderCreate() {
        File dir = new File(Path);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    private void writeLog(String log, String path) {
        // kk gives the hour as 1 to 24 and the name has second precision. Two crashes in the same
        // second therefore share a file name, and FileOutputStream truncates, so the later write
        // replaces the earlier one.
        String fileFullName = path + "_" + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()) + ".txt";

        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(fileFullName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        try {
            bufferedWriter.write(log);
            bufferedWriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedWriter flushes the log and closes the wrapped writer and
                // stream.
                bufferedWriter.close();
                outputStreamWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeLogcat(String path) {
        String fileFullName = path + "_" + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()) + ".txt";

        try {
            // A failure only logs a message, so the crash still reaches the saved handler.
            Logcat.writeLogcat(fileFullName);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write logcat to disk");
        }
    }
}

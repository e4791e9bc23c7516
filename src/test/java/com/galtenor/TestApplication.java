/*
 * Replaces MainApplication in tests and puts SoLoader into test mode before the host is used. It
 * also provides a helper that returns the whole PersistentLog as exported CSV text for assertions.
 */
package com.galtenor;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import java.io.File;
import java.nio.file.Files;

/**
 * MainApplication as the manifest names it, with SoLoader in its test mode: under Robolectric
 * ApplicationInfo.nativeLibraryDir is null and SoLoader.init would throw.
 */
public class TestApplication extends MainApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }

    /** The whole log as exportToCsvFile writes it. */
    static String exportedLog(Context context) throws Exception {
        // createTempFile picks a new unique name on each call.
        File file = File.createTempFile("log", ".csv");
        new PersistentLog(context).exportToCsvFile(file);
        return new String(Files.readAllBytes(file.toPath()));
    }
}

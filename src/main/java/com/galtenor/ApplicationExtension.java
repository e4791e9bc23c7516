/*
 * Exposes to React Native JavaScript a promise-based call that dumps the persistent log table into
 * a CSV file on external storage. The module owns one PersistentLog, which writes the CSV and also
 * records the outcome of each export as a log row.
 */
package com.galtenor;

import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ApplicationExtension extends ReactContextBaseJavaModule {
    // <editor-fold defaultstate="collapsed" desc="Names constants">
    public static String Name = "com.galtenor.AppHelperModule";
    protected static String ExportCsvFileName = "logs.csv";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Local Propetries">
    private PersistentLog pLog = null;
    // </editor-fold>

    public ApplicationExtension(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
        pLog = new PersistentLog(reactContext);
    }

    @Override
    //getName is required to define the name of the module represented in JavaScript
    public String getName() {
        // JavaScript sees the module under this name; the Name field is only the prefix used for
        // log rows.
        return "ApplicationExtension";
    }

    private String getTimeString() {
        TimeZone tz = TimeZone.getDefault();
        // Only minutes and seconds are kept, so at 14:07:32 the result is "0732".
        SimpleDateFormat df = new SimpleDateFormat("mmss");
        df.setTimeZone(tz);

        return df.format(new Date());
    }

    @ReactMethod
    public void exportLogsToCsv(Promise promise) {
        // An empty child path points at the external storage root itself.
        File exportDir = new File(Environment.getExternalStorageDirectory(), "");
        if (!exportDir.exists())
        {
            exportDir.mkdirs();
        }
        // At 14:07:32 this gives "ffsecurity.0732.logs.csv".
        String fileName = "ffsecurity." + this.getTimeString() + "." + ExportCsvFileName;
        File file = new File(exportDir, fileName);

        try
        {
            // create file
            file.createNewFile();
            long items = pLog.exportToCsvFile(file);
            pLog.log(Name,":export:success " + items + ", " + file.getAbsolutePath(), 1);

            // On success JavaScript receives the absolute path of the written file; on any
            // exception it receives a rejection that carries only the exception message.
            promise.resolve(file.getAbsolutePath());
        }catch (Exception e) {
            Log.e("ExportError", e.getMessage() + ", " + file.getAbsolutePath(), e);
            pLog.log(Name,":export:error " + e.getMessage() + ", " + file.getAbsolutePath() , 1);
            promise.reject(e.getMessage());
        }

    }
}

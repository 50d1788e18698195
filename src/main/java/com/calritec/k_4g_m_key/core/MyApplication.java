/*
 * Sets up process-wide state when the application starts and publishes it through public static
 * fields: the application context, an AppState, a folder on external storage named after the app,
 * the AppEngine singleton and an opened database. It also turns on Crashlytics crash collection.
 * copy_dfu_file copies a bundled asset into that folder and returns the copy's absolute path.
 */
package com.calritec.k_4g_m_key.core;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyApplication extends Application {

    static final String TAG = "MyApplication";

    public static MyApplication instance;
    public static AppEngine app_engine;
    public static Context context;
    public static AppState app_state;
    public static File app_folder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Only context is set before Configuration.init_configuration runs; instance, app_state,
        // app_folder and app_engine are still null during that call.
        context = getApplicationContext();

        Configuration.init_configuration(this);

        this.instance = this;

        this.app_state = new AppState();

        this.app_folder = new File(Environment.getExternalStorageDirectory().toString()+ "/" +
                getString(R.string.app_name));
        // The result of mkdirs is ignored; if the folder cannot be made, later copies into it fail
        // and copy_dfu_file returns null.
        this.app_folder.mkdirs();
        this.app_engine = AppEngine.getInstance();

        // The manager is not kept. open() builds the table objects and stores them in
        // DataBaseManager's static fields, each holding the writable database handle for later
        // use.
        DataBaseManager mgr = new DataBaseManager(this);
        mgr.open();

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
    }

    /**
     * Copies in 1 KB chunks. An IOException is logged and gives false, leaving whatever was
     * already written in the target. Close errors are ignored.
     */
    private boolean copyAsseetFile(String dfu_file_name, File fn){
        // Both streams start as null so the finally block closes only the ones that were actually
        // opened.
        InputStream in = null;
        OutputStream out = null;

        try {
            in = getAssets().open(dfu_file_name);

            out = new FileOutputStream(fn);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + dfu_file_name, e);
            return false;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
        return true;
    }

    /**
     * The asset name is also the file name inside app_folder, and an existing file is overwritten.
     * Returns null when the copy failed.
     */
    public String copy_dfu_file(String fn){
        // For example, fn "a.bin" is written to app_folder/a.bin.
        File file = new File(this.app_folder+"/"+fn);

        if (!copyAsseetFile(fn, file))
            return null;

        return file.getAbsolutePath();
    };
}

/*
 * Static operating-system helpers that work through MainActivity.instance, so they need onCreate
 * to have run; only openUrl and getLangFile check for null and return early with a log. They
 * report app and device details as a JSON string, write a logcat dump to a given path, launch view
 * intents for URLs and APK installs, and read bundled translation files. Failures are logged or
 * printed and never thrown to the caller, so callers get an empty string or nothing at all. The
 * back-button handler is native and is called from MainActivity.onBackPressed.
 */
package com.caltanex;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OSDriver
{
    //Native access .so backend
    public static native void onBackButtonPress();

    /**
     * Builds a JSON string such as
     * {"data-folder":"/data/.../files","language":"fr","version":...,"build-number":...,"os-version":"34"}.
     * build-number is stored as a number and os-version as a string. If a put fails, the keys
     * added so far are still returned.
     */
    public static String getProperties()
    {
        JSONObject properties = new JSONObject();
        try {
            properties.put("data-folder", MainActivity.instance.getApplicationContext().getFilesDir().toString());
            String lang = Locale.getDefault().getLanguage();
            // Only these sixteen language codes are passed through; any other, such as "ja", falls
            // back to "en".
            if (!(
                    lang.equals("ar") || lang.equals("en") || lang.equals("es") ||
                            lang.equals("fi") || lang.equals("fr") || lang.equals("it") ||
                            lang.equals("nl") || lang.equals("pl") || lang.equals("ru") ||
                            lang.equals("zh") || lang.equals("de") || lang.equals("da") ||
                            lang.equals("tr") || lang.equals("pt") || lang.equals("nb") ||
                            lang.equals("sv")
            ))
            {
                lang = "en";
            }
            properties.put("language", lang);
            // Taken from BuildConfig rather than read from the package info.
            properties.put("version", BuildConfig.VERSION_NAME);
            properties.put("build-number", BuildConfig.VERSION_CODE);
            properties.put("os-version", String.valueOf(Build.VERSION.SDK_INT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return properties.toString();
    }

    /**
     * Runs "logcat -d", which dumps the current log buffer and exits, and copies its output to
     * path in 1024-char chunks using the default charset. Any existing file is replaced.
     * IOExceptions are only printed, so the caller cannot tell whether the file was written.
     */
    public static void saveSystemLog(String path)
    {
        try
        {
            Process process = Runtime.getRuntime().exec("logcat -d");
            try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream()))
            {
                String appVersion = "-app";
                try {
                    PackageInfo pinfo = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0);
                    appVersion += pinfo.versionName.replace(".", "_");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                File file = new File(path);
                if (file.exists())
                    file.delete();
                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file)))
                {
                    char[] buffer = new char[1024];
                    int charRead = inputStreamReader.read(buffer);
                    while (charRead != -1)
                    {
                        outputStreamWriter.write(buffer, 0, charRead);
                        charRead = inputStreamReader.read(buffer);
                    }
                    outputStreamWriter.flush();
                }
            }
            finally
            {
                // Destroys the logcat process even when reading or writing fails.
                process.destroy();
            }

        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void openUrl(String url)
    {
        if (MainActivity.instance == null)
        {
            Log.e("INTUY", "Error while attempting to open URL, MainActivity not instantiated yet.");
            return;
        }
        // ACTION_VIEW lets the system choose the app for the URI's scheme, such as a browser for
        // https.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity.instance.startActivity(intent);
    }

    public static void installApp(String path)
    {
        // Runs on the UI thread, so the caller may be on any thread; the file check and intent
        // launch happen later, not before this method returns.
        MainActivity.instance.runOnUiThread(() -> {
            final File file  = new File(path);
            if(!file.exists()) {
                Log.e("INTUY", "Error: Unable to install app.apk: File does not exist.");
                return;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Grants the installer read access to the content URI, since it cannot open the app's
            // private file directly.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority is the package name plus ".provider", which for package com.caltanex
            // is the same authority openCamera uses.
            Uri data = FileProvider.getUriForFile(MainActivity.instance, MainActivity.instance.getApplicationContext().getPackageName() + ".provider", file);

            intent.setDataAndType(data, "application/vnd.android.package-archive");
            MainActivity.instance.startActivity(intent);
        });

    }

    /**
     * Reads assets/ui/lang/<code>.json, so "fr" maps to ui/lang/fr.json. It returns "" when the
     * activity is missing or the asset cannot be opened.
     */
    public static String getLangFile(String agentLanguage)
    {
        if (MainActivity.instance == null)
        {
            Log.e("INTUY", "Error suring getLangFile, MainActivity not instantiated yet.");
            return "";
        }
        try (InputStream is = MainActivity.instance.getAssets().open("ui/lang/" + agentLanguage + ".json"))
        {
            // The buffer is sized from available() and filled by a single read, then decoded with
            // the default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            return new String(buffer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
    }
}

/*
 * Tests OSDriver's static calls, each run after MainActivity is built so the driver has an
 * activity. Covered are the properties JSON, saving the log, opening URLs, installing an APK
 * through the app's FileProvider and reading language files from assets.
 */
package com.caltanex;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OSDriverTest
{
    private MainActivity activity;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A listed language (de) is kept and an unlisted one (ja) falls back to en. The other fields
     * are the files folder, 5.3.0, 390 and the SDK level as text. The JVM-wide default Locale is
     * restored in finally.
     */
    @Test
    public void propertiesKeepAListedLanguageElseEnglish() throws Exception
    {
        Locale before = Locale.getDefault();
        try
        {
            Locale.setDefault(new Locale("de"));
            JSONObject properties = new JSONObject(OSDriver.getProperties());
            assertEquals("de", properties.getString("language"));
            assertEquals(activity.getFilesDir().toString(), properties.getString("data-folder"));
            assertEquals("5.3.0", properties.getString("version"));
            assertEquals(390, properties.getInt("build-number"));
            assertEquals(String.valueOf(Build.VERSION.SDK_INT), properties.getString("os-version"));

            Locale.setDefault(new Locale("ja"));
            assertEquals("en", new JSONObject(OSDriver.getProperties()).getString("language"));
        }
        finally
        {
            Locale.setDefault(before);
        }
    }

    @Test
    public void saveSystemLogReplacesTheFileWithTheAppLog() throws Exception
    {
        File file = new File(activity.getFilesDir(), "system.log");
        Files.writeString(file.toPath(), "an older log");
        // nanoTime makes the marker unique, so finding "I/INTUY: " plus the marker proves this
        // run's line was saved; the older text must be gone, not appended to.
        String marker = "saved at " + System.nanoTime();
        Log.i("INTUY", marker);
        OSDriver.saveSystemLog(file.getPath());
        String saved = Files.readString(file.toPath());
        assertTrue(saved.contains("I/INTUY: " + marker));
        assertFalse(saved.contains("an older log"));
    }

    @Test
    public void openUrlStartsAViewOfTheUrl()
    {
        OSDriver.openUrl("https://example.com/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
    }

    /**
     * A path to a file that does not exist starts nothing. An existing file is offered as
     * ACTION_VIEW of a content URI under com.caltanex.provider, with the APK MIME type and read
     * permission granted on the URI.
     */
    @Test
    public void installAppViewsAnExistingApkThroughTheProvider() throws Exception
    {
        Backend.clearFileProviderCache();
        OSDriver.installApp(new File(activity.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        File apk = new File(activity.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        OSDriver.installApp(apk.getPath());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content", started.getData().getScheme());
        assertEquals("com.caltanex.provider", started.getData().getAuthority());
        assertEquals("update.apk", started.getData().getLastPathSegment());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * An unknown language code gives an empty string rather than an exception.
     */
    @Test
    public void langFileGivesTheAssetTextOrNothing() throws Exception
    {
        try (InputStream in = activity.getAssets().open("ui/lang/en.json"))
        {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), OSDriver.getLangFile("en"));
        }
        assertEquals("", OSDriver.getLangFile("xx"));
    }

    /**
     * With MainActivity.instance null, openUrl starts nothing and getLangFile gives an empty
     * string, even for a language that exists.
     */
    @Test
    public void withoutAnActivityUrlsAndLangFilesAreRefused()
    {
        MainActivity.instance = null;
        OSDriver.openUrl("https://example.com/help");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", OSDriver.getLangFile("en"));
    }
}

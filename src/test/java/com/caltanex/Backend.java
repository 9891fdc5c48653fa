package com.caltanex;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowLog;

/** Test helpers: what the native stand-in (stubs/ilapp.c) was told, and FileProvider's cache. */
final class Backend
{
    /** The backend's "ilapp" log lines, oldest first. */
    static List<String> calls()
    {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ilapp"))
            calls.add(item.msg);
        return calls;
    }

    /** FileProvider caches its roots statically, while each test gets new data folders. */
    static void clearFileProviderCache() throws ReflectiveOperationException
    {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}

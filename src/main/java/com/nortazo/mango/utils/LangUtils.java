package com.nortazo.mango.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Lang;
import com.nortazo.mango.service.LangService;

import java.util.Locale;

/**
 * Looks up a string resource by its name in the language chosen in LangService, whatever locale
 * the given context was created with. Vietnamese strings live in values/, English ones in
 * values-en/.
 */
public class LangUtils {

    /**
     * Resources of the last language asked for, built from the application context and rebuilt
     * when the language or the application changes.
     */
    private static volatile CachedResources cachedResources;

    private final Context context;

    /**
     * A null context (for example MainActivity.mainActivityInstance before the main screen
     * exists) falls back to the application context.
     */
    public LangUtils(Context context) {
        this.context = context != null ? context : MyApplication.getAppContext();
    }

    /**
     * Returns the name itself when no string of that name exists, so a missing text shows its
     * key instead of failing.
     */
    public String getStringResourceByName(String name) {
        try {
            Resources resources = getResources();
            int id = resources.getIdentifier(name, "string", context.getPackageName());
            if (id == 0) {
                return name;
            }
            return resources.getString(id);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            return name;
        }
    }

    private Resources getResources() {
        Lang lang = LangService.getInstance().getLang();
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        CachedResources cached = cachedResources;
        if (cached == null || cached.lang != lang || cached.appContext != appContext) {
            Configuration configuration = new Configuration(appContext.getResources().getConfiguration());
            configuration.setLocale(new Locale(lang.name()));
            cached = new CachedResources(lang, appContext, appContext.createConfigurationContext(configuration).getResources());
            cachedResources = cached;
        }
        return cached.resources;
    }

    private static final class CachedResources {
        final Lang lang;
        final Context appContext;
        final Resources resources;

        CachedResources(Lang lang, Context appContext, Resources resources) {
            this.lang = lang;
            this.appContext = appContext;
            this.resources = resources;
        }
    }
}

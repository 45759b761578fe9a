/*
 * Keeps the app's current language in a static field, stores it under SETTING_LANGUAGE through
 * StateRepository, and applies it as the default Locale and the AppCompat application locale.
 * initLang runs first with a Context: it loads the saved value or falls back to the device
 * language, then hands the result to setLang, which saves and applies it.
 */
package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Lang;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;

import java.util.Locale;

public class LangService {

    private static final LangService INSTANCE = new LangService();

    public static LangService getInstance() {
        return INSTANCE;
    }

    /**
     * Static, so every caller shares one value; it stays null until initLang or setLang runs, and
     * getLang covers that case by returning vi.
     */
    private static Lang lang;

    public void initLang(Context context) {

        lang = Lang.vi;

        try {
            StateRepository repo = new StateRepository(context);
            if (repo.isExists("SETTING_LANGUAGE")) {
                // Lang.valueOf throws on a stored name that is no enum constant; the catch then
                // keeps vi, which setLang below saves over the bad value.
                lang = Lang.valueOf(repo.getValueById("SETTING_LANGUAGE"));
            } else {
                lang = getSystemLanguage();
                repo.save(new RealmState("SETTING_LANGUAGE", lang.name()));
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
        setLang(lang);
    }

    private Lang getSystemLanguage() {
        try {
            // Uses contains, not equals, so any language code containing "vi" matches; every other
            // locale maps to en.
            if (Locale.getDefault().getLanguage().contains(Lang.vi.name()))
                return Lang.vi;
        } catch (Exception ex) {

            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
        return Lang.en;
    }

    public void setLang(Lang lang) {
        try {
            LangService.lang = lang;

            // Uses the application context from MyApplication rather than a passed Context, so
            // that context must already exist.
            StateRepository repo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            repo.save(new RealmState("SETTING_LANGUAGE", lang.name()));

            Locale.setDefault(new Locale(lang.name()));
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(new Locale(lang.name())));
        } catch (Exception ex) {

            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    public Lang getLang() {
        return (lang == null) ? Lang.vi : lang;
    }
}

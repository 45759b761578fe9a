/*
 * Switch values flow one way: init seeds missing entries with getDefaultValueByKey, the static
 * getters read through getValue, and setEnableSharingSearchKeyword writes through setValue. The
 * only state held here is the context that init stores, and getContext falls back to the
 * application context when init has not run yet. Getters therefore work before init, only falling
 * back to defaults more often.
 */
package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;

/**
 * The home layout and privacy switches. Each is stored in the state store under its key as
 * "true"/"false" (the settings screens write them there), and is read from the store on every
 * call, so a change shows the next time a screen checks it.
 */
public class HomeSettingService {

    public static final String HOME_SETTING_HOME_1 = "HOME_SETTING_HOME_1";
    public static final String HOME_SETTING_HOME_2 = "HOME_SETTING_HOME_2";
    public static final String HOME_SETTING_HOME_3 = "HOME_SETTING_HOME_3";
    public static final String HOME_SETTING_HOME_4 = "HOME_SETTING_HOME_4";
    public static final String HOME_SETTING_HOME_5 = "HOME_SETTING_HOME_5";
    public static final String HOME_SETTING_HOME_6 = "HOME_SETTING_HOME_6";
    public static final String HOME_SETTING_LARGE_FILE = "HOME_SETTING_LARGE_FILE";
    public static final String HOME_SETTING_QUICK_VIEW = "HOME_SETTING_QUICK_VIEW";
    public static final String HOME_SETTING_SHARING_SEARCH_KEYWORD = "HOME_SETTING_SHARING_SEARCH_KEYWORD";

    /**
     * The switches init seeds. A key left out of this array is never stored by init, so until it
     * is written its getter returns the default from getDefaultValueByKey.
     */
    private static final String[] KEYS = {
            HOME_SETTING_HOME_1, HOME_SETTING_HOME_2, HOME_SETTING_HOME_3,
            HOME_SETTING_HOME_4, HOME_SETTING_HOME_5, HOME_SETTING_HOME_6,
            HOME_SETTING_LARGE_FILE, HOME_SETTING_QUICK_VIEW, HOME_SETTING_SHARING_SEARCH_KEYWORD
    };

    private static final HomeSettingService INSTANCE = new HomeSettingService();

    /**
     * Static and volatile because the static getters read it, possibly from threads other than the
     * one that ran init.
     */
    private static volatile Context context;

    public static HomeSettingService getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the default of every switch that has no stored value yet.
     */
    public void init(Context context) {
        // Keeps the application context, so the static field does not hold on to the component
        // that called init.
        HomeSettingService.context = context.getApplicationContext();
        try {
            StateRepository stateRepository = new StateRepository(HomeSettingService.context);
            for (String key : KEYS) {
                if (!stateRepository.isExists(key)) {
                    // Boolean.toString gives "true" or "false", the same text getValue parses back
                    // with Boolean.valueOf.
                    stateRepository.save(new RealmState(key, getDefaultValueByKey(key).toString()));
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Every home section, the large-file hint and keyword sharing start on; quick view starts
     * off. An unknown key gives false.
     */
    public Boolean getDefaultValueByKey(String key) {
        // A null key throws NullPointerException from this string switch.
        switch (key) {
            case HOME_SETTING_HOME_1:
            case HOME_SETTING_HOME_2:
            case HOME_SETTING_HOME_3:
            case HOME_SETTING_HOME_4:
            case HOME_SETTING_HOME_5:
            case HOME_SETTING_HOME_6:
            case HOME_SETTING_LARGE_FILE:
            case HOME_SETTING_SHARING_SEARCH_KEYWORD:
                return true;
            default:
                return false;
        }
    }

    public static boolean getEnableHome1() {
        return getValue(HOME_SETTING_HOME_1);
    }

    public static boolean getEnableHome2() {
        return getValue(HOME_SETTING_HOME_2);
    }

    public static boolean getEnableHome3() {
        return getValue(HOME_SETTING_HOME_3);
    }

    public static boolean getEnableHome4() {
        return getValue(HOME_SETTING_HOME_4);
    }

    public static boolean getEnableHome5() {
        return getValue(HOME_SETTING_HOME_5);
    }

    public static boolean getEnableHome6() {
        return getValue(HOME_SETTING_HOME_6);
    }

    public static boolean getEnableLargeFile() {
        return getValue(HOME_SETTING_LARGE_FILE);
    }

    public static boolean getEnableQuickView() {
        return getValue(HOME_SETTING_QUICK_VIEW);
    }

    public static boolean getEnableSharingSearchKeyword() {
        return getValue(HOME_SETTING_SHARING_SEARCH_KEYWORD);
    }

    public static void setEnableSharingSearchKeyword(boolean enable) {
        setValue(HOME_SETTING_SHARING_SEARCH_KEYWORD, enable);
    }

    /**
     * The stored value, or the default when none is stored or the store cannot be read.
     */
    private static boolean getValue(String key) {
        try {
            StateRepository stateRepository = new StateRepository(getContext());
            if (stateRepository.isExists(key)) {
                // Boolean.valueOf is true only for "true" in any letter case. Any other stored
                // text, or a null value, reads as false rather than the default. For example, a
                // stored "yes" gives false even for HOME_SETTING_HOME_1.
                return Boolean.valueOf(stateRepository.getValueById(key));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        // Reached when nothing is stored or the read threw. For example, HOME_SETTING_QUICK_VIEW
        // with no entry gives false, and HOME_SETTING_LARGE_FILE gives true.
        return INSTANCE.getDefaultValueByKey(key);
    }

    private static void setValue(String key, boolean value) {
        try {
            StateRepository stateRepository = new StateRepository(getContext());
            // Overwrites any stored value. Among the public methods here, only
            // setEnableSharingSearchKeyword writes through this.
            stateRepository.save(new RealmState(key, Boolean.valueOf(value).toString()));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private static Context getContext() {
        // Before init has run, the context comes from MyApplication.
        return context != null ? context : MyApplication.getAppContext().getApplicationContext();
    }
}

package com.nortazo.mango.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortazo.mango.Const;
import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.server.ServerInfo;
import com.nortazo.mango.service.impl.FirebaseConfigServiceImpl;
import com.nortazo.mango.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ConfigCacheService {
    /**
     * INSTANCE carries no state; every field and method used by callers is static.
     */
    private static final ConfigCacheService INSTANCE = new ConfigCacheService();
    /**
     * "G" stays in effect until the loader thread assigns the fetched value, and stays for good if
     * that fetch throws.
     */
    public static volatile String getMaxAdContentRating = "G";
    /**
     * Replaced as a whole by loadFilterCopyrightCondition rather than mutated; volatile makes the
     * new reference visible to reader threads.
     */
    public static volatile Map<String, Boolean> filterCopyrightCondition = new HashMap<>();
    /**
     * Read only through the typed getters below; numeric settings are cast to Double there, so
     * numbers must arrive in this map as Double values.
     */
    public static volatile Map<String, Object> commonConfig = new HashMap<>();
    static {
        // Runs once at class initialisation, so merely referencing ConfigCacheService starts the
        // fetches.
        ConfigCacheService.init();
    }
    public static ConfigCacheService getInstance() {
        return INSTANCE;
    }

    /**
     * The three loads run on separate threads in no fixed order, and init returns before any of
     * them finishes.
     */
    public static void init() {
        loadMaxAdContentRating();
        loadFilterCopyrightCondition(new Handler(), null);
        loadCommonConfig();
    }

    private static void loadMaxAdContentRating() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseConfigServiceImpl configService = new FirebaseConfigServiceImpl();
                    getMaxAdContentRating = configService.getMaxAdContentRating();
                } catch (IMaintenanceException e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    public static void loadFilterCopyrightCondition(Handler handler, CopyrightService copyrightService) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseConfigServiceImpl configService = new FirebaseConfigServiceImpl();
                    filterCopyrightCondition = configService.getFilterCopyrightCondition();
                } catch (IMaintenanceException e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    if(copyrightService != null) {
                        // runCheck reads the version map through isFilterCopyright, so it must
                        // come after the assignment above to see fresh data.
                        copyrightService.runCheck();
                    }

                    Message message = new Message();
                    // The message carries no payload; it only signals that loading and the
                    // optional check are over.
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    public static void loadCommonConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseConfigServiceImpl configService = new FirebaseConfigServiceImpl();
                    // The whole map is swapped, so keys dropped remotely vanish from the cache at
                    // once.
                    commonConfig = configService.getCommonConfig();
                } catch (IMaintenanceException e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Logged from finally, so this line appears after failed fetches too.
                    Log.i("MANGO", "===> LoadCommonConfig is DONE");
                }
            }
        }).start();
    }

    public static String getMaxAdContentRating() {
        return getMaxAdContentRating;
    }

    public static Map<String, Boolean> getFilterCopyrightCondition() {
        return filterCopyrightCondition;
    }

    /**
     * True only when version is a key mapped to true. For example, {"1.2":true,"1.3":false} gives
     * "1.2" → true, "1.3" → false, and an unlisted "1.4" → false.
     */
    public static Boolean isFilterCopyright(String version) {
        return getFilterCopyrightCondition().containsKey(version) && getFilterCopyrightCondition().get(version);
    }

    /**
     * Any exception, or a map with no false-valued key, yields false. Example:
     * {"1.9":false,"1.10":false,"2.0":true} picks "1.10", because compareVersions ranks 10 above
     * 9. So isOldVersion("1.9") is true and isOldVersion("1.10") is false.
     */
    public static boolean isOldVersion(String version) {
        try {
            Map<String, Boolean> myMap = getFilterCopyrightCondition();
            // Highest version key whose filter flag is off
            Optional<String> higherKeyThanKey = myMap.keySet().stream()
                    .filter(k -> myMap.containsKey(k) && myMap.get(k) == false)
                    .sorted((k1,k2) -> compareVersions(k2, k1))
                    .findFirst();
            // Only case-insensitive equality is tested, so any version other than the chosen key,
            // higher or lower, counts as old.
            if(higherKeyThanKey.isPresent() && !higherKeyThanKey.get().equalsIgnoreCase(version)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Chooses the same way as isOldVersion, with keys ordered descending by version. Empty
     * when no key maps to false or the lookup throws.
     */
    public static Optional<String> getNewestVersion() {
        try {
            Map<String, Boolean> myMap = getFilterCopyrightCondition();
            // Swapping the arguments to compareVersions sorts descending, so findFirst gives the
            // highest version.
            return myMap.keySet().stream()
                    .filter(k -> myMap.containsKey(k) && myMap.get(k) == false)
                    .sorted((k1,k2) -> compareVersions(k2, k1))
                    .findFirst();
        } catch (Exception e) {
        }
        return Optional.empty();
    }

    /**
     * Compares dot-separated segments left to right, and the first unequal segment decides. When
     * all shared segments are equal, the string with more segments is greater. Examples: "1.10" vs
     * "1.9" is positive, "1.2" vs "1.2.0" is negative.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c;
            // Segments made only of digits compare as numbers, and BigInteger avoids overflow on
            // long digit runs. Anything else falls back to String.compareTo, so "2a" vs "10" is
            // positive because '2' > '1'.
            if (pa[i].matches("\\d+") && pb[i].matches("\\d+")) {
                c = new BigInteger(pa[i]).compareTo(new BigInteger(pb[i]));
            } else {
                c = pa[i].compareTo(pb[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        // Reached only when every shared segment is equal.
        return Integer.compare(pa.length, pb.length);
    }

    /**
     * False until loadCommonConfig has stored a map containing the key.
     */
    public static boolean hasSettingKey(final String key) {
        return commonConfig != null && commonConfig.containsKey(key);
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public static Object getSettingValue(final String key) {
        return commonConfig != null && commonConfig.containsKey(key) ? commonConfig.get(key) : null;
    }

    /**
     * The getters below share one pattern: when the key is present, the stored value is cast to
     * the return type; otherwise a fixed default is returned. A present value of another type
     * throws ClassCastException to the caller.
     */
    public static Boolean getSettingEnableVerifyDevMode() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_VERIFY_DEV_MODE") ? (Boolean) commonConfig.get("SETTING_ENABLE_VERIFY_DEV_MODE") : false;
    }

    public static Boolean getSettingEnableRealtimeDb() {
        // Defaults to true, unlike most flags here.
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REALTIME_DB") ? (Boolean) commonConfig.get("SETTING_ENABLE_REALTIME_DB") : true;
    }

    public static Boolean getSettingEnableRealtimeComment() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REALTIME_COMMENT") ? (Boolean) commonConfig.get("SETTING_ENABLE_REALTIME_COMMENT") : false;
    }

    public static Boolean getSettingEnableSaveCommentInRealtimeDb() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_SAVE_COMMENT_IN_REALTIME_DB") ? (Boolean) commonConfig.get("SETTING_ENABLE_SAVE_COMMENT_IN_REALTIME_DB") : true;
    }

    public static Boolean getSettingEnableRealtimeUserProfile() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REALTIME_USER_PROFILE") ? (Boolean) commonConfig.get("SETTING_ENABLE_REALTIME_USER_PROFILE") : false;
    }

    public static Boolean getSettingEnableSaveUserProfileInFirestore() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_SAVE_USER_PROFILE_IN_FIRESTORE") ? (Boolean) commonConfig.get("SETTING_ENABLE_SAVE_USER_PROFILE_IN_FIRESTORE") : false;
    }

    public static Boolean getSettingEnableSaveUserProfileInRealtimeDb() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_SAVE_USER_PROFILE_IN_REALTIME_DB") ? (Boolean) commonConfig.get("SETTING_ENABLE_SAVE_USER_PROFILE_IN_REALTIME_DB") : true;
    }

    public static Boolean getSettingEnableVerifyPurchaseOrder() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_VERIFY_PURCHASE_ORDER") ? (Boolean) commonConfig.get("SETTING_ENABLE_VERIFY_PURCHASE_ORDER") : false;
    }

    public static Boolean getSettingEnableBlockAds() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_BLOCK_ADS") ? (Boolean) commonConfig.get("SETTING_ENABLE_BLOCK_ADS") : false;
    }

    public static Boolean getSettingEnableBlockAdsInReview() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_BLOCK_ADS_IN_REVIEW") ? (Boolean) commonConfig.get("SETTING_ENABLE_BLOCK_ADS_IN_REVIEW") : false;
    }

    public static Boolean getSettingEnableReview() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REVIEW") ? (Boolean) commonConfig.get("SETTING_ENABLE_REVIEW") : false;
    }

    public static Boolean getSettingEnableShare() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_SHARE") ? (Boolean) commonConfig.get("SETTING_ENABLE_SHARE") : false;
    }

    public static Boolean getSettingEnableRequest() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REQUEST") ? (Boolean) commonConfig.get("SETTING_ENABLE_REQUEST") : false;
    }

    public static Boolean getSettingEnableGuide() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_GUIDE") ? (Boolean) commonConfig.get("SETTING_ENABLE_GUIDE") : false;
    }

    public static Boolean getSettingEnablePolicy() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_POLICY") ? (Boolean) commonConfig.get("SETTING_ENABLE_POLICY") : false;
    }

    public static String getSettingEnablePolicyUrl() {
        // URL getters default to the empty string when the key is absent.
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_POLICY_URL") ? (String) commonConfig.get("SETTING_ENABLE_POLICY_URL") : "";
    }

    public static Boolean getSettingEnableCleanStorage() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_CLEAN_STORAGE") ? (Boolean) commonConfig.get("SETTING_ENABLE_CLEAN_STORAGE") : false;
    }

    public static Boolean getSettingEnableTermsOfUse() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_TERMS_OF_USE") ? (Boolean) commonConfig.get("SETTING_ENABLE_TERMS_OF_USE") : false;
    }

    public static String getSettingTermsOfUseUrl() {
        return commonConfig != null && commonConfig.containsKey("SETTING_TERMS_OF_USE_URL") ? (String) commonConfig.get("SETTING_TERMS_OF_USE_URL") : "";
    }

    public static String getSettingShareIconUrl() {
        return commonConfig != null && commonConfig.containsKey("SETTING_SHARE_ICON_URL") ? (String) commonConfig.get("SETTING_SHARE_ICON_URL") : "";
    }

    public static String getSettingAppIconUrl() {
        return commonConfig != null && commonConfig.containsKey("SETTING_APP_ICON_URL") ? (String) commonConfig.get("SETTING_APP_ICON_URL") : "";
    }

    public static String getSettingPoemImageUrl() {
        return commonConfig != null && commonConfig.containsKey("SETTING_POEM_IMAGE_URL") ? (String) commonConfig.get("SETTING_POEM_IMAGE_URL") : "";
    }

    public static String getSettingUserImageUrl() {
        return commonConfig != null && commonConfig.containsKey("SETTING_USER_IMAGE_URL") ? (String) commonConfig.get("SETTING_USER_IMAGE_URL") : "";
    }

    /**
     * The caller's id is used directly as the settings key.
     */
    public static Boolean getSettingShowAds(String id) {
        return commonConfig != null && commonConfig.containsKey(id) ? (Boolean) commonConfig.get(id) : false;
    }

    public static Boolean getSettingEnableBookVerifyHash() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_BOOK_VERIFY_HASH") ? (Boolean) commonConfig.get("SETTING_ENABLE_BOOK_VERIFY_HASH") : false;
    }

    public static int getSettingAutoCompleteSize() {
        // The value is cast to Double and truncated by intValue, so 7.9 gives 7. An absent key
        // gives Const.PAGE_SIZE_5.
        return commonConfig != null && commonConfig.containsKey("SETTING_AUTOCOMPLETE_SEARCH_SIZE") ? ((Double) commonConfig.get("SETTING_AUTOCOMPLETE_SEARCH_SIZE")).intValue() : Const.PAGE_SIZE_5;
    }

    public static Double getSettingAdsOffIntervalMillis() {
        // Routed through hasSettingKey/getSettingValue; the default is 30000.0 ms.
        return hasSettingKey("SETTING_ADS_OFF_INTERVAL_MILLIS") ? (Double) getSettingValue("SETTING_ADS_OFF_INTERVAL_MILLIS") : 30000.0;
    }

    public static Boolean getSettingEnableBypassLoadErrorAds() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_BYPASS_LOAD_ERROR_ADS") ? (Boolean) commonConfig.get("SETTING_ENABLE_BYPASS_LOAD_ERROR_ADS") : false;
    }

    public static Integer getSettingLimitCountOfOpenedBookInOfflineModeOneDay() {
        // Double.valueOf wraps either the stored Double or the 5d default, and intValue then
        // truncates it, so a stored 3.7 gives 3.
        return Double.valueOf(commonConfig != null && commonConfig.containsKey("SETTING_LIMIT_COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_ONE_DAY") ? (Double) commonConfig.get("SETTING_LIMIT_COUNT_OF_OPENED_BOOK_IN_OFFLINE_MODE_ONE_DAY") : 5d).intValue();
    }

    public static Boolean getSettingEnableFlutterEngine() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_FLUTTER_ENGINE") ? (Boolean) commonConfig.get("SETTING_ENABLE_FLUTTER_ENGINE") : true;
    }

    public static Boolean getSettingEnableChatbot() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_CHATBOT") ? (Boolean) commonConfig.get("SETTING_ENABLE_CHATBOT") : false;
    }

    public static Boolean getSettingChatbotEnableLLM() {
        return commonConfig != null && commonConfig.containsKey("SETTING_CHATBOT_ENABLE_LLM") ? (Boolean) commonConfig.get("SETTING_CHATBOT_ENABLE_LLM") : true;
    }

    public static Integer getSettingChatbotTopK() {
        // Same truncating pattern, with a default of 20.
        return Double.valueOf(commonConfig != null && commonConfig.containsKey("SETTING_CHATBOT_TOP_K") ? (Double) commonConfig.get("SETTING_CHATBOT_TOP_K") : 20d).intValue();
    }

    public static Boolean getSettingChatbotEnableRecommendationPlus() {
        return commonConfig != null && commonConfig.containsKey("SETTING_CHATBOT_ENABLE_RECOMMENDATION_PLUS") ? (Boolean) commonConfig.get("SETTING_CHATBOT_ENABLE_RECOMMENDATION_PLUS") : true;
    }

    public static Integer getSettingChatbotRecommendationTopK() {
        return Double.valueOf(commonConfig != null && commonConfig.containsKey("SETTING_CHATBOT_RECOMMENDATION_TOP_K") ? (Double) commonConfig.get("SETTING_CHATBOT_RECOMMENDATION_TOP_K") : 3d).intValue();
    }

    public static Integer getSettingMaxPercentDiscount() {
        // Same truncating pattern, with a default of 32.
        return Double.valueOf(commonConfig != null && commonConfig.containsKey("SETTING_MAX_PERCENT_DISCOUNT") ? (Double) commonConfig.get("SETTING_MAX_PERCENT_DISCOUNT") : 32d).intValue();
    }

    public static Boolean getSettingEnableRealtimeReadingProgress() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REALTIME_READING_PROGRESS") ? (Boolean) commonConfig.get("SETTING_ENABLE_REALTIME_READING_PROGRESS") : false;
    }

    public static Integer getSettingRealtimeReadingProgressTopK() {
        return Double.valueOf(commonConfig != null && commonConfig.containsKey("SETTING_REALTIME_READING_PROGRESS_TOP_K") ? (Double) commonConfig.get("SETTING_REALTIME_READING_PROGRESS_TOP_K") : 50d).intValue();
    }

    public static Boolean getSettingEnableRealtimeUserdataStatus() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REALTIME_USERDATA_STATUS") ? (Boolean) commonConfig.get("SETTING_ENABLE_REALTIME_USERDATA_STATUS") : false;
    }

    public static Boolean getSettingEnableRealtimeNotificationStatus() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_REALTIME_NOTIFICATION_STATUS") ? (Boolean) commonConfig.get("SETTING_ENABLE_REALTIME_NOTIFICATION_STATUS") : false;
    }

    public static Boolean getSettingEnableExportBook() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_EXPORT_BOOK") ? (Boolean) commonConfig.get("SETTING_ENABLE_EXPORT_BOOK") : true;
    }

    public static Boolean getSettingEnableExportBookCheckDevMode() {
        return commonConfig != null && commonConfig.containsKey("SETTING_ENABLE_EXPORT_BOOK_CHECK_DEV_MODE") ? (Boolean) commonConfig.get("SETTING_ENABLE_EXPORT_BOOK_CHECK_DEV_MODE") : false;
    }

    public static boolean isAdmin(String email) {
        try {
            // An absent key makes the loop throw on null; that exception, like a value that is not
            // a list, is swallowed, and the method returns false.
            ArrayList<String> arrEmails = (ArrayList<String>) getSettingValue("SETTING_ADMIN_LIST");
            for(String e : arrEmails) {
                // The match is exact and case-sensitive.
                if(e.equals(email)) {
                    return true;
                }
            }
        }catch (Exception e) {}
        return false;
    }

    public static boolean isBlockedUser(String userId) {
        try {
            // Same handling as isAdmin: a missing or malformed list means not blocked.
            ArrayList<String> arrUserIds = (ArrayList<String>) getSettingValue("SETTING_BLOCKED_USER_LIST");
            for(String id : arrUserIds) {
                if(id.equals(userId)) {
                    return true;
                }
            }
        }catch (Exception e) {}
        return false;
    }

    /**
     * Picks the URL to test from the book type. File-based types use the book file URL, while
     * comic and audio use the last chapter's file URL, or its href when the chapter has no file.
     * Returns the first ServerInfo in list order that has a regex matching the whole URL. Result
     * is empty when there is no server list, no URL, no match, or any exception.
     */
    public static Optional<ServerInfo> findServer(Book book) {
        try {
            if(!hasSettingKey("SETTING_SERVER_LIST")) {
                return Optional.empty();
            }
            String url = null;
            switch (book.getBookType()) {
                case epub:
                case pdf:
                case story_epub:
                case summary_epub:
                case poem:
                    url = book.getBookFile().getUrl();
                    break;
                case comic:
                case audio:
                    // An empty chapter list throws here; the catch below turns that into an empty
                    // result.
                    Chapter chapter = book.getChapters().get(book.getChapters().size() - 1);
                    url = chapter.getChapterFile() != null ? chapter.getChapterFile().getUrl() : chapter.getHref();
                    break;
            }
            // Book types not listed in the switch leave url null.
            if(url == null) {
                return Optional.empty();
            }

            // Serialises the untyped setting back to JSON so Gson can rebuild it as typed
            // ServerInfo objects.
            String json = JsonUtils.objectToJson(getSettingValue("SETTING_SERVER_LIST"));
            List<ServerInfo> serverInfoList = JsonUtils.jsonToObject(json, new TypeToken<List<ServerInfo>>() {});
            for(ServerInfo serverInfo : serverInfoList) {
                // An effectively final copy is needed for the lambda, because url is reassigned
                // above.
                final String urlTmp = url;
                // String.matches requires the regex to match the entire URL, not a substring.
                if(serverInfo.getUrlRegex().stream().anyMatch(v -> urlTmp.matches(v))) {
                    return Optional.of(serverInfo);
                }
            }
        }catch (Exception e) {
        }

        return Optional.empty();
    }
}

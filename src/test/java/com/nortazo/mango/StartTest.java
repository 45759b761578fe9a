/*
 * Runs the app from launch under Robolectric against seeded data. It publishes two remote-config
 * values and writes two book documents through Firestore, the second with its statistic field
 * replaced by a plain string. It then starts MainActivity, waits for the first book's name and
 * author to show, and selects each bottom-navigation item in turn, checking the fragment tagged
 * with that position.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The start: config, then the home feed shows the backend's books (an unreadable one skipped), and every tab opens. */
    @Test
    public void startShowsHomeBooksAndEveryTab() {
        Map<String, String> config = new HashMap<>();
        config.put("common_config", "{\"SETTING_ENABLE_SHARE\":true}");
        config.put("filter_copyright_condition",
                "[{\"appVersion\":\"0.9.0\",\"filterEnable\":true},{\"appVersion\":\"1.0.0\",\"filterEnable\":false}]");
        FirebaseRemoteConfig.getInstance().publish(config);
        TestApp.putDoc("book", "t-1", book("t-1", "Đất rừng phương Nam", 1700000000000L, false));
        Map<String, Object> bad = book("t-2", "Sách hỏng", 1800000000000L, true);
        // Replacing the statistic map with the string "x" gives this document a field of the wrong
        // type; the test only requires that the good book still shows.
        bad.put("statistic", "x");
        TestApp.putDoc("book", "t-2", bad);

        MainActivity activity = TestApp.startMain().get();
        // Waits up to 30 seconds while TestApp runs the worker threads and main looper, until a
        // visible text view shows the first book's name.
        TestApp.until(() -> TestApp.viewWithText(activity.getWindow().getDecorView(), "Đất rừng phương Nam") != null, 30000);
        assertNotNull(TestApp.viewWithText(activity.getWindow().getDecorView(), "Đoàn Giỏi"));

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            nav.setSelectedItemId(nav.getMenu().getItem(i).getItemId());
            TestApp.run(500);
            // Tab fragments are looked up with their 1-based position as the tag: the first item,
            // i = 0, gives "1". A missing tag leaves tab null, and the next line then throws.
            Fragment tab = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(i + 1));
            assertTrue("tab " + (i + 1), tab.isVisible() && !TestApp.texts(tab.getView()).isEmpty());
        }
    }

    /**
     * Fields of a book document. Every book gets the same author name, which the author check
     * after startup relies on.
     */
    private static Map<String, Object> book(String id, String name, long time, boolean copyright) {
        Map<String, Object> author = new HashMap<>();
        author.put("id", "a-" + id);
        author.put("name", "Đoàn Giỏi");
        Map<String, Object> statistic = new HashMap<>();
        statistic.put("favorite_count", 5L);
        Map<String, Object> book = new HashMap<>();
        book.put("id", id);
        book.put("name", name);
        book.put("author", author);
        book.put("book_type", "epub");
        book.put("statistic", statistic);
        book.put("time", time);
        book.put("copyright", copyright);
        return book;
    }
}

package com.nortazo.mango;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: starts the app as its host does (MyApplication, then the launcher
 * MainActivity) and prints the texts that each of the five tabs shows. Not a test (no assertion):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dmango.seed=stubs/seed.json
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // on a device the libraries' androidx.startup provider initialises WorkManager; Robolectric doesn't run it
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        ActivityController<MainActivity> controller = TestApp.startMain();
        MainActivity activity = controller.get();
        RecyclerView today = activity.findViewById(R.id.recyclerViewToday);
        TestApp.until(() -> today.getChildCount() > 0, 60000);
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            nav.setSelectedItemId(nav.getMenu().getItem(i).getItemId());
            TestApp.run(2000);
            System.out.println("== tab: " + nav.getMenu().getItem(i).getTitle());
            for (String text : TestApp.texts(activity)) {
                System.out.println("  " + text.replace('\n', ' '));
            }
        }
        controller.pause().stop().destroy();
    }
}

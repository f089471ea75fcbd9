/*
 * Tests that the app choice list, on first use, puts installed launcher apps ahead of the default
 * order. Once choices are saved, they replace that seed both in the same process and after
 * singletons are cleared. WhatsApp counts as installed because an activity with a MAIN and
 * LAUNCHER filter is added before singletons are cleared, so the seed sees it.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;


import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.results.AppStatus;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppChoiceCacheTest {

    @Test
    public void firstUseSeedsInstalledLauncherAppsFirstThenDefaults() throws Exception {
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(whatsApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(whatsApp, launcher);
        // Cleared after the package setup, so the cache is seeded from this package manager state.
        Singletons.forget();

        // The installed WhatsApp comes at 0, followed by the defaults Youtube at 1 and Facebook at
        // 2.
        assertEquals(0, AppChoiceCache.getPosition("WhatsApp"));
        assertEquals(1, AppChoiceCache.getPosition("Youtube"));
        assertEquals(2, AppChoiceCache.getPosition("Facebook"));

        // A later start keeps the saved choice: only the first use seeds.
        AppConfig facebook = AppPerformanceConfig.getAppConfigs(RuntimeEnvironment.getApplication()).get(1);
        AppChoiceCache.saveChoices(new AppStatus[] {new AppStatus(facebook)});
        // The same process sees the new choice alone, however often it asks.
        assertTrue(AppChoiceCache.isChosen("Facebook"));
        assertFalse(AppChoiceCache.isChosen("WhatsApp"));
        Singletons.forget();
        // After clearing, the saved list is read rather than seeded again: Facebook is at 0 and
        // WhatsApp, absent, gives -1.
        assertEquals(0, AppChoiceCache.getPosition("Facebook"));
        assertEquals(-1, AppChoiceCache.getPosition("WhatsApp"));
    }
}

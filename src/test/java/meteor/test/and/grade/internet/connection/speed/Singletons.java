/*
 * Clears static fields by reflection: forget nulls the named fields of each singleton class, so
 * the next getter builds fresh instances tied to the current test's app. Tests call it before
 * building any activity. A renamed field makes getDeclaredField throw NoSuchFieldException and
 * fails the calling test.
 */
package meteor.test.and.grade.internet.connection.speed;

import java.lang.reflect.Field;

import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;

/**
 * The app's singletons outlive a test, while each test gets a new app and new databases: tests
 * forget them first.
 */
public final class Singletons {
    private Singletons() {
    }

    public static void forget() throws Exception {
        forget(SpeedDatabase.class, "instance", "database");
        forget(AppChoiceCache.class, "instance", "database");
        forget(MonsterManager.class, "instance");
        forget(MonsterDialog.class, "instance");
    }

    private static void forget(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The target object is null because the fields are static.
            field.set(null, null);
        }
    }
}

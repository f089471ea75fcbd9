package meteor.test.and.grade.internet.connection.speed.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource ids looked up by name, kept once found. 0 means there is no such resource.
 */
public final class ResourceIdCache {
    private static final Map<String, Integer> ids = new HashMap<>();

    private ResourceIdCache() {
    }

    /**
     * type is Drawable.class for a drawable and String.class for a string.
     */
    public static synchronized int getResourceId(String name, Class type, Context context) {
        String defType = type == Drawable.class ? "drawable" : "string";
        String key = defType + "/" + name;
        Integer id = ids.get(key);
        if (id == null) {
            id = context.getResources().getIdentifier(name, defType, context.getPackageName());
            ids.put(key, id);
        }
        return id;
    }
}

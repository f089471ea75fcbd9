package meteor.test.and.grade.internet.connection.speed.activities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.results.AppStatus;

final class AppChooserActivity$6 implements Runnable
{
    AppChooserActivity$6(AppChooserActivity this$0)
    {
        activity = this$0;
    }

    @Override
    public final void run()
    {
        // Iterates over a copy of allApps, so changes to allApps during the loop cannot break the
        // iterator.
        List appsClone = new ArrayList(activity.allApps);
        Iterator iterator = appsClone.iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            Object app = iterator.next();
            // Only apps not yet in listedApps are added, so running this twice adds no duplicates.
            if (!activity.listedApps.contains(app))
            {
                AppChooserActivity.addAppToList(activity, (AppStatus) app);
            }
        } while (true);
    }

    final AppChooserActivity activity;
}

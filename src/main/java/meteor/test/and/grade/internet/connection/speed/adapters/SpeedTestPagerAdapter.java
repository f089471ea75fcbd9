/*
 * Supplies the three tabs of a ViewPager. getItem maps positions 0, 1 and 2 to the speed test, map
 * and history fragments, each created with its position. Tab titles are taken from string
 * resources when the adapter is built.
 */
package meteor.test.and.grade.internet.connection.speed.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.experience.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.experience.MapFragment2;
import meteor.test.and.grade.internet.connection.speed.experience.SpeedtestFragment;

public final class SpeedTestPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Titles are read once, through the application context, and their order must match the cases
     * in getItem.
     */
    private String tabTitles[] = new String[]
            {
                    Application.getAppContext().getString(R.string.speedtest),
                    Application.getAppContext().getString(R.string.map),
                    Application.getAppContext().getString(R.string.history)
            };

    public SpeedTestPagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
    }

    @Override
    public final Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                return SpeedtestFragment.newInstance(position);
            case 1:
                return MapFragment2.newInstance(position);
            case 2:
                return HistoryFragment.newInstance(position);
            default:
                // Any position outside 0 to 2 gets a speed test fragment created with position 0.
                return SpeedtestFragment.newInstance(0);
        }
    }

    @Override
    public final int getCount()
    {
        // Must equal the length of tabTitles, because getPageTitle indexes that array directly and
        // throws for any position outside 0 to 2.
        return 3;
    }

    @Override
    public final CharSequence getPageTitle(int position)
    {
        return tabTitles[position];
    }

}

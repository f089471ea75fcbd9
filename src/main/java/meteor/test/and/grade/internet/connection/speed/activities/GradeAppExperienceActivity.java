/*
 * Shows a sideways-paged carousel of app performance cards, with one ExperienceFragment for each
 * AppStatus that AppPerformanceConfig returns in ranked order. onCreate attaches the adapter while
 * the list is still null, then loads the list, notifies the adapter and jumps to the page index
 * passed in the "extra_item_nr" extra. Each page selection is sent to AnalyticsTracker with the
 * card's config name and index. onResume measures the toolbar height once, after layout, into a
 * static field shared by every instance of this activity.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.experience.ExperienceFragment;
import meteor.test.and.grade.internet.connection.speed.results.AppStatus;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.LayoutUtils;

public class GradeAppExperienceActivity extends BaseActivity {

    private Toolbar toolbar;
    private ViewPager pager;
    private ViewGroup rootLayout;

    private List<AppStatus> experiences;

    private static float toolbarHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to run before setContentView, because Android rejects window features
        // once content is set, so the Lollipop-only transition setup stays above the layout call;
        // the enter transition is then held back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            ActivityCompat.postponeEnterTransition(this);
        }
        setContentView(R.layout.activity_grade_app_experience);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar();
        getSupportActionBar().setTitle(R.string.toolbar_grade_app_experience);

        pager = (ViewPager) findViewById(R.id.pager);
        // experiences is still null here, so getCount() reports zero pages until the list is loaded
        // further down.
        PagerAdapter adapter = new PerformancePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                try {
	                // The null and empty check covers selections that arrive before the list is
	                // loaded; an index past the end throws, and the exception is reported to
	                // ErrorLogger instead of crashing the pager.
	                if (experiences != null && !experiences.isEmpty()) {
	                    new StringBuilder("onPageSelected() called with: position = [").append(position).append("]")
	                            .append(experiences.get(position).config.name);
	                    AnalyticsTracker.INSTANCE.sendEvent("GradeAppExperienceActivity", "Scrolled to view performance", experiences.get(position).config.name, position);
	                }
                } catch (IndexOutOfBoundsException e) {
                	ErrorLogger.reportException(e);
                }
            }
        });

        // Drawing outside the padding, together with a negative page margin, lets the neighbouring
        // cards show at the sides; with a margin of 40 px, each page is inset 40 px on both sides
        // and pages overlap by 80 px.
        pager.setClipToPadding(false);
        int margin = (int) getResources().getDimension(R.dimen.app_performance_card_preview_width);

        LayoutUtils.setPaddingCompat(pager, margin, 0, margin, 0);
        pager.setPageMargin(-1 * 2 * margin);

        this.experiences = AppPerformanceConfig.getRankedStatuses(this);
        // The offscreen limit equals the list size, so every card fragment stays alive while
        // paging; a list of 6 keeps up to 6 pages on either side of the current one.
        pager.setOffscreenPageLimit(this.experiences.size());
        // The adapter was created while experiences was null, so it must be notified before
        // getCount reports the real size.
        adapter.notifyDataSetChanged();

        int position = 0;
        Intent intent = getIntent();
        if (intent != null) {
            position = intent.getIntExtra("extra_item_nr", 0);
        }
        // ViewPager clamps an out-of-range index to the nearest page, so a stale extra of 9 with 5
        // cards opens the last card.
        pager.setCurrentItem(position);

        rootLayout = (ViewGroup) findViewById(R.id.activity_app_experience);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back key instead of starting a new parent
            // activity.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                // Have the superclass handle it
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Just finish the activity
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Measure the toolbar height once, after layout is done
        if (rootLayout != null && toolbarHeight == -1) {
            // The listener removes itself on its first call, so the height is read once after the
            // toolbar has been laid out. The -1 check uses a static field, so later instances skip
            // this step once any instance has measured it.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    toolbarHeight = toolbar.getHeight();
                }
            });
        }
    }

    /**
     * FragmentStatePagerAdapter builds pages through getItem and may destroy and later restore
     * off-screen fragments.
     */
    private final class PerformancePagerAdapter extends FragmentStatePagerAdapter {

        public PerformancePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // position is the ViewPager page index and must be below getCount(), which is the size of
            // experiences.
            return ExperienceFragment.newInstance(experiences.get(position).config, position);
        }

        @Override
		public int getCount() {
			return experiences == null ? 0 : experiences.size();
		}
    }
}

/*
 * Shows saved speed test results for a chosen time span as a swipeable list, with a header giving
 * the result count and data used, or a "no results" message when the span is empty. onCreateView
 * inflates the views, registers the fragment with its host through FragmentListener and makes
 * itself the TimeSlider's listener. Slider changes go through onTimeSliderValueChange into
 * refreshList, which queries SpeedDatabase and then builds or updates the adapter. selectedPeriod
 * is the state shared by the slider callback and refreshList. onPause clears each poller's
 * listener and releases the adapter's items.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.adapters.HistoryAdapter;
import meteor.test.and.grade.internet.connection.speed.callbacks.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.HistoryListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.OnTimeSliderValueChangeListener;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.results.NetworkSpeedPoller;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.swipe.SwipeToDeleteCallback;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;
import meteor.test.and.grade.internet.connection.speed.util.TimeUtils;

public final class HistoryFragment extends Fragment implements OnTimeSliderValueChangeListener {
    /**
     * Bundle key that newInstance stores the position id under; nothing in this class reads it
     * back.
     */
    private static final String OBJECT_NAME = "object";

    /**
     * Stays null until the first refreshList creates it, which is why onPause checks it.
     */
    public HistoryAdapter adapter;
    private TextView noResultsView;
    /**
     * Passed to the adapter only when the adapter is created, so it must be set before the first
     * refreshList to reach it.
     */
    public HistoryListener historyListener;
    private RecyclerView recyclerView;
    /**
     * Holds the latest query result; refreshList sets it to null before each query.
     */
    public List<TestResult> results;
    /**
     * Slider index that refreshList maps to 0 day, 1 week, 2 month and any other value three
     * months; starting at 2 means the first list covers the last month.
     */
    private int selectedPeriod = 2;
    private TextView headerView;


    public HistoryFragment() {
    }

    public static HistoryFragment newInstance(int positionId) {
        final Bundle args = new Bundle();
        args.putInt(OBJECT_NAME, positionId);

        final HistoryFragment historyFragment = new HistoryFragment();
        historyFragment.setArguments(args);

        return historyFragment;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = layoutInflater.inflate(meteor.test.and.grade.internet.connection.speed.R.layout.fragment_history, container, false);
        noResultsView = (TextView) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.tvNoResults);
        // The object returned by getContext() must implement FragmentListener, or this cast throws
        // ClassCastException.
        FragmentListener fragmentListener = (FragmentListener) getContext();
        fragmentListener.onFragment(this);

        recyclerView = (RecyclerView) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.recyclerViewHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final TimeSlider timeSlider = (TimeSlider) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.timeSlider);
        timeSlider.setOnTimeSliderValueChange(this);

        headerView = (TextView) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.tvHistoryListHeader);

        // Runs only after all three views are looked up, since refreshList uses recyclerView,
        // headerView and noResultsView.
        refreshList();

        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    private void updateHeader(List<TestResult> items) {
        long dataKBytesTotal = 0;
        for (TestResult testResult : items) {
            dataKBytesTotal += testResult.getDownloadKBytes();
        }
        // English fallback text; for example 1500, 2500 and 999 KB give 4999 KB and 4999 / 1000 =
        // 4 MB, as integer division drops the remainder.
        String message = String.format("%d Results | %d MB of data used", items.size(), dataKBytesTotal / 1000);

        // getString throws IllegalStateException when the fragment has no attached context, and
        // the fallback text is then kept.
        try {
            message = String.format(getString(meteor.test.and.grade.internet.connection.speed.R.string.data_used_header), items.size(), dataKBytesTotal / 1000);
        } catch (IllegalStateException e) {
            ErrorLogger.logException(e);
            //tis ok we just display the default string
        }

        headerView.setText(message);
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (adapter != null) {
            final HistoryAdapter historyAdapter = adapter;
            if (historyAdapter.items != null) {
                // Clearing every poller's listener stops them calling back into list rows once the
                // fragment is paused.
                final Iterator<NetworkSpeedPoller> iterator = historyAdapter.items.iterator();
                while (iterator.hasNext()) {
                    iterator.next().listener = null;
                }
                HistoryAdapter.releaseItems(historyAdapter.items);
            }
        }
    }

    @Override
    public void onTimeSliderValueChange(int period) {
        // Picking the period already shown does not trigger a new query.
        if (selectedPeriod != period) {
            selectedPeriod = period;
            refreshList();
        }
    }

    public void refreshList() {
        // When SystemUtils.isFragmentActive returns false, nothing is queried and the views keep
        // their previous contents.
        if (SystemUtils.isFragmentActive(this)) {
            // The returned instance is discarded; the static getSince calls below fetch the
            // results.
            SpeedDatabase.getInstance();
            results = null;
            switch (selectedPeriod) {
                case 0:
                    results = SpeedDatabase.getSince(TimeUtils.TimePeriod.DAY);
                    break;
                case 1:
                    results = SpeedDatabase.getSince(TimeUtils.TimePeriod.WEEK);
                    break;
                case 2:
                    results = SpeedDatabase.getSince(TimeUtils.TimePeriod.MONTH);
                    break;
                default:
                    results = SpeedDatabase.getSince(TimeUtils.TimePeriod.THREE_MONTHS);
                    break;
            }
            // The adapter and swipe helper are set up on the first refresh of each list view.
            // Later refreshes only swap the items, so the swipe helper is never attached twice.
            if (recyclerView.getAdapter() == null) {
                adapter = new HistoryAdapter(results, historyListener, getActivity());
                recyclerView.setAdapter(adapter);
                final SwipeToDeleteCallback callback = new SwipeToDeleteCallback(adapter, getContext());
                // attach the swipe helper to the list
                new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
            } else {
                // Reuses the existing adapter so its swipe helper and listener stay in place.
                adapter.updateItems(results);
            }

            // The header loop would throw a NullPointerException if getSince returned null.
            updateHeader(results);

            // An empty result hides both the list and the header and shows the "no results" view
            // instead; any results reverse this.
            final boolean isEmpty = results.isEmpty();
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            headerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            noResultsView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }
}

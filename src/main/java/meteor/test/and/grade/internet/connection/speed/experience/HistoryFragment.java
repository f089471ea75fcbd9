package meteor.test.and.grade.internet.connection.speed.experience;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.view.f;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.adapters.HistoryAdapter;
import meteor.test.and.grade.internet.connection.speed.callbacks.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.HistoryListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.OnTimeSliderValueChangeListener;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.models.HistoryItem;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.swipe.SwipeToDeleteCallback;
import meteor.test.and.grade.internet.connection.speed.util.DateUtils;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

public final class HistoryFragment extends m implements OnTimeSliderValueChangeListener {
    private static final String OBJECT_NAME = "object";

    public HistoryAdapter adapter;
    private TextView noResultsView;
    public HistoryListener settings;
    private RecyclerView recyclerView;
    public List<TestResult> items;
    /**
     * The default of 2 selects the MONTH period in refreshList.
     */
    private int selectedPeriod = 2;
    private TextView headerView;


    public HistoryFragment() {
    }

    /**
     * The position is stored under the "object" key in the arguments bundle.
     */
    public static HistoryFragment newInstance(int positionId) {
        final Bundle args = new Bundle();
        args.putInt(OBJECT_NAME, positionId);

        final HistoryFragment historyFragment = new HistoryFragment();
        historyFragment.e(args);

        return historyFragment;
    }

    @Override
    public final View a(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = layoutInflater.inflate(meteor.test.and.grade.internet.connection.speed.R.layout.fragment_history, container, false);
        noResultsView = (TextView) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.tvNoResults);
        // The object returned by g() must implement FragmentListener, or this cast throws
        // ClassCastException.
        FragmentListener fragmentListener = (FragmentListener) g();
        fragmentListener.onFragment(this);

        recyclerView = (RecyclerView) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.recyclerViewHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(g()));

        final TimeSlider timeSlider = (TimeSlider) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.timeSlider);
        timeSlider.setOnTimeSliderValueChange(this);

        headerView = (TextView) rootView.findViewById(meteor.test.and.grade.internet.connection.speed.R.id.tvHistoryListHeader);

        // This must run after every view above is bound, because refreshList uses the list, header
        // and empty-state views.
        refreshList();

        return rootView;
    }

    @Override
    public final void p() {

    }

    private void updateHeader(List<TestResult> items) {
        long dataKBytesTotal = 0;
        for (TestResult testResult : items) {
            dataKBytesTotal += testResult.getDownloadKBytes();
        }
        // Integer division truncates, so 2500 KB shows as 2 MB and anything under 1000 KB shows as
        // 0 MB. An empty list gives "0 Results | 0 MB of data used".
        String message = String.format("%d Results | %d MB of data used", items.size(), dataKBytesTotal / 1000);

        // Looking up the string resource can throw IllegalStateException, in which case the
        // hard-coded English text built above is shown instead.
        try {
            message = String.format(a(meteor.test.and.grade.internet.connection.speed.R.string.data_used_header), items.size(), dataKBytesTotal / 1000);
        } catch (IllegalStateException e) {
            ErrorLogger.logException(e);
            //tis ok we just display the default string
        }

        headerView.setText(message);
    }

    @Override
    public final void r() {
        super.r();

        // Each item's listener is cleared before the items are released, so released items hold no
        // reference back through that listener.
        if (adapter != null) {
            final HistoryAdapter historyAdapter = adapter;
            if (historyAdapter.historyItems != null) {
                final Iterator<HistoryItem> iterator = historyAdapter.historyItems.iterator();
                while (iterator.hasNext()) {
                    iterator.next().listener = null;
                }
                HistoryAdapter.releaseItems(historyAdapter.historyItems);
            }
        }
    }

    @Override
    public void onTimeSliderValueChange(int period) {
        // Selecting the period that is already shown does nothing, which avoids a repeat database
        // query.
        if (selectedPeriod != period) {
            selectedPeriod = period;
            refreshList();
        }
    }

    public void refreshList() {
        // Refreshing is skipped while the fragment is not active, so a slider change then leaves
        // the list stale until the next refresh.
        if (SystemUtils.isFragmentActive(this)) {
            SpeedDatabase.getInstance();
            items = null;
            // Slider values map 0 to DAY, 1 to WEEK and 2 to MONTH. Any other value falls back to
            // THREE_MONTHS.
            switch (selectedPeriod) {
                case 0:
                    items = SpeedDatabase.getItemsByPeriod(DateUtils.Period.DAY);
                    break;
                case 1:
                    items = SpeedDatabase.getItemsByPeriod(DateUtils.Period.WEEK);
                    break;
                case 2:
                    items = SpeedDatabase.getItemsByPeriod(DateUtils.Period.MONTH);
                    break;
                default:
                    items = SpeedDatabase.getItemsByPeriod(DateUtils.Period.THREE_MONTHS);
                    break;
            }
            // The adapter and swipe helper are set up only on the first refresh. Later refreshes
            // only swap the items, so the swipe helper is never attached twice.
            if (adapter == null) {
                adapter = new HistoryAdapter(items, settings, h());
                recyclerView.setAdapter(adapter);
                final SwipeToDeleteCallback callback = new SwipeToDeleteCallback(adapter, g());
                final android.support.v7.widget.a.a_2 itemTouchHelper = new android.support.v7.widget.a.a_2(callback);

                // attach the swipe helper to the list, detaching it from any previous one first
                final RecyclerView target = recyclerView;
                // The helper was just created, so it is never already attached here and only the
                // attach branch below does work. The detach branch keeps the step correct if a
                // helper is reused.
                if (itemTouchHelper.q != target) {
                    if (itemTouchHelper.q != null) {
                        RecyclerView previous = itemTouchHelper.q;
                        if (previous.m != null) {
                            previous.m.a("Cannot remove item decoration during a scroll  or layout");
                        }
                        previous.o_2.remove(itemTouchHelper);
                        if (previous.o_2.isEmpty()) {
                            previous.setWillNotDraw(previous.getOverScrollMode() == 2);
                        }
                        previous.k();
                        previous.requestLayout();
                        RecyclerView listenerOwner = itemTouchHelper.q;
                        RecyclerView.l touchListener = itemTouchHelper.w;
                        listenerOwner.p.remove(touchListener);
                        if (listenerOwner.q == touchListener) {
                            listenerOwner.q = null;
                        }
                        RecyclerView stateOwner = itemTouchHelper.q;
                        if (stateOwner.x != null) {
                            stateOwner.x.remove(itemTouchHelper);
                        }
                        for (int index = itemTouchHelper.o_2.size() - 1; index >= 0; index--) {
                            android.support.v7.widget.a.a_2.c_2 recoverAnimation = itemTouchHelper.o_2.get(0);
                            itemTouchHelper.l.a(itemTouchHelper.q, recoverAnimation.h);
                        }
                        itemTouchHelper.o_2.clear();
                        itemTouchHelper.t = null;
                        itemTouchHelper.u = -1;
                        itemTouchHelper.a();
                    }
                    itemTouchHelper.q = target;
                    if (itemTouchHelper.q != null) {
                        Resources resources = target.getResources();
                        // Swipe escape velocities and touch slop are read from the target's
                        // resources, so they follow that list's density and configuration.
                        itemTouchHelper.e = resources.getDimension(android.support.v7.e.a_2.a_3.item_touch_helper_swipe_escape_velocity);
                        itemTouchHelper.f = resources.getDimension(android.support.v7.e.a_2.a_3.item_touch_helper_swipe_escape_max_velocity);
                        itemTouchHelper.p = ViewConfiguration.get(itemTouchHelper.q.getContext()).getScaledTouchSlop();
                        RecyclerView attached = itemTouchHelper.q;
                        if (attached.m != null) {
                            attached.m.a("Cannot add item decoration during a scroll  or layout");
                        }
                        // Before the first decoration is added the list may be marked as not
                        // drawing. Turning drawing on makes the helper's drawing run.
                        if (attached.o_2.isEmpty()) {
                            attached.setWillNotDraw(false);
                        }
                        attached.o_2.add(itemTouchHelper);
                        attached.k();
                        attached.requestLayout();
                        RecyclerView listenerOwner = itemTouchHelper.q;
                        RecyclerView.l touchListener = itemTouchHelper.w;
                        listenerOwner.p.add(touchListener);
                        RecyclerView stateOwner = itemTouchHelper.q;
                        // The list for this helper is created lazily on first attach and then
                        // appended to, never replaced.
                        if (stateOwner.x == null) {
                            stateOwner.x = new ArrayList<>();
                        }
                        stateOwner.x.add(itemTouchHelper);
                        // The gesture detector is built once per helper and kept across later
                        // attaches.
                        if (itemTouchHelper.v == null) {
                            itemTouchHelper.v = new f(itemTouchHelper.q.getContext(), itemTouchHelper.new b_2());
                        }
                    }
                }
            } else {
                adapter.updateItems(items);
            }

            updateHeader(items);

            // Exactly one of the list or the empty message is visible. The header is hidden
            // together with the list.
            final boolean isEmpty = items.isEmpty();
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            headerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            noResultsView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }
}

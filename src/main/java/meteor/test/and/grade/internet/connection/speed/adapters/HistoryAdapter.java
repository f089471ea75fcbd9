/*
 * Lists past speed-test results, each wrapped in a NetworkSpeedPoller that supplies its time-ago
 * text and rating. A bound holder registers itself as its poller's StringListener. Later time-ago
 * changes then reach it through onChanged, which fades the text out, swaps it and fades it back
 * in. Swiping a row deletes its result from SpeedDatabase, stops and drops its poller, and tells
 * the hosting context through ResultDeselectListener. updateItems stops every current poller
 * before building new ones. Tapping a row header hides the keyboard and passes the poller to the
 * shared static HistoryListener.
 */
package meteor.test.and.grade.internet.connection.speed.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callbacks.HistoryListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.ResultDeselectListener;
import meteor.test.and.grade.internet.connection.speed.callbacks.StringListener;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.results.NetworkSpeedPoller;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.swipe.SwipeListener;
import meteor.test.and.grade.internet.connection.speed.util.LayoutUtils;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

public final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeListener
{
    /**
     * Holds one poller per TestResult, in the order the results were given.
     */
    public List<NetworkSpeedPoller> items;
    /**
     * Static, so each new adapter replaces it, and the click handlers of every instance then call
     * the most recent listener.
     */
    static HistoryListener listener;
    /**
     * Set only when the constructing context implements ResultDeselectListener; otherwise swipes
     * give no deselect callback.
     */
    private ResultDeselectListener host;

    @Override
    public final void onItemSwiped(int position)
    {
        // The result is taken before the row is removed, because both the database delete and the
        // host callback need it.
        TestResult deletedItem = items.get(position).result;

        SpeedDatabase.getInstance();

        SpeedDatabase.deleteById(deletedItem.rowId);
        // The poller must be stopped here, because once it leaves the list releaseItems can no
        // longer reach it.
        items.get(position).stop();
        items.remove(position);
        notifyItemRangeRemoved(position, 1);

        if (host != null)
        {
            host.onResultDeselected(deletedItem);
        }
    }

    public HistoryAdapter(List<TestResult> items, HistoryListener listener, Context context)
    {
        this.items = new ArrayList<NetworkSpeedPoller>();

        if (this.items == null)
        {
            this.items = new ArrayList<NetworkSpeedPoller>();
        }

        HistoryAdapter.listener = listener;
        if (context != null && context instanceof ResultDeselectListener)
        {
            host = (ResultDeselectListener) context;
        }

        setItems(items);
    }

    /**
     * Calls stop on every poller in the given list.
     */
    public static void releaseItems(List<NetworkSpeedPoller> items)
    {
        for (NetworkSpeedPoller poller : items)
        {
            poller.stop();
        }
    }

    public final void updateItems(List<TestResult> items)
    {
        // The old pollers are stopped before setItems clears the list; after that they would no
        // longer be reachable.
        releaseItems(this.items);
        setItems(items);
    }

    private void setItems(List<TestResult> items)
    {
        // A null list changes nothing here.
        if (items != null)
        {
            int oldCount = this.items.size();
            int newCount = items.size();
            this.items.clear();
            // Removal of all old rows is announced first, then insertion of all new ones. With 5
            // old results and 3 new ones, rows 0 to 4 are removed and rows 0 to 2 are inserted.
            notifyItemRangeRemoved(0, oldCount);

            for (TestResult testResult : items)
            {
                NetworkSpeedPoller poller = new NetworkSpeedPoller(testResult);
                this.items.add(poller);
            }
            notifyItemRangeInserted(0, newCount);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Every row uses this one layout, inflated with the application context rather than the
        // parent's.
        View view = LayoutInflater.from(Application.getAppContext()).inflate(R.layout.history_row_header, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public final int getItemViewType(int position)
    {
        // There is a single row type, which matches the single layout inflated above.
        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final HistoryViewHolder viewHolder = (HistoryViewHolder) holder;

        if (viewHolder == null || items.isEmpty())
        {
            return;
        }

        final NetworkSpeedPoller poller = items.get(position);

        if (poller == null || poller.result == null)
        {
            return;
        }

        if (poller != null)
        {
            // A recycled holder first stops the poller of its earlier row from reporting to it.
            if (viewHolder.item != null && viewHolder.item.listener == viewHolder)
            {
                viewHolder.item.listener = null;
            }
            viewHolder.item = poller;
            // The poller reports text changes to this holder through onChanged.
            viewHolder.item.listener = viewHolder;

            // The editable name and the title both start with the result's display name.
            viewHolder.nameEdit.setText(viewHolder.item.result.getDisplayName());
            viewHolder.title.setText(viewHolder.item.result.getDisplayName());
            // This is the poller's current text; later changes arrive through onChanged without a
            // rebind.
            viewHolder.timeAgo.setText(viewHolder.item.timeAgoText);
            viewHolder.performanceView.setPerformance(viewHolder.item.rating);

            viewHolder.header.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The keyboard is hidden before the click is reported, for example when
                    // nameEdit still has focus.
                    SystemUtils.hideKeyboard(v);
                    if (listener != null)
                    {
                        listener.onHistoryItemClicked(poller);
                    }
                }
            });

        }
    }

    @Override
    public final int getItemCount()
    {
        // A null or empty list yields zero rows.
        return items != null && !items.isEmpty() ? items.size() : 0;
    }

    public static final class HistoryViewHolder extends RecyclerView.ViewHolder implements StringListener
    {
        EditText nameEdit;
        /**
         * The poller this holder is bound to, kept so that a later bind can detach this holder
         * from it.
         */
        NetworkSpeedPoller item;
        LinearLayout layoutRow;
        TextView timeAgo;
        public TextView title;
        RelativeLayout header;
        CircularTextView performanceView;

        HistoryViewHolder(View view)
        {
            super(view);
            layoutRow = (LinearLayout) view.findViewById(R.id.layoutRow);
            nameEdit = (EditText) view.findViewById(R.id.etName);
            title = (TextView) view.findViewById(R.id.tvName);
            timeAgo = (TextView) view.findViewById(R.id.tvTimeAgo);
            performanceView = (CircularTextView) view.findViewById(R.id.ctvPerformance);
            header = (RelativeLayout) view.findViewById(R.id.layoutHistoryRowHeader);

            // Text gravity is fixed once at creation: right-aligned for a right-to-left layout,
            // left-aligned otherwise.
            if (LayoutUtils.isRtlLayout(Application.getAppContext()))
            {
                nameEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            else
            {
                nameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        }

        /**
         * The update takes 500 ms: a 250 ms fade-out, the text swap when it ends, then a 250 ms
         * fade-in. String.valueOf turns a null text into "null".
         */
        @Override
        public void onChanged(final String text)
        {
            // animate and set
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(250);
            fadeOut.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    HistoryViewHolder.this.timeAgo.setText(String.valueOf(text));
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(250);
                    timeAgo.startAnimation(fadeIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            timeAgo.startAnimation(fadeOut);
        }
    }
}

/*
 * Shows a horizontal list of app rows in a RecyclerView, where the list mixes AppConfig entries
 * with other objects. Each AppConfig row gets its name, icon and a rating. The rating is computed
 * from the TestResult last passed to setPerformanceData and shown only when showPerformance is
 * true. Any entry that is not an AppConfig is drawn as an "add apps" row, and tapping it calls
 * addAppListener. Taps on app rows go to itemClickListener with the row's position. The width of
 * each row's inner layout is derived from logoWidth when the row is created.
 */
package meteor.test.and.grade.internet.connection.speed.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig;

public final class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<Object> apps;

    private Context context;
    private int layoutRes = -1;
    /**
     * Read only while a row is bound, so a change shows only after the rows are rebound, for
     * example through setPerformanceData.
     */
    public boolean showPerformance = false;

    public ItemClickListener itemClickListener;

    public AddAppListener addAppListener;
    /**
     * Any value of zero or below leaves the inflated layout width as it is, since only a positive
     * width is applied.
     */
    private int logoWidth = -1;
    private TestResult performance;


    public AppListAdapter(List<Object> apps, Context context, int logoWidth)
    {
        this.apps = apps;
        this.context = context;

        layoutRes = R.layout.fragement_speedtest_app_row;

        this.logoWidth = logoWidth;
    }

    public final void setPerformanceData(TestResult performance)
    {
        this.performance = performance;
        // Rebinds every row, so each visible AppConfig recomputes its rating against the new
        // result.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount()
    {
        // A null list counts as empty.
        return apps != null ? apps.size() : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

        if (logoWidth > 0)
        {
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.linearLayout);

            if (ll != null)
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();

                if (params != null)
                {
                    // The width is logoWidth divided by 2.8, with the fraction cut off: 280 gives
                    // 100, and 300 gives 107.
                    params.width = (int) (logoWidth / 2.8f);
                    ll.setLayoutParams(params);
                }
            }
        }

        return new AppViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        AppViewHolder viewHolder = (AppViewHolder) holder;

        // Every position that getItemCount reports is bound
        if (position < 0 || position >= apps.size())
        {
            return;
        }

        Object object = apps.get(position);

        // A null entry fails instanceof as well, so it falls through to the "add apps" row.
        if (object instanceof AppConfig)
        {
            AppConfig app = (AppConfig) object;

            if (app != null)
            {
                viewHolder.name.setText(app.name);

                int logoId = app.getIconResId(context);

                viewHolder.logo.setImageResource(logoId);
                viewHolder.logo.setBackgroundResource(R.drawable.shape_circle_white);

                // The row view carries its AppConfig as a tag.
                viewHolder.itemView.setTag(app);

                // INVISIBLE keeps the rating view's space in the layout, so rows line up whether
                // or not ratings are shown.
                viewHolder.performanceView.setVisibility(showPerformance ? View.VISIBLE : View.INVISIBLE);

                // No rating is computed until a result has been supplied.
                if (performance != null)
                {
                    viewHolder.performanceView.setPerformance(app.rateFor(performance));
                }

                viewHolder.background.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (itemClickListener != null)
                        {
                            itemClickListener.onItemClick(v, viewHolder.name, position);
                        }
                    }
                });
            }
        }
        else
        {
            viewHolder.name.setText(R.string.add_apps);
            viewHolder.performanceView.setVisibility(View.INVISIBLE);
            viewHolder.logo.setImageResource(R.drawable.plus);
            viewHolder.logo.setBackgroundResource(R.drawable.circle_transparent_white_border);
            viewHolder.background.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (addAppListener != null)
                    {
                        addAppListener.onAddClicked();
                    }
                }
            });
        }
    }


    public interface AddAppListener
    {
        void onAddClicked();
    }

    public interface ItemClickListener
    {
        void onItemClick(View logo, View name, int position);
    }

    /**
     * Looks up its four child views by id once, when the holder is created, so binding does no
     * view lookups.
     */
    public static final class AppViewHolder extends RecyclerView.ViewHolder
    {
        public View background;
        public ImageView logo;
        public TextView name;
        public CircularTextView performanceView;

        public AppViewHolder(View view)
        {
            super(view);
            this.logo = (ImageView) view.findViewById(R.id.ivAppLogo);
            this.name = (TextView) view.findViewById(R.id.tvName);
            this.background = view.findViewById(R.id.background);
            performanceView = (CircularTextView) view.findViewById(R.id.ctvPerformance);
        }
    }
}

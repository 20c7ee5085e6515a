/*
 * Shows one list of results in a RecyclerView and asks for more when the user scrolls to its end.
 * A null entry in the items list is drawn as a progress bar instead of a result row. The loading
 * flag gates each request: the scroll listener sets it before calling loadMoreListener, and this
 * class does not clear it, so the next page is asked for at most once until its owner resets it.
 */
package pr.adcda.bilbaora.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.tsengine.R;

import java.util.ArrayList;

import pr.adcda.bilbaora.model.TorrentItem;

/**
 * Rows of one provider's results; a null entry is the loading row shown while the next page loads.
 */
public final class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOADING = 1;

    private final ArrayList<TorrentItem> items;
    private final FragmentActivity activity;
    public View.OnClickListener clickListener;
    public OnLoadMoreListener loadMoreListener;
    /**
     * True while a next page is asked for, so reaching the end again asks only once.
     */
    public boolean loading;

    public ResultsAdapter(ArrayList<TorrentItem> items, FragmentActivity activity, FragmentManager fragmentManager, RecyclerView recyclerView) {
        this.items = items;
        this.activity = activity;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                // Example: with 20 rows the check fires when index 19 is the last visible one; the
                // cast needs a LinearLayoutManager on the view.
                if (!loading && loadMoreListener != null
                        && layoutManager.findLastVisibleItemPosition() == getItemCount() - 1) {
                    loading = true;
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Null marks the loading row, which is why onBindViewHolder has to skip it.
        return items.get(position) == null ? TYPE_LOADING : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewType == TYPE_LOADING ? new ProgressBar(activity)
                : LayoutInflater.from(activity).inflate(R.layout.simple_two_items_layout, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        // The holder goes in the view's tag so that a click listener given only the view can find
        // the row's holder and position.
        view.setTag(holder);
        if (viewType == TYPE_ITEM) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clickListener is read at click time, so it may be set or changed after the
                    // rows exist.
                    if (clickListener != null) clickListener.onClick(v);
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TorrentItem item = items.get(position);
        // The loading row is a bare progress bar with no text fields to fill.
        if (item == null) return;
        ((TextView) holder.itemView.findViewById(R.id.text1)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.text2)).setText(activity.getString(
                R.string.result_details, item.size, item.seeds, item.leechs, item.dateAdded));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

/*
 * Builds a fixed square view for each string through the subclass's createView and fills it
 * through bind. It then wires a click that hands the bound string to an optional listener.
 * Subclasses decide only how an item looks, while sizing, counting and click routing happen here.
 */
package com.norrilin.nameart.filter.effect.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/** A strip of square items, one for each string (an asset path or a colour), that reports taps. */
public abstract class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.Holder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, String item);
    }

    /**
     * The caller's array is kept as it is, not copied.
     */
    protected final String[] items;
    protected final Context context;
    protected final int size;
    private OnRecyclerViewItemClickListener listener;

    ItemAdapter(String[] items, Context context, int size) {
        this.items = items;
        this.context = context;
        this.size = size;
    }

    /**
     * Converts dp to pixels, truncating: 48 dp at density 2.625 gives 126 px.
     */
    static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    protected abstract View createView();

    protected abstract void bind(View view, String item);

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = createView();
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The string is captured on each bind, so a recycled holder reports its current item. The
        // listener is read at click time, so it may be set after binding, and while it is null
        // taps are ignored.
        final String item = items[position];
        bind(holder.itemView, item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}

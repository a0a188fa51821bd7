// Stand-in for kale.adapter.CommonRcvAdapter of the "CommonAdapter" library (kale), which no
// registry here serves: a RecyclerView adapter whose rows are AdapterItems chosen by a type key.
package kale.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kale.adapter.item.AdapterItem;

/**
 * Each distinct type key from {@link #getItemType} is one view type. A view holder gets its own
 * item from {@link #createItem}: its layout is inflated, bindViews and setViews run once, and
 * handleData runs on every bind.
 */
public abstract class CommonRcvAdapter<T> extends RecyclerView.Adapter<CommonRcvAdapter.RcvAdapterItem> {

    private List<T> mDataList;
    private final List<String> mTypes = new ArrayList<>();

    protected CommonRcvAdapter(@Nullable List<T> data) {
        mDataList = data;
    }

    /**
     * Replaces the list; the caller tells the adapter of the change (notifyDataSetChanged).
     */
    public void setData(@Nullable List<T> data) {
        mDataList = data;
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        String type = getItemType(mDataList.get(position));
        int index = mTypes.indexOf(type);
        if (index < 0) {
            mTypes.add(type);
            index = mTypes.size() - 1;
        }
        return index;
    }

    @Override
    public RcvAdapterItem onCreateViewHolder(ViewGroup parent, int viewType) {
        AdapterItem item = createItem(mTypes.get(viewType));
        int layout = item.getLayoutResId();
        View root = layout == 0 ? new View(parent.getContext())
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        item.bindViews(root);
        item.setViews();
        return new RcvAdapterItem(root, item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RcvAdapterItem holder, int position) {
        holder.item.handleData(mDataList.get(position), position);
    }

    /**
     * The type key of a piece of data.
     */
    public abstract String getItemType(T t);

    /**
     * A new item for the type key.
     */
    @NonNull
    public abstract AdapterItem createItem(String type);

    public static class RcvAdapterItem extends RecyclerView.ViewHolder {
        final AdapterItem item;

        RcvAdapterItem(View itemView, AdapterItem item) {
            super(itemView);
            this.item = item;
        }
    }
}

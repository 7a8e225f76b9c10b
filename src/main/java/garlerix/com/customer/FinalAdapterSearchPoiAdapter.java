/*
 * Lists places in a RecyclerView, fills each row from a map's "title" and "address" entries, and
 * passes the tapped row's map to a callback. setData replaces the list and redraws every row.
 * setChooseInterFace must be called before any row is tapped, because the click listener calls the
 * callback directly.
 */
package garlerix.com.customer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

//地址选择adapter
public class FinalAdapterSearchPoiAdapter extends RecyclerView.Adapter<FinalAdapterSearchPoiAdapter.ViewHolder> {

    /**
     * Null until setData is called; getItemCount then reports zero rows.
     */
    private List<HashMap<String, String>> mData;
    private Context context;
    private FinalInterfaceSearchPoi searchPoiInterface;

    public void setData(List<HashMap<String, String>> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    public FinalAdapterSearchPoiAdapter(Context context) {
        this.context = context;
    }

    public void setChooseInterFace(FinalInterfaceSearchPoi searchPoiInterface) {
        this.searchPoiInterface = searchPoiInterface;
    }

    @NonNull
    @Override
    public FinalAdapterSearchPoiAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_final_search_poi, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FinalAdapterSearchPoiAdapter.ViewHolder holder, final int i) {
        holder.setData(mData.get(i));
        // On click, the map at the position bound here is read from the current list and passed to
        // the callback.
        holder.itemView.setOnClickListener((View view)->{
            searchPoiInterface.onChoosePoi(mData.get(i));
        });
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }

    static class ViewHolder extends  RecyclerView.ViewHolder {

        private TextView textViewItem1, textViewItem3;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewItem1 = (TextView) itemView.findViewById(R.id.textViewItem1);
            textViewItem3 = (TextView) itemView.findViewById(R.id.textViewItem3);
        }

        public void setData(HashMap<String, String> map) {
            // A missing key gives null, which shows as empty text.
            textViewItem1.setText(map.get("title"));
            textViewItem3.setText(map.get("address"));
        }
    }
}

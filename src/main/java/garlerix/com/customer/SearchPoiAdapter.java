/*
 * Binds a list of place maps to rows of a RecyclerView and reports taps. setData swaps in a new
 * list and redraws all rows. Each row shows the map's title, distance and address, and a tap
 * passes that row's map to the SearchPoiInterface given through setChooseInterFace.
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

public class SearchPoiAdapter extends RecyclerView.Adapter<SearchPoiAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; it stays null until setData, and getItemCount then reports 0,
     * so no row is bound. Edits made to the list without calling setData are not redrawn.
     */
    private List<HashMap<String, String>> mData;
    private Context context;
    private static final String TAG = "SearchPoiAdapter";

    /**
     * Must be set before any row can be tapped, since the click listener calls it without a check.
     */
    private SearchPoiInterface searchPoiInterface;

    public void setData(List<HashMap<String, String>> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    public SearchPoiAdapter(Context context) {
        this.context = context;
    }

    public void setChooseInterFace(SearchPoiInterface searchPoiInterface){
        this.searchPoiInterface = searchPoiInterface;
    }

    // 创建新View，被LayoutManager所调用
    @NonNull
    @Override
    public SearchPoiAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.activity_search_poi_item, viewGroup, false);
        return new SearchPoiAdapter.ViewHolder(view);
    }

    // 将数据与界面进行绑定的操作
    @Override
    public void onBindViewHolder(@NonNull SearchPoiAdapter.ViewHolder viewHolder, final int position) {
        viewHolder.setData(mData.get(position));

        // A new listener is attached on every bind; position is fixed at bind time, and the map is
        // fetched from mData only when the row is tapped.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPoiInterface.onChoosePoi(mData.get(position));

            }
        });
    }

    // 获取数据的数量
    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }

    // 自定义的ViewHolder，持有每个Item的的所有界面元素
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewItem1, textViewItem2, textViewItem3;

        public ViewHolder(View view) {
            super(view);

            textViewItem1 = view.findViewById(R.id.textViewItem1);
            textViewItem2 = view.findViewById(R.id.textViewItem2);
            textViewItem3 = view.findViewById(R.id.textViewItem3);
        }

        public void setData(HashMap<String, String> data) {

            // A missing key yields null, which TextView shows as empty text.
            textViewItem1.setText(data.get("title"));
            textViewItem2.setText(data.get("distance"));
            textViewItem3.setText(data.get("address"));

        }
    }
}

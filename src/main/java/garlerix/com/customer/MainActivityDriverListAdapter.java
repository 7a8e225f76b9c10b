/*
 * Feeds driver rows to a list view from a list that setData supplies; setData also asks the list
 * to redraw. Each row shows the car image, loaded by Glide from the value of getCarImg, together
 * with the driver name, car number, duration and distance. One of two selection markers is shown,
 * chosen by the item's selected flag.
 */
package garlerix.com.customer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Rows come from listViewData through the overridden getCount and getView, not from ArrayAdapter's
 * own item store.
 */
public class MainActivityDriverListAdapter extends ArrayAdapter<MainActivityDriverListAdapter> {

    private List<MainActivityDriverData> listViewData;
    private Context mContext;

    public MainActivityDriverListAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        mContext = context;
    }

    public void setData(List<MainActivityDriverData> listViewData){
        this.listViewData = listViewData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // setData must run before the list view asks for a count, because a null list throws here.
        return listViewData.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        MainActivityDriverData driverData = listViewData.get(position);
        // A new row is inflated for every position, and convertView is not reused.
        View viewItem = LayoutInflater.from(getContext()).inflate(R.layout.main_list_view,parent,false);

        ImageView carImg = viewItem.findViewById(R.id.carImg);
        Glide.with(mContext).load(driverData.getCarImg()).into(carImg);

        // Each row shows exactly one of the two marker views; isSelected decides which one.
        if (driverData.isSelected()){
            viewItem.findViewById(R.id.selected).setVisibility(View.GONE);
            viewItem.findViewById(R.id.unSelected).setVisibility(View.VISIBLE);
        }else{
            viewItem.findViewById(R.id.selected).setVisibility(View.VISIBLE);
            viewItem.findViewById(R.id.unSelected).setVisibility(View.GONE);
        }
        ((TextView)viewItem.findViewById(R.id.driverName)).setText(driverData.getDriverName());
        ((TextView)viewItem.findViewById(R.id.carNumber)).setText(driverData.getCarNumber());
        ((TextView)viewItem.findViewById(R.id.duration)).setText(driverData.getDuration());
        ((TextView)viewItem.findViewById(R.id.distance)).setText(driverData.getDistance());

        return viewItem;
    }
}

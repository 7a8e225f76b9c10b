/*
 * Serves rows from a list that setData supplies. For each position it inflates a new
 * main_list_view row and hands the item's car image URL to the row's TomCircleImage. setData only
 * stores the list and does not notify the view, so the caller has to refresh it.
 */
package garlerix.com.customer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import garlerix.com.customer.tomtool.TomCircleImage;

public class MainListAdapter extends ArrayAdapter<MainActivityDriverData> {
    private List<MainActivityDriverData> listViewData;
    public MainListAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public void setData(List<MainActivityDriverData> listViewData){
        // No notifyDataSetChanged here: a list view that is already showing does not redraw until
        // the caller triggers it.
        this.listViewData = listViewData;
    }

    @Override
    public int getCount() {
        // setData must be called first; with a null list this throws.
        return listViewData.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        MainActivityDriverData driverData = listViewData.get(position);
        // A new row is inflated for each call, and convertView is not reused.
        View viewItem = LayoutInflater.from(getContext()).inflate(R.layout.main_list_view,parent,false);

        TomCircleImage carImg = (TomCircleImage)viewItem.findViewById(R.id.carImg);
        carImg.setImageURL(driverData.getCarImg());

        TextView driverName = (TextView)viewItem.findViewById(R.id.driverName);
        TextView carNumber  = (TextView)viewItem.findViewById(R.id.carNumber);
        TextView duration   = (TextView)viewItem.findViewById(R.id.duration);
        TextView distance   = (TextView)viewItem.findViewById(R.id.distance);

        return viewItem;
    }
}

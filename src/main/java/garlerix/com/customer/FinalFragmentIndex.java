/*
 * Drives the ride-booking home panel by wiring clicks on views found through the host
 * FinalMainActivity and handing each action to that activity. Start and end labels are filled from
 * the activity when the fragment is attached. Tapping either one opens a place-search fragment,
 * with a "searchPoiFrom" preference of "0" or "1" telling which point is being set, unless the
 * current order state locks the route. The call button checks the chosen places before asking the
 * activity to create an order, and the cancel button asks it to cancel.
 */
package garlerix.com.customer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class FinalFragmentIndex extends Fragment implements View.OnClickListener {

    /**
     * Set in onActivityCreated. The click handlers use it without a null check, so clicks are
     * wired only when it was non-null.
     */
    private FinalMainActivity finalMainActivity;

    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public FinalFragmentIndex() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_final_index, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Views are looked up through the activity, not the fragment's own view, so these ids must
        // already be in the window by this point.
        finalMainActivity = (FinalMainActivity) getActivity();
        if (finalMainActivity != null) {
            finalMainActivity.findViewById(R.id.startPlaceBox).setOnClickListener(this);
            finalMainActivity.findViewById(R.id.endPlace).setOnClickListener(this);
            finalMainActivity.findViewById(R.id.buttonCall).setOnClickListener(this);
            finalMainActivity.findViewById(R.id.buttonCancell).setOnClickListener(this);
            finalMainActivity.findViewById(R.id.phone).setOnClickListener(this);
            TextView startPlace_ = finalMainActivity.findViewById(R.id.startPlace);
            TextView endPlace_ = finalMainActivity.findViewById(R.id.endPlace);
            // Labels are set once here from the activity's current values.
            startPlace_.setText(finalMainActivity.getStartPlace());
            endPlace_.setText(finalMainActivity.getEndPlace());
        }
        super.onActivityCreated(savedInstanceState);
    }

    private void callPhone() {
        // Opens the dialer with the driver's number filled in without placing the call, and does
        // nothing when the activity has no pay data.
        HashMap<String, String> payData = finalMainActivity.getPayData();
        if (payData != null) {
            Intent phoneIntent = new Intent("android.intent.action.DIAL");
            phoneIntent.setData(Uri.parse("tel:" + payData.get("driverMobile")));
            startActivity(phoneIntent);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == finalMainActivity.findViewById(R.id.phone).getId()) {
            callPhone();
        }
        if (id == finalMainActivity.findViewById(R.id.startPlaceBox).getId()) {
            String orderState = finalMainActivity.getOrderState();
            if (orderState != null) {
                // In order states 4, 7, 8, 9, 10 and 11 the start point can't be changed; a null
                // state allows editing.
                if (orderState.equals("4") || orderState.equals("7") || orderState.equals("8") || orderState.equals("9") || orderState.equals("11") || orderState.equals("10")) {
                    return;
                }
            }
            // Written before the search fragment is shown, so the "0" value is already stored when
            // that fragment starts.
            finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).edit().putString("searchPoiFrom", "0").apply();
            finalMainActivity.showFragment1(new FinalFragmentSearchPoi(), "fragment_final_search_poi");
        }
        if (id == finalMainActivity.findViewById(R.id.endPlace).getId()) {
            String orderState_ = finalMainActivity.getOrderState();
            if (orderState_ != null) {
                // The same order states lock the end point.
                if (orderState_.equals("4") || orderState_.equals("7") || orderState_.equals("8") || orderState_.equals("9") || orderState_.equals("11") || orderState_.equals("10")) {
                    return;
                }
            }
            finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).edit().putString("searchPoiFrom", "1").apply();
            finalMainActivity.showFragment1(new FinalFragmentSearchPoi(), "fragment_final_search_poi");
        }
        if (id == finalMainActivity.findViewById(R.id.buttonCall).getId()) {

            String start = finalMainActivity.getStartPlace();
            final String end = finalMainActivity.getEndPlace();

            // A missing start blocks ordering with a notice whose only button just closes it. A
            // missing end only asks for confirmation before createOrder.
            if (start == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(finalMainActivity);
                builder.setIcon(R.drawable.xiaobailogo);
                builder.setTitle("温馨提示");
                builder.setMessage("请选择出发点");
                builder.setPositiveButton("确定", (dialog, which) -> {

                });
                builder.create();
                // Set before show(), so the dialog can be left only through its buttons.
                builder.setCancelable(false);
                builder.show();
            } else {
                if (end == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(finalMainActivity);
                    builder.setIcon(R.drawable.xiaobailogo);
                    builder.setTitle("温馨提示");
                    builder.setMessage("未设置终点，确定叫车？");
                    builder.setPositiveButton("确定", (dialog, which) -> finalMainActivity.createOrder());
                    builder.setNegativeButton("取消", (dialog, which) -> {
                    });
                    builder.create();
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    finalMainActivity.createOrder();
                }
            }
        }
        if (id == finalMainActivity.findViewById(R.id.buttonCancell).getId()) {

            finalMainActivity.cancelOrder(0);

        }
    }
}

/*
 * Shows the payment page for a finished ride from the host's pay data, and offers payment via
 * WeChat Pay or Alipay, a call to the driver and coupon selection. Click listeners are set once
 * the host activity exists, while setData runs on every resume, so returning from the coupon
 * screen shows the current pay data. The data is a string map from FinalMainActivity.getPayData,
 * and the coupon block changes the shown price when a coupon is chosen.
 */
package garlerix.com.customer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import garlerix.com.customer.tomtool.TomCircleImage;

public class FinalFragmentPay extends Fragment implements View.OnClickListener {
    private FinalMainActivity finalMainActivity;

    public FinalFragmentPay() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_final_pay, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        finalMainActivity = (FinalMainActivity) getActivity();
        if (finalMainActivity != null) {
            finalMainActivity.findViewById(R.id.wxpay).setOnClickListener(this);

            finalMainActivity.findViewById(R.id.alipay).setOnClickListener(this);

            finalMainActivity.findViewById(R.id.pay_phone).setOnClickListener(this);

            finalMainActivity.findViewById(R.id.flexChooseCoupon).setOnClickListener(this);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than at creation picks up data that changed while another screen
        // was on top.
        setData();
    }

    private void callPhone() {
        HashMap<String, String> payData = finalMainActivity.getPayData();
        if (payData != null) {
            // ACTION_DIAL only opens the dialer with the driver's number filled in, e.g. "tel:" +
            // "13812345678"; the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + payData.get("driverMobile")));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == finalMainActivity.findViewById(R.id.wxpay).getId()) {
            finalMainActivity.wxpayAjax();
        }

        if (viewId == finalMainActivity.findViewById(R.id.alipay).getId()) {
            finalMainActivity.alipayAjax();
        }

        if (viewId == finalMainActivity.findViewById(R.id.pay_phone).getId()) {
            callPhone();
        }

        if (viewId == finalMainActivity.findViewById(R.id.flexChooseCoupon).getId()) {
            // A flag in the shared preferences, set before the coupon screen opens, so that screen
            // is seen to be opened for choosing a coupon.
            finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).edit().putString("isFromChooseCoupon", "1").apply();
            startActivity(new Intent(finalMainActivity, FinalCouponsActivity.class));
            // Runs right after startActivity, so this slide replaces the default transition.
            finalMainActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
        }
    }

    public void setData() {
        if (finalMainActivity != null) {
            HashMap<String, String> payData = finalMainActivity.getPayData();

//        标题
            TextView title = finalMainActivity.findViewById(R.id.title);

//        起点
            TextView startPlace = finalMainActivity.findViewById(R.id.pagePay_startPlace);

//        终点
            TextView endPlace = finalMainActivity.findViewById(R.id.pagePay_endPlace);

//        司机姓名
            TextView driverName = finalMainActivity.findViewById(R.id.pay_driverName);

//        车牌号
            TextView driverCarNumber = finalMainActivity.findViewById(R.id.pay_driverCarNumber);

//        总费用
            TextView driverAverageScore = finalMainActivity.findViewById(R.id.pagePay_orderTotalPrice);

//        创建时间
            TextView orderCreateTime = finalMainActivity.findViewById(R.id.pagePay_orderCreateTime);

//        离开时间
            TextView orderEndServiceTime = finalMainActivity.findViewById(R.id.pagePay_orderEndServiceTime);

//        司机头像
            TomCircleImage driverImage = finalMainActivity.findViewById(R.id.pay_driverImage);

//            司机车辆图片
            String carImage;

            title.setText(payData.get("title"));
            startPlace.setText(payData.get("orderStartPlace"));
            endPlace.setText(payData.get("orderEndPlace"));
            driverName.setText(payData.get("driverName"));
            driverCarNumber.setText(payData.get("driverCarNumber"));
            // The plain fee goes in first; a chosen coupon below replaces it with the discounted
            // total.
            driverAverageScore.setText(payData.get("orderFee"));
            orderCreateTime.setText(payData.get("orderCreateTime"));
            orderEndServiceTime.setText(payData.get("orderEndServiceTime"));
            carImage = payData.get("driverCarImg");

            String couponIsSelect = payData.get("couponIsSelect");
            // With no couponIsSelect key the coupon views keep their layout state.
            if (couponIsSelect != null) {
                TextView couponTitle = finalMainActivity.findViewById(R.id.couponTitle);
                TextView couponCount = finalMainActivity.findViewById(R.id.coupon_num);
                TextView couponDis = finalMainActivity.findViewById(R.id.discountNum);

                couponCount.setText(String.format("( %s )", payData.get("couponTotal")));

                // "1" means a coupon is chosen: the discount row shows "- " plus orderDisMoney and
                // the price shows orderTotalPriceDis; any other value hides the discount row.
                if (couponIsSelect.equals("1")) {

                    couponTitle.setText(String.format("优惠券 [ 已选 ]"));
                    couponCount.setText(String.format("( %s )", payData.get("couponTotal")));
                    couponDis.setText(String.format("- %s", payData.get("orderDisMoney")));
                    driverAverageScore.setText(payData.get("orderTotalPriceDis"));
                    couponDis.setVisibility(View.VISIBLE);
                } else {
                    couponTitle.setText(String.format("优惠券 [ 未选 ]"));
                    couponDis.setVisibility(View.GONE);
                }
            }

            if (carImage != null) {
                // Strips a JSON-style array wrapper around the single image address, so ["a.jpg"]
                // becomes a.jpg.
                carImage = carImage.replace("[\"", "").replace("\"]", "");

                driverImage.setImageURL(carImage);
            }
        }
    }
}

/*
 * Stand-in (stubs/server): one order in the current app's state codes (11 waiting, 10 driver
 * coming, 9 arrived, 8 in trip, 7 unpaid, 4 cancel fee due, 0 over), with its fare computed from
 * the trip's distance and its cancel fee from the distance the driver has come.
 */
package garlerix.server;

import org.json.JSONException;
import org.json.JSONObject;

class Order {
    final Account account;
    final String number;
    final double startLat;
    final double startLng;
    final String startPlace;
    Double endLat;
    Double endLng;
    String endPlace;
    String passenger;
    Driver driver;
    int state = 11;
    int driverStep;
    double fee;
    String couponId;
    String createTime = StubServer.now();
    String endServiceTime;
    String cancelTime;
    String payTime;

    Order(Account account, String number, double startLat, double startLng, String startPlace) {
        this.account = account;
        this.number = number;
        this.startLat = startLat;
        this.startLng = startLng;
        this.startPlace = startPlace;
    }

    double fare() {
        double km = endLat == null ? 0 : StubServer.distance(startLat, startLng, endLat, endLng) / 1000;
        return StubServer.START_FEE + StubServer.FEE_PER_KM * km;
    }

    double total() {
        return cancelTime != null ? fee : fare();
    }

    /** The driver's position: at the car's spot while waiting, then closer on each poll, then at the pickup. */
    double[] driverPosition() {
        if (state == 11 || (state == 0 && endServiceTime == null)) {
            return new double[]{driver.lat, driver.lng};
        }
        if (state == 10 || state == 4) {
            double f = (double) driverStep / StubServer.POLLS_TO_ARRIVE;
            return new double[]{driver.lat + f * (startLat - driver.lat), driver.lng + f * (startLng - driver.lng)};
        }
        if (state == 7 && endLat != null) {
            return new double[]{endLat, endLng};
        }
        return new double[]{startLat, startLng};
    }

    double cancelFee() {
        double[] at = driverPosition();
        return StubServer.CANCEL_FEE_BASE + StubServer.FEE_PER_KM * StubServer.distance(driver.lat, driver.lng, at[0], at[1]) / 1000;
    }

    double payable(String chosenCoupon) {
        Coupon coupon = chosenCoupon == null ? null : account.coupon(chosenCoupon);
        return coupon == null ? total() : Math.max(0.01, total() - coupon.money);
    }

    String statusText() {
        if (state == 7 || state == 4) {
            return "待支付";
        }
        if (state != 0) {
            return "进行中";
        }
        return payTime != null ? "已完成" : "已取消";
    }

    /** The fields the status polls read, in both apps' names. */
    JSONObject toJson() throws JSONException {
        double[] at = driverPosition();
        JSONObject json = new JSONObject()
                .put("orderNumber", number).put("orderStatus", statusText())
                .put("orderStartPlace", startPlace).put("orderStartLat", startLat + "").put("orderStartLng", startLng + "")
                .put("orderEndPlace", endPlace == null ? JSONObject.NULL : endPlace)
                .put("orderEndLat", endLat == null ? JSONObject.NULL : endLat + "")
                .put("orderEndLng", endLng == null ? JSONObject.NULL : endLng + "")
                .put("orderCurrentLat", at[0] + "").put("orderCurrentLng", at[1] + "")
                .put("orderTotalPrice", StubServer.money(total())).put("orderCreateTime", createTime)
                .put("orderEndServiceTime", endServiceTime != null ? endServiceTime : cancelTime != null ? cancelTime : "")
                .put("driverName", driver.name).put("driverCarNumber", driver.carNumber)
                .put("driverMobile", driver.mobile).put("driverCarImg", "");
        if (state == 7) {
            json.put("couponIsSelect", couponId == null ? "0" : "1").put("couponId", couponId == null ? "" : couponId)
                    .put("couponTotal", account.coupons.size() + "")
                    .put("orderDisMoney", StubServer.money(total() - payable(couponId)))
                    .put("orderTotalPriceDis", StubServer.money(payable(couponId)));
        }
        return json;
    }

    JSONObject detailJson() throws JSONException {
        String[] start = StubServer.region(startLat, startLng);
        String[] end = endLat == null ? new String[]{"", ""} : StubServer.region(endLat, endLng);
        return toJson().put("orderStatusInt", state + "")
                .put("orderStartProvince", start[0]).put("orderStartCity", start[1]).put("orderStartDistrict", "")
                .put("orderStartAddress", startPlace).put("orderEtartProvince", end[0]).put("orderEndCity", end[1])
                .put("orderEndDistrict", "").put("orderEndAddress", String.valueOf(endPlace))
                .put("orderStartPrice", StubServer.money(StubServer.START_FEE)).put("orderPrice", StubServer.money(fare()))
                .put("orderCencelPrice", StubServer.money(cancelTime != null ? fee : 0))
                .put("orderCancelTime", String.valueOf(cancelTime)).put("orderPayTime", String.valueOf(payTime));
    }
}

/* Stand-in (stubs/server): a coupon worth a fixed sum off one trip. */
package garlerix.server;

import org.json.JSONException;
import org.json.JSONObject;

class Coupon {
    final String id;
    final double money;

    Coupon(String id, double money) {
        this.id = id;
        this.money = money;
    }

    JSONObject toJson(boolean selected) throws JSONException {
        return new JSONObject().put("couponId", id).put("couponName", "快车立减券").put("couponType", "立减")
                .put("couponMoney", StubServer.money(money)).put("couponDesc", "每单限用一张")
                .put("couponCallNameString", "快车").put("couponAvailableTime", "2027-12-31前有效")
                .put("couponIsSelect", selected ? "1" : "0");
    }
}

/* Stand-in (stubs/server): a customer account with its SMS code and coupons, held in memory. */
package garlerix.server;

import java.util.ArrayList;
import java.util.List;

class Account {
    final String mobile;
    final List<Coupon> coupons = new ArrayList<>();
    String code;
    long codeSentAt;

    Account(String mobile, int couponCount) {
        this.mobile = mobile;
        for (int i = 1; i <= couponCount; i++) {
            coupons.add(new Coupon(String.format("CP%s%02d", mobile.substring(7), i), 2 + i % 5));
        }
    }

    Coupon coupon(String couponId) {
        for (Coupon coupon : coupons) {
            if (coupon.id.equals(couponId)) {
                return coupon;
            }
        }
        return null;
    }
}

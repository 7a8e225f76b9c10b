/*
 * Stand-in for the app's own back end, which is not in this repository: a small HTTP server on
 * 127.0.0.1 answering every path the app posts to, with the reply fields its callers read.
 * Accounts, SMS codes, tokens, orders, coupons and feedback live in memory. The dispatch side is
 * simulated: each status poll answers an order's state and then moves it one step on, the driver
 * accepting on the second poll and coming closer to the pickup on each poll after. The SMS
 * gateway is simulated: codes are printed and kept for smsCode(). Fares, the cancel fee, coupon
 * discounts and the payment fields are computed from the order.
 */
package garlerix.server;

import com.amap.api.services.core.PlaceData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    static final int POLLS_TO_ACCEPT = 2;
    static final int POLLS_TO_ARRIVE = 3;
    static final double START_FEE = 8.0;
    static final double FEE_PER_KM = 2.5;
    static final double CANCEL_FEE_BASE = 5.0;
    static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    static final String WX_PARTNER_ID = "1900000109";
    static final String WX_KEY = "stub-merchant-key";

    /** The version the update endpoint offers; by default the app's own, so no update dialog. */
    public volatile String latestVersion = "1.0";

    /** Seconds before another SMS code is sent to the same mobile. */
    public volatile int restSeconds = 60;

    /** Every path asked for, in order, as the server's log. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The form fields of the last request to each path. */
    public final Map<String, Map<String, String>> forms = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final Driver[] drivers = {
            new Driver("C1", "王师傅", "浙A·D1234", "13900000001", 30.28200, 120.16300),
            new Driver("C2", "李师傅", "浙A·D5678", "13900000002", 30.25800, 120.13000),
            new Driver("C3", "张师傅", "沪A·D9012", "13900000003", 31.23300, 121.47800)};
    private int orderSequence;
    private static final String[][] PAST_TRIPS = {
            {"武林广场", "30.27420", "120.15510"}, {"杭州东站", "30.29080", "120.21300"},
            {"浙江大学玉泉校区", "30.26600", "120.12300"}, {"西湖文化广场", "30.27800", "120.16300"}};
    private static final String[][] REGIONS = {{"浙江省", "杭州市", "30.27", "120.15"}, {"上海市", "上海市", "31.23", "121.47"}};

    public StubServer() throws IOException {
        accounts.put("13800000001", new Account("13800000001", 25));
        accounts.put("13800000002", new Account("13800000002", 0));
        Account regular = accounts.get("13800000001");
        for (int i = 1; i <= 23; i++) {
            String[] from = PAST_TRIPS[i % PAST_TRIPS.length];
            String[] to = PAST_TRIPS[(i + 1) % PAST_TRIPS.length];
            Order past = new Order(regular, String.format(Locale.ROOT, "GX2026%04d", i),
                    Double.parseDouble(from[1]), Double.parseDouble(from[2]), from[0]);
            past.endPlace = to[0];
            past.endLat = Double.parseDouble(to[1]);
            past.endLng = Double.parseDouble(to[2]);
            past.driver = drivers[i % 2];
            past.createTime = String.format(Locale.ROOT, "2026-11-%02d 08:30:00", 30 - i);
            past.endServiceTime = past.payTime = String.format(Locale.ROOT, "2026-11-%02d 09:00:00", 30 - i);
            past.state = 0;
            orders.add(past);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The last SMS code sent to this mobile, as the simulated gateway delivered it. */
    public synchronized String smsCode(String mobile) {
        return accounts.get(mobile).code;
    }

    public synchronized List<String[]> feedback() {
        return new ArrayList<>(feedback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        calls.add(exchange.getRequestURI().getPath());
        forms.put(exchange.getRequestURI().getPath(), form);
        JSONObject reply;
        try {
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getPath(), form);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        switch (path) {
            case "/index.php/checkupdate":
                return new JSONObject().put("oppo", new JSONObject().put("version", latestVersion).put("scheme", "garlerix.com.customer"));
            case "/logingetsms":
                return sendSms(form.get("mobile"));
            case "/loginbysms":
                return login(form.get("mobile"), form.get("captcha"));
            case "/order":
                feedback.add(new String[]{form.get("mobile"), form.get("typestr"), form.get("content")});
                return error("0");
            default:
                break;
        }
        Account account = accounts.get(tokens.get(form.get("token")));
        if (account == null) {
            return error("44").put("msg", "请登录");
        }
        Order order = activeOrder(account);
        switch (path) {
            case "/checkOrder":
                return poll(order, false);
            case "/checkOrderNew":
                return poll(order, true);
            case "/orderNew":
            case "/orderByAnother":
                return newOrder(account, order, form, null);
            case "/orderNearBy":
                return newOrder(account, order, form, driver(form.get("carId")));
            case "/SearchNearBy":
                return nearBy(Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lng")));
            case "/cancelOrder":
                return cancel(order, "1".equals(form.get("isConfirm")), "7");
            case "/cancelOrderNew":
                return cancel(order, "1".equals(form.get("isConfirm")), "1");
            case "/couponSelect":
                return selectCoupon(account, order, form.get("couponId"));
            case "/coupons":
                List<JSONObject> coupons = new ArrayList<>();
                for (Coupon coupon : account.coupons) {
                    coupons.add(coupon.toJson(order != null && coupon.id.equals(order.couponId)));
                }
                return page(coupons, form.get("page"));
            case "/getOrderAll":
                return page(history(account), form.get("page"));
            case "/orderDetail":
                return detail(account, form.get("orderNumber"));
            case "/wxpay":
            case "/wxpayWithCoupon":
                return wxpay(order, form.get("couponId"));
            case "/alipay":
            case "/alipayWithCoupon":
                return alipay(order, form.get("couponId"));
            default:
                return error("1").put("msg", "未知接口");
        }
    }

    private JSONObject sendSms(String mobile) throws JSONException {
        Account account = accounts.get(mobile);
        if (account == null) {
            return error("3").put("msg", "帐号不存在");
        }
        long left = restSeconds - (System.currentTimeMillis() - account.codeSentAt) / 1000;
        if (left > 0) {
            return error("4").put("msg", "请稍后再试").put("data", new JSONObject().put("restTime", left + ""));
        }
        account.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        account.codeSentAt = System.currentTimeMillis();
        System.out.println("[sms] " + mobile + " code " + account.code);
        return error("0").put("msg", "").put("data", new JSONObject().put("restTime", restSeconds + ""));
    }

    private JSONObject login(String mobile, String captcha) throws JSONException {
        Account account = accounts.get(mobile);
        if (account == null) {
            return error("6").put("msg", "帐号不存在");
        }
        if (account.code == null || !account.code.equals(captcha)) {
            return error("1").put("msg", "验证码不正确");
        }
        account.code = null;
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, mobile);
        return error("0").put("msg", "").put("data", new JSONObject().put("token", token));
    }

    private Order activeOrder(Account account) {
        for (Order order : orders) {
            if (order.account == account && order.state != 0) {
                return order;
            }
        }
        return null;
    }

    /**
     * Answers the order's state, then moves it one step on: a driver accepts on the second poll
     * (11 to 10), comes closer on each poll until at the pickup (9), then the trip (8) ends (7).
     */
    private JSONObject poll(Order order, boolean oldCodes) throws JSONException {
        if (order == null) {
            return error("0").put("msg", "").put("data", new JSONObject());
        }
        JSONObject reply = error(oldCodes ? oldCode(order.state) : order.state + "").put("data", order.toJson());
        if (order.state == 11) {
            order.driverStep++;
            if (order.driverStep >= POLLS_TO_ACCEPT) {
                order.state = 10;
                order.driverStep = 0;
            }
        } else if (order.state == 10) {
            order.driverStep++;
            if (order.driverStep >= POLLS_TO_ARRIVE) {
                order.state = 9;
            }
        } else if (order.state == 9) {
            order.state = 8;
        } else if (order.state == 8) {
            order.state = 7;
            order.endServiceTime = now();
        }
        return reply;
    }

    static String oldCode(int state) {
        switch (state) {
            case 11: return "7";
            case 10: return "6";
            case 9: return "5";
            case 8: return "4";
            case 7:
            case 4: return "3";
            default: return "0";
        }
    }

    private JSONObject newOrder(Account account, Order active, Map<String, String> form, Driver chosen) throws JSONException {
        if (active != null) {
            return error("1").put("msg", "您有未完成的订单");
        }
        String lat = form.containsKey("startLat") ? form.get("startLat") : form.get("lat");
        String lng = form.containsKey("startLng") ? form.get("startLng") : form.get("lng");
        Order order = new Order(account, String.format(Locale.ROOT, "GX%s%04d",
                new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()), ++orderSequence),
                Double.parseDouble(lat), Double.parseDouble(lng), form.getOrDefault("startPlace", ""));
        if (form.get("endPlace") != null && !form.get("endPlace").isEmpty()) {
            order.endLat = Double.parseDouble(form.get("endLat"));
            order.endLng = Double.parseDouble(form.get("endLng"));
            order.endPlace = form.get("endPlace");
        }
        order.passenger = form.getOrDefault("mobile", account.mobile);
        order.driver = chosen != null ? chosen : nearestDriver(order.startLat, order.startLng);
        orders.add(0, order);
        return error("0").put("msg", "叫车成功").put("data", new JSONObject().put("orderNumber", order.number));
    }

    private Driver driver(String carId) {
        for (Driver driver : drivers) {
            if (driver.carId.equals(carId)) {
                return driver;
            }
        }
        return null;
    }

    private Driver nearestDriver(double lat, double lng) {
        Driver nearest = drivers[0];
        for (Driver driver : drivers) {
            if (distance(lat, lng, driver.lat, driver.lng) < distance(lat, lng, nearest.lat, nearest.lng)) {
                nearest = driver;
            }
        }
        return nearest;
    }

    /** Cars within 5 km, nearest first, with their distance in metres and duration in seconds at 30 km/h. */
    private JSONObject nearBy(double lat, double lng) throws JSONException {
        JSONArray cars = new JSONArray();
        List<Driver> near = new ArrayList<>();
        for (Driver driver : drivers) {
            if (distance(lat, lng, driver.lat, driver.lng) <= 5000) {
                near.add(driver);
            }
        }
        near.sort((a, b) -> Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng)));
        for (Driver driver : near) {
            long metres = Math.round(distance(lat, lng, driver.lat, driver.lng));
            cars.put(new JSONObject().put("carId", driver.carId).put("carImg", "").put("carNumber", driver.carNumber)
                    .put("driverName", driver.name).put("distance", metres + "").put("duration", Math.round(metres / (30000 / 3600.0)) + ""));
        }
        return error("0").put("data", cars);
    }

    /**
     * Step 0 asks: once a driver is coming or has arrived, a cancel fee applies (feeError).
     * Step 1 cancels: with a fee the order waits for it (state 4), without one it ends.
     */
    private JSONObject cancel(Order order, boolean confirm, String feeError) throws JSONException {
        if (order == null || order.state == 8 || order.state == 7 || order.state == 4) {
            return error("2").put("msg", "当前订单不能取消");
        }
        boolean fee = order.state == 10 || order.state == 9;
        JSONObject reply = fee ? error(feeError).put("cancelFee", money(order.cancelFee())) : error("0");
        if (confirm) {
            order.cancelTime = now();
            order.state = fee ? 4 : 0;
            order.fee = fee ? order.cancelFee() : 0;
        }
        return reply.put("msg", "");
    }

    private JSONObject selectCoupon(Account account, Order order, String couponId) throws JSONException {
        if (order == null || order.state != 7 || account.coupon(couponId) == null) {
            return error("1").put("msg", "没有待支付的订单");
        }
        order.couponId = couponId;
        return error("0").put("msg", "");
    }

    private JSONObject page(List<JSONObject> rows, String page) throws JSONException {
        int from = Integer.parseInt(page) * 20;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(from + 20, rows.size()); i++) {
            data.put(rows.get(i));
        }
        return error("0").put("data", data);
    }

    private List<JSONObject> history(Account account) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Order order : orders) {
            if (order.account == account) {
                rows.add(new JSONObject().put("orderCreateTime", order.createTime).put("status", order.statusText())
                        .put("orderStartPlace", order.startPlace).put("orderEndPlace", String.valueOf(order.endPlace))
                        .put("totalFee", money(order.total())).put("orderNumber", order.number));
            }
        }
        return rows;
    }

    private JSONObject detail(Account account, String number) throws JSONException {
        for (Order order : orders) {
            if (order.account == account && order.number.equals(number)) {
                return error("0").put("data", order.detailJson());
            }
        }
        return error("1").put("msg", "订单不存在");
    }

    private JSONObject wxpay(Order order, String couponId) throws JSONException {
        if (order == null || (order.state != 7 && order.state != 4)) {
            return error("1").put("msg", "没有待支付的订单");
        }
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("appid", WX_APP_ID);
        fields.put("partnerid", WX_PARTNER_ID);
        // WeChat Pay issues prepay ids through its unified order API; here the id is made locally
        // from an MD5 of the order number and payable sum, so it names no order WeChat knows.
        fields.put("prepayid", "wx" + md5(order.number + money(order.payable(couponId))).substring(0, 28));
        fields.put("noncestr", Long.toHexString(random.nextLong()));
        fields.put("timestamp", System.currentTimeMillis() / 1000 + "");
        fields.put("package", "Sign=WXPay");
        StringBuilder toSign = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            toSign.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        JSONObject reply = error("0");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            reply.put(field.getKey(), field.getValue());
        }
        return reply.put("sign", md5(toSign + "key=" + WX_KEY).toUpperCase(Locale.ROOT));
    }

    private JSONObject alipay(Order order, String couponId) throws JSONException {
        if (order == null || (order.state != 7 && order.state != 4)) {
            return error("1").put("msg", "没有待支付的订单");
        }
        String biz = new JSONObject().put("out_trade_no", order.number).put("total_amount", money(order.payable(couponId)))
                .put("subject", "青鸟出行车费").put("product_code", "QUICK_MSECURITY_PAY").toString();
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("app_id", "2016000000000000");
        fields.put("biz_content", biz);
        fields.put("charset", "utf-8");
        fields.put("method", "alipay.trade.app.pay");
        fields.put("sign_type", "RSA2");
        fields.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        fields.put("version", "1.0");
        StringBuilder content = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            content.append(content.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
            encoded.append(field.getKey()).append('=').append(encode(field.getValue())).append('&');
        }
        // Alipay's RSA2 sign_type means an SHA256withRSA signature made with the merchant's
        // private key; this sign is only the Base64 of a bare SHA-256 digest of the sorted fields.
        String sign = Base64.getEncoder().encodeToString(digest("SHA-256", content.toString()));
        return error("0").put("msg", encoded + "sign=" + encode(sign));
    }

    static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("error", code);
    }

    static String money(double yuan) {
        return String.format(Locale.ROOT, "%.2f", yuan);
    }

    /** Province and city of the nearest known region. */
    static String[] region(double lat, double lng) {
        String[] nearest = REGIONS[0];
        for (String[] region : REGIONS) {
            if (distance(lat, lng, Double.parseDouble(region[2]), Double.parseDouble(region[3]))
                    < distance(lat, lng, Double.parseDouble(nearest[2]), Double.parseDouble(nearest[3]))) {
                nearest = region;
            }
        }
        return nearest;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** Great-circle distance in metres, measured as the map stand-in measures it. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        return PlaceData.distance(lat1, lng1, lat2, lng2);
    }

    static String md5(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest("MD5", text)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}

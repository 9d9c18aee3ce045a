package localserver;

/*
 * Stand-in for the live-course service at https://api.example/v1 (also named
 * live-api.service.example in base.httputils.Constant): live/detail, live/view,
 * live/getChatInfo, live/saveLiveChat, live/apply, and its payment service (pay/check, pay/create,
 * pay/payment), which can't be had here. Registered on the local server by LocalServer.registerAll.
 *
 * Its work is real, on data it holds in memory: the courses below, each with its status (0 预告,
 * 1 直播中, 2 已结束), price and fields; the users, each a token and a nickname. live/apply books a
 * free upcoming course for the token's user, and live/detail then tells that user apply_status 1;
 * live/view counts the users who have come to the course; the chat keeps each course's messages
 * and answers them oldest first. Payment is a billing service and answers unpaid: pay/check and
 * pay/create make an order, pay/payment hands back a WeChat H5 page of this server (which takes no
 * money) or an Alipay order string, and no order is ever paid, so buy_status stays 0.
 *
 * Answers carry the codes base.httputils.HttpClient expects: 200 (or 0) for postHttpAndHearder,
 * 0 for postwxHttp (the chat); another code carries its msg, which the app toasts.
 */

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveApi {
    public static final String HOST = "api.example";
    public static final String PAY_PAGE = "https://" + HOST + "/pay/h5?orderNo=";

    private static final String COURSES = "["
            + "{\"id\":\"101\",\"title\":\"新安全生产法要点解读\",\"status\":0,\"price\":\"0.00\",\"originalPrice\":\"\","
            + "\"cover\":\"live/101.png\",\"video_url\":\"\",\"pull_url\":\"\",\"record_url\":\"\",\"begin_time\":\"2027-01-15 19:30\","
            + "\"agent_name\":\"安环学院\",\"teacher_intro\":\"注册安全工程师，从事安全培训十二年\",\"teacher_avatar\":\"avatar/wang.png\","
            + "\"teacher_truename\":\"王建国\",\"content\":\"<p>逐条讲解新安全生产法的主要变化。</p>\"},"
            + "{\"id\":\"102\",\"title\":\"有限空间作业安全\",\"status\":0,\"price\":\"19.90\",\"originalPrice\":\"39.00\","
            + "\"cover\":\"live/102.png\",\"video_url\":\"https://media.example/files/trailer-102.mp4\",\"pull_url\":\"\",\"record_url\":\"\","
            + "\"begin_time\":\"2027-01-20 14:00\",\"agent_name\":\"\",\"teacher_intro\":\"应急管理专家\",\"teacher_avatar\":\"avatar/li.png\","
            + "\"teacher_truename\":\"李明\",\"content\":\"<p>有限空间作业的审批、检测与救援。</p>\"},"
            + "{\"id\":\"201\",\"title\":\"动火作业现场直播\",\"status\":1,\"price\":\"0.00\",\"originalPrice\":\"\","
            + "\"cover\":\"live/201.png\",\"video_url\":\"\",\"pull_url\":\"rtmp://live.example/app/201\",\"record_url\":\"\","
            + "\"begin_time\":\"2026-12-17 20:00\",\"agent_name\":\"安环学院\",\"teacher_intro\":\"消防工程师\",\"teacher_avatar\":\"avatar/zhao.png\","
            + "\"teacher_truename\":\"赵刚\",\"content\":\"<p>动火作业票证与现场监护。</p>\"},"
            + "{\"id\":\"202\",\"title\":\"危化品储存直播课\",\"status\":1,\"price\":\"9.90\",\"originalPrice\":\"\","
            + "\"cover\":\"live/202.png\",\"video_url\":\"\",\"pull_url\":\"rtmp://live.example/app/202\",\"record_url\":\"\","
            + "\"begin_time\":\"2026-12-17 19:00\",\"agent_name\":\"\",\"teacher_intro\":\"化工安全专家\",\"teacher_avatar\":\"avatar/sun.png\","
            + "\"teacher_truename\":\"孙丽\",\"content\":\"<p>危化品仓库的分区与禁配。</p>\"},"
            + "{\"id\":\"301\",\"title\":\"隐患排查治理实务（回放）\",\"status\":2,\"price\":\"29.90\",\"originalPrice\":\"59.00\","
            + "\"cover\":\"live/301.png\",\"video_url\":\"\",\"pull_url\":\"\",\"record_url\":\"https://media.example/files/record-301.mp4\","
            + "\"begin_time\":\"2026-11-02 19:30\",\"agent_name\":\"安环学院\",\"teacher_intro\":\"安全评价师\",\"teacher_avatar\":\"avatar/zhou.png\","
            + "\"teacher_truename\":\"周强\",\"content\":\"<p>隐患排查的清单、闭环与台账。</p>\"},"
            + "{\"id\":\"302\",\"title\":\"职业卫生基础（已结束）\",\"status\":2,\"price\":\"0.00\",\"originalPrice\":\"\","
            + "\"cover\":\"live/302.png\",\"video_url\":\"\",\"pull_url\":\"\",\"record_url\":\"\","
            + "\"begin_time\":\"2026-10-09 15:00\",\"agent_name\":\"\",\"teacher_intro\":\"职业卫生工程师\",\"teacher_avatar\":\"avatar/wu.png\","
            + "\"teacher_truename\":\"吴芳\",\"content\":\"<p>粉尘与噪声的防护。</p>\"}"
            + "]";

    /** token -> nickname */
    private static final String USERS = "{\"token-zhang\":\"张工\",\"token-li\":\"李安全员\",\"token-chen\":\"陈主任\"}";

    private final Gson gson = new Gson();
    private final Map<String, JsonObject> courses = new LinkedHashMap<>();
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> applied = new LinkedHashMap<>();
    private final Map<String, Set<String>> viewers = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> chats = new LinkedHashMap<>();
    /** orderNo -> {orderNo, itemId, token, price, payment, paid} */
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private final AtomicInteger orderCounter = new AtomicInteger();

    public LiveApi() {
        for (com.google.gson.JsonElement e : JsonParser.parseString(COURSES).getAsJsonArray()) {
            JsonObject course = e.getAsJsonObject();
            courses.put(course.get("id").getAsString(), course);
        }
        for (Map.Entry<String, com.google.gson.JsonElement> e : JsonParser.parseString(USERS).getAsJsonObject().entrySet()) {
            users.put(e.getKey(), e.getValue().getAsString());
        }
    }

    public static void register(LocalServer server) {
        LiveApi api = new LiveApi();
        // the same service under the name base.httputils.Constant gives it (wxBaseUrl)
        for (String host : new String[]{HOST, "live-api.service.example"}) {
            server.route(host, "POST", "/v1/live/detail", ex -> api.answer(ex, api::detail));
            server.route(host, "POST", "/v1/live/view", ex -> api.answer(ex, api::view));
            server.route(host, "POST", "/v1/live/apply", ex -> api.answer(ex, api::apply));
            server.route(host, "POST", "/v1/live/getChatInfo", ex -> api.answer(ex, api::chatInfo));
            server.route(host, "POST", "/v1/live/saveLiveChat", ex -> api.answer(ex, api::saveChat));
            server.route(host, "POST", "/v1/pay/check", ex -> api.answer(ex, api::payCheck));
            server.route(host, "POST", "/v1/pay/create", ex -> api.answer(ex, api::payCreate));
            server.route(host, "POST", "/v1/pay/payment", ex -> api.answer(ex, api::payment));
        }
        server.route(HOST, "GET", "/pay/h5", api::payPage);
    }

    private interface Call {
        Object run(JsonObject body, String token);
    }

    /** The answer: {code, msg, data}; a Failure gives its code and msg. */
    private void answer(LocalServer.Exchange ex, Call call) throws IOException {
        JsonObject body = ex.body.length == 0 ? new JsonObject() : JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        String token = string(body, "token");
        String auth = ex.header("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7);
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (this) {
            try {
                Object data = call.run(body, token);
                out.put("code", successCode(ex.path));
                out.put("msg", "ok");
                out.put("data", data);
            } catch (Failure f) {
                out.put("code", f.code);
                out.put("msg", f.getMessage());
            }
        }
        ex.json(200, gson.toJson(out));
    }

    /** The chat is read with postwxHttp, which passes code 0 only; the rest answer 200. */
    private static int successCode(String path) {
        return path.startsWith("/v1/live/getChatInfo") || path.startsWith("/v1/live/saveLiveChat") ? 0 : 200;
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private JsonObject course(JsonObject body, String key) {
        JsonObject course = courses.get(string(body, key));
        if (course == null) throw new Failure(404, "直播不存在");
        return course;
    }

    private String user(String token) {
        if (token == null || !users.containsKey(token)) throw new Failure(401, "请先登录");
        return users.get(token);
    }

    private static Set<String> setOf(Map<String, Set<String>> map, String id) {
        return map.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    private static boolean isFree(JsonObject course) {
        return new java.math.BigDecimal(course.get("price").getAsString()).signum() == 0;
    }

    private Object detail(JsonObject body, String token) {
        JsonObject course = course(body, "liveId");
        JsonObject data = course.deepCopy();
        String id = course.get("id").getAsString();
        data.addProperty("apply_status", token != null && setOf(applied, id).contains(token) ? 1 : 0);
        data.addProperty("buy_status", token != null && paid(id, token) ? 1 : 0);
        return data;
    }

    private boolean paid(String itemId, String token) {
        for (Map<String, Object> order : orders.values()) {
            if (itemId.equals(order.get("itemId")) && token.equals(order.get("token")) && Boolean.TRUE.equals(order.get("paid"))) {
                return true;
            }
        }
        return false;
    }

    private Object view(JsonObject body, String token) {
        JsonObject course = course(body, "liveId");
        Set<String> seen = setOf(viewers, course.get("id").getAsString());
        if (token != null && users.containsKey(token)) seen.add(token);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count_user", seen.size());
        return data;
    }

    private Object apply(JsonObject body, String token) {
        JsonObject course = course(body, "liveId");
        user(token);
        if (course.get("status").getAsInt() != 0) throw new Failure(400, "直播已开始，无需预约");
        if (!isFree(course)) throw new Failure(400, "该直播需购买后预约");
        setOf(applied, course.get("id").getAsString()).add(token);
        return null;
    }

    private Object chatInfo(JsonObject body, String token) {
        JsonObject course = course(body, "liveId");
        return new ArrayList<>(chats.getOrDefault(course.get("id").getAsString(), new ArrayList<>()));
    }

    private Object saveChat(JsonObject body, String token) {
        JsonObject course = course(body, "liveId");
        String nickname = user(token);
        String content = string(body, "content");
        if (content == null || content.trim().isEmpty()) throw new Failure(400, "请输入消息内容");
        if (course.get("status").getAsInt() != 1) throw new Failure(400, "直播未在进行中");
        Map<String, String> message = new LinkedHashMap<>();
        message.put("nickname", nickname);
        message.put("content", content);
        chats.computeIfAbsent(course.get("id").getAsString(), k -> new ArrayList<>()).add(message);
        return null;
    }

    /** pay/check: a new unpaid order for the course. */
    private Object payCheck(JsonObject body, String token) {
        JsonObject course = course(body, "itemId");
        user(token);
        if (isFree(course)) throw new Failure(400, "免费课程无需购买");
        String orderNo = "LV" + System.currentTimeMillis() + "-" + orderCounter.incrementAndGet();
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderNo", orderNo);
        order.put("itemId", course.get("id").getAsString());
        order.put("token", token);
        order.put("price", course.get("price").getAsString());
        order.put("paid", false);
        orders.put(orderNo, order);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_no", orderNo);
        return data;
    }

    private Map<String, Object> order(JsonObject body, String token) {
        Map<String, Object> order = orders.get(string(body, "orderNo"));
        if (order == null || !order.get("token").equals(token)) throw new Failure(404, "订单不存在");
        return order;
    }

    /** pay/create: confirms the order and hands its number on. */
    private Object payCreate(JsonObject body, String token) {
        user(token);
        Map<String, Object> order = order(body, token);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ordeNo", order.get("orderNo"));
        return data;
    }

    /** pay/payment: how to pay the order; nothing here ever pays it. */
    private Object payment(JsonObject body, String token) {
        user(token);
        Map<String, Object> order = order(body, token);
        String payment = string(body, "payment");
        order.put("payment", payment);
        String orderNo = (String) order.get("orderNo");
        if ("wx".equals(payment)) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("mweb_url", PAY_PAGE + orderNo);
            return data;
        }
        if ("aliapp".equals(payment)) {
            String biz = "{\"out_trade_no\":\"" + orderNo + "\",\"total_amount\":\"" + order.get("price")
                    + "\",\"subject\":\"live " + order.get("itemId") + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
            return "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&sign_type=RSA2&version=1.0"
                    + "&biz_content=" + java.net.URLEncoder.encode(biz, StandardCharsets.UTF_8) + "&sign=unsigned";
        }
        throw new Failure(400, "不支持的支付方式");
    }

    /** The WeChat H5 payment page: the order and its state; this server takes no money. */
    private void payPage(LocalServer.Exchange ex) throws IOException {
        String orderNo = ex.queryParams().get("orderNo");
        Map<String, Object> order;
        synchronized (this) {
            order = orderNo == null ? null : orders.get(orderNo);
        }
        String html = order == null
                ? "<html><body><p>订单不存在</p></body></html>"
                : "<html><head><meta charset=\"utf-8\"><title>微信支付</title></head><body>"
                + "<p>订单 " + orderNo + "</p><p>金额 ￥" + order.get("price") + "</p>"
                + "<p>未支付：本地服务器不收款</p></body></html>";
        ex.send(order == null ? 404 : 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}

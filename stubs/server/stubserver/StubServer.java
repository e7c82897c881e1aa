/*
 * Replacement for the app's backend, which can't be had here: a small working server on the JDK's
 * com.sun.net.httpserver, keeping users, sessions, orders, coupons, wallets, messages, feedback and
 * uploads in memory, seeded from stubs/server/seed.json. SMS codes are random and written to the
 * log, as a stand-in for the SMS gateway.
 * Start: StubServer PORT [SEED_FILE]; it listens on 127.0.0.1.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class StubServer {

    public static final Logger LOG = Logger.getLogger("StubServer");
    private static final int PAGE = 5;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final String JSON = "json";
    private static final String TEXT = "text";

    private final Gson gson = new GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final SecureRandom random = new SecureRandom();
    private final File seedFile;
    private final HttpServer http;

    private Map<String, Object> seed;
    private List<Map<String, Object>> merchants, users, orders, messages, coupons, transactions;
    private final List<Object> feedback = new ArrayList<Object>();
    private Map<String, Double> cards;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, Object>> pending = new ConcurrentHashMap<String, Map<String, Object>>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
    private int sequence;

    public StubServer(int port, File seedFile) throws IOException {
        this.seedFile = seedFile;
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                LOG.warning("request failed: " + e);
                send(exchange, 500, TEXT, "server error: " + e.getMessage());
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
        new StubServer(port, seed).start();
        LOG.info("stub backend listening on http://127.0.0.1:" + port);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The feedback received, in order. */
    public List<Object> feedback() {
        return feedback;
    }

    /** Drops every change and loads the seed data again. */
    public synchronized void reset() throws IOException {
        seed = gson.fromJson(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        merchants = list(seed.get("merchants"));
        users = list(seed.get("users"));
        orders = list(seed.get("orders"));
        messages = list(seed.get("messages"));
        coupons = list(seed.get("coupons"));
        transactions = list(seed.get("transactions"));
        cards = new HashMap<String, Double>();
        for (Map.Entry<String, Object> card : map(seed.get("cards")).entrySet()) {
            cards.put(card.getKey(), (Double) card.getValue());
        }
        feedback.clear();
        sessions.clear();
        smsCodes.clear();
        pending.clear();
        uploads.clear();
        sequence = 1000;
    }

    // ---- routing ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        LOG.info(method + " " + ex.getRequestURI());
        String[] p = path.substring(1).split("/");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json") && body.length > 0
                && !new String(body, StandardCharsets.UTF_8).trim().startsWith("{")) {
            send(ex, 400, TEXT, "body is not JSON");
            return;
        }

        if (path.startsWith("/files/")) {
            files(ex, p[1]);
        } else if (path.equals("/android/update")) {
            update(ex, query.get("version"));
        } else if (path.equals("/android/download")) {
            send(ex, 200, TEXT, "app package");
        } else if (path.equals("/merchants")) {
            merchants(ex, query);
        } else if (p[0].equals("merchant") && p.length == 3 && p[2].equals("foods")) {
            Map<String, Object> merchant = find(merchants, p[1]);
            if (merchant == null) {
                send(ex, 404, TEXT, "no such merchant");
            } else {
                sendJson(ex, 200, merchantWithFoods(ex, merchant));
            }
        } else if (path.equals("/merchant/offices")) {
            offices(ex, query);
        } else if (path.equals("/user/login")) {
            login(ex, form(body));
        } else if (path.equals("/user/register")) {
            register(ex, form(body));
        } else if (path.equals("/sms/code")) {
            sendSms(ex, (String) form(body).get("phone"), false);
        } else if (path.equals("/sms/findPassword")) {
            sendSms(ex, (String) form(body).get("phone"), true);
        } else if (path.equals("/user/sms/verify")) {
            verify(ex, form(body));
        } else if (path.equals("/user/findPassword")) {
            findPassword(ex, form(body));
        } else {
            Map<String, Object> user = sessionUser(ex);
            if (user == null) {
                // The 401 body is a JSON error on the JSON endpoints, an array for the transactions
                // list and text elsewhere.
                String kind = path.equals("/merchant/wallet") || path.equals("/user/upload")
                        || path.equals("/wallet/recharge") || path.startsWith("/order") ? JSON
                        : path.equals("/merchant/transaction") ? "array" : TEXT;
                fail(ex, 401, kind, "请先登录");
                return;
            }
            authorized(ex, user, method, path, p, query, body);
        }
    }

    private void authorized(HttpExchange ex, Map<String, Object> user, String method, String path, String[] p,
                            Map<String, String> query, byte[] body) throws IOException {
        String userId = (String) user.get("_id");
        if (path.equals("/user") && method.equals("GET")) {
            sendJson(ex, 200, userJson(ex, user));
        } else if (path.equals("/user") && method.equals("PUT")) {
            Map<String, Object> changes = form(body);
            if (changes.get("name") != null) {
                user.put("name", changes.get("name"));
            }
            if (changes.get("address") instanceof Map) {
                map(user.get("address")).putAll(map(changes.get("address")));
            }
            sendJson(ex, 200, userJson(ex, user));
        } else if (path.equals("/user/upload")) {
            byte[] file = multipartFile(body, "file");
            if (file == null) {
                fail(ex, 400, JSON, "没有文件");
                return;
            }
            String name = "upload-" + (++sequence) + ".jpg";
            uploads.put(name, file);
            user.put("avatar", "/files/" + name);
            sendJson(ex, 200, object("url", absolute(ex, "/files/" + name)));
        } else if (path.equals("/user/logout")) {
            sessions.values().remove(userId);
            send(ex, 200, TEXT, "ok");
        } else if (path.equals("/feedback")) {
            Map<String, Object> entry = form(body);
            entry.put("user", userId);
            feedback.add(entry);
            send(ex, 200, TEXT, "ok");
        } else if (path.equals("/merchant/wallet")) {
            sendJson(ex, 200, object("balance", user.get("balance")));
        } else if (path.equals("/merchant/transaction")) {
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> t : transactions) {
                if (userId.equals(t.get("user"))) {
                    rows.add(object("create_at", t.get("create_at"), "money", t.get("money")));
                }
            }
            sendJson(ex, 200, rows);
        } else if (path.equals("/wallet/query")) {
            Map<String, Object> order = map(form(body).get("order"));
            List<Object> all = userCoupons(userId, order);
            sendJson(ex, all.size() <= PAGE ? 206 : 200,
                    object("balance", user.get("balance"), "coupon", object("data", page(all, 0))));
        } else if (path.equals("/coupon/query")) {
            sendPage(ex, userCoupons(userId, map(form(body).get("order"))));
        } else if (path.equals("/wallet/recharge")) {
            recharge(ex, user, form(body));
        } else if (path.equals("/orders")) {
            List<String> wanted = Arrays.asList(String.valueOf(query.get("status")).split(","));
            List<Object> rows = new ArrayList<Object>();
            List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(orders);
            sorted.sort(Comparator.comparing((Map<String, Object> o) -> (String) o.get("create_at")).reversed());
            for (Map<String, Object> o : sorted) {
                if (userId.equals(o.get("user")) && wanted.contains(o.get("status"))) {
                    rows.add(orderJson(o));
                }
            }
            sendPage(ex, rows);
        } else if (path.equals("/order") && method.equals("POST")) {
            createOrder(ex, user, form(body));
        } else if (p[0].equals("order") && p.length >= 2) {
            Map<String, Object> order = find(orders, p[1]);
            if (order == null || !userId.equals(order.get("user"))) {
                fail(ex, 404, JSON, "订单不存在");
            } else if (p.length == 3 && p[2].equals("pay")) {
                if ("alipay".equals(order.get("payType")) && "non-payment".equals(order.get("status"))) {
                    sendJson(ex, 200, object("order", payRequest(order)));
                } else {
                    fail(ex, 409, JSON, "订单无需支付");
                }
            } else if (method.equals("DELETE")) {
                if ("non-payment".equals(order.get("status"))) {
                    orders.remove(order);
                    send(ex, 200, TEXT, "ok");
                } else {
                    fail(ex, 409, TEXT, "订单不能取消");
                }
            } else if (method.equals("PUT")) {
                if ("paid".equals(form(body).get("status")) && "non-payment".equals(order.get("status"))) {
                    order.put("status", "paid");
                }
                sendJson(ex, 200, orderJson(order));
            } else {
                fail(ex, 405, TEXT, "method not allowed");
            }
        } else if (p[0].equals("messages") && p.length == 2) {
            if (!userId.equals(p[1])) {
                fail(ex, 403, TEXT, "forbidden");
                return;
            }
            List<Object> rows = new ArrayList<Object>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Map<String, Object> m = messages.get(i);
                if (userId.equals(m.get("user"))) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>(m);
                    row.remove("user");
                    rows.add(row);
                }
            }
            sendPage(ex, rows);
        } else {
            fail(ex, 404, TEXT, "not found");
        }
    }

    // ---- users ----

    private void login(HttpExchange ex, Map<String, Object> form) throws IOException {
        Map<String, Object> user = findBy(users, "phone", form.get("phone"));
        if (user == null || !String.valueOf(user.get("password")).equals(form.get("password"))) {
            fail(ex, 401, TEXT, "手机号或密码错误");
            return;
        }
        startSession(ex, user);
        sendJson(ex, 200, userJson(ex, user));
    }

    private void register(HttpExchange ex, Map<String, Object> form) throws IOException {
        String phone = (String) form.get("phone");
        if (phone == null || phone.isEmpty() || form.get("password") == null) {
            fail(ex, 400, TEXT, "缺少手机号或密码");
        } else if (findBy(users, "phone", phone) != null) {
            fail(ex, 409, TEXT, "该手机号已注册");
        } else {
            pending.put(phone, form);
            sendSms(ex, phone, false);
        }
    }

    private void sendSms(HttpExchange ex, String phone, boolean existingUser) throws IOException {
        if (phone == null || (existingUser ? findBy(users, "phone", phone) == null : !pending.containsKey(phone))) {
            fail(ex, 404, TEXT, "手机号未登记");
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        LOG.info("SMS code for " + phone + ": " + code);
        send(ex, 200, TEXT, "ok");
    }

    private boolean codeMatches(Map<String, Object> form) {
        Object phone = form.get("phone");
        return phone != null && smsCodes.get(phone) != null && smsCodes.get(phone).equals(form.get("smsCode"));
    }

    private void verify(HttpExchange ex, Map<String, Object> form) throws IOException {
        Map<String, Object> registration = pending.get(form.get("phone"));
        if (registration == null || !codeMatches(form)) {
            fail(ex, 400, TEXT, "验证码错误");
            return;
        }
        pending.remove(form.get("phone"));
        smsCodes.remove(form.get("phone"));
        Map<String, Object> user = object("_id", "u" + (++sequence), "name", registration.get("name"),
                "phone", registration.get("phone"), "password", registration.get("password"), "avatar", "",
                "address", new LinkedHashMap<String, Object>(), "balance", 0.0);
        users.add(user);
        startSession(ex, user);
        sendJson(ex, 200, userJson(ex, user));
    }

    private void findPassword(HttpExchange ex, Map<String, Object> form) throws IOException {
        Map<String, Object> user = findBy(users, "phone", form.get("phone"));
        if (user == null || !codeMatches(form) || form.get("password") == null) {
            fail(ex, 400, TEXT, "验证码错误");
            return;
        }
        smsCodes.remove(form.get("phone"));
        user.put("password", form.get("password"));
        send(ex, 200, TEXT, "ok");
    }

    private void startSession(HttpExchange ex, Map<String, Object> user) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, (String) user.get("_id"));
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
    }

    private Map<String, Object> sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid") && sessions.containsKey(kv[1])) {
                    return find(users, sessions.get(kv[1]));
                }
            }
        }
        return null;
    }

    private Map<String, Object> userJson(HttpExchange ex, Map<String, Object> user) {
        String avatar = (String) user.get("avatar");
        return object("_id", user.get("_id"), "name", user.get("name"), "phone", user.get("phone"),
                "avatar", avatar == null || avatar.isEmpty() ? "" : absolute(ex, avatar), "address", user.get("address"));
    }

    // ---- merchants ----

    private void merchants(HttpExchange ex, Map<String, String> query) throws IOException {
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        List<Map<String, Object>> near = inReach(lat, lng);
        if ("true".equals(query.get("foods"))) {
            if (near.isEmpty()) {
                send(ex, 204, TEXT, "");
            } else {
                sendJson(ex, 200, merchantWithFoods(ex, near.get(0)));
            }
            return;
        }
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> m : near) {
            rows.add(merchantJson(ex, m));
        }
        sendPage(ex, rows);
    }

    private List<Map<String, Object>> inReach(double lat, double lng) {
        List<Map<String, Object>> near = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : merchants) {
            if (distance(lat, lng, m) <= number(m.get("reach"))) {
                near.add(m);
            }
        }
        near.sort(Comparator.comparingDouble(m -> distance(lat, lng, m)));
        return near;
    }

    private static double distance(double lat, double lng, Map<String, Object> m) {
        double dLat = Math.toRadians((Double) m.get("lat") - lat);
        double dLng = Math.toRadians((Double) m.get("lng") - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians((Double) m.get("lat"))) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Map<String, Object> merchantJson(HttpExchange ex, Map<String, Object> m) {
        return object("_id", m.get("_id"), "name", m.get("name"), "avatar", absolute(ex, (String) m.get("avatar")),
                "location", m.get("location"), "service", m.get("service"), "stats", m.get("stats"));
    }

    private Map<String, Object> merchantWithFoods(HttpExchange ex, Map<String, Object> m) {
        // Image paths in the data become urls on this server.
        String foods = gson.toJson(m.get("foods")).replace("\"/files/", "\"" + absolute(ex, "/files/"));
        return object("merchant", merchantJson(ex, m), "foods", gson.fromJson(foods, Map.class));
    }

    private void offices(HttpExchange ex, Map<String, String> query) throws IOException {
        Map<String, Object> merchant = null;
        String address = query.get("address");
        for (Map<String, Object> m : merchants) {
            if (address != null && address.equals(addressText(m))) {
                merchant = m;
            }
        }
        if (merchant == null) {
            List<Map<String, Object>> near = inReach(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
            merchant = near.isEmpty() ? null : near.get(0);
        }
        sendJson(ex, 200, merchant == null ? new ArrayList<Object>() : merchant.get("offices"));
    }

    private static String addressText(Map<String, Object> m) {
        Map<String, Object> a = map(map(m.get("location")).get("address"));
        return "" + a.get("city") + a.get("district") + a.get("street");
    }

    private Map<String, Object> findFood(Map<String, Object> merchant, String segment, Object foodId) {
        for (Object category : (List<?>) map(merchant.get("foods")).get(segment)) {
            for (Object food : (List<?>) map(category).get("list")) {
                if (map(food).get("_id").equals(foodId)) {
                    return map(food);
                }
            }
        }
        return null;
    }

    // ---- wallet and coupons ----

    /** The user's coupons; with an order, valid and the price to pay are worked out for it. */
    private List<Object> userCoupons(String userId, Map<String, Object> order) {
        List<Object> rows = new ArrayList<Object>();
        String today = LocalDate.now().toString();
        for (Map<String, Object> c : coupons) {
            if (!userId.equals(c.get("user"))) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>(c);
            Map<String, Object> rule = map(c.get("rule"));
            boolean valid = !Boolean.TRUE.equals(c.get("used")) && ((String) rule.get("expire_at")).compareTo(today) >= 0;
            if (order != null && order.get("price") != null) {
                double price = Double.parseDouble(String.valueOf(order.get("price")));
                valid = valid && (rule.get("min") == null || price >= number(rule.get("min")));
                if (valid) {
                    row.put("price", object("original", price, "payment", paymentWith(c, price)));
                }
            }
            row.remove("used");
            row.put("valid", valid);
            rows.add(row);
        }
        return rows;
    }

    private static double paymentWith(Map<String, Object> coupon, double price) {
        String type = (String) coupon.get("type");
        Map<String, Object> value = map(coupon.get(type));
        double payment = price;
        if (type.equals("coupon") || type.equals("reduction")) {
            payment = price - number(value.get("amount"));
        } else if (type.equals("discount")) {
            payment = price * number(value.get("value"));
        }
        return Math.max(0, Math.round(payment * 100) / 100.0);
    }

    private void recharge(HttpExchange ex, Map<String, Object> user, Map<String, Object> form) throws IOException {
        Double amount = cards.remove(String.valueOf(form.get("number")));
        if (!"card".equals(form.get("type")) || amount == null) {
            fail(ex, 400, JSON, "充值卡无效或已使用");
            return;
        }
        user.put("balance", (Double) user.get("balance") + amount);
        transactions.add(object("user", user.get("_id"), "money", amount, "create_at", now()));
        addMessage(user, "notice", "充值成功", String.format("钱包到账¥%.2f", amount));
        sendJson(ex, 200, object("message", String.format("充值成功，到账¥%.2f", amount)));
    }

    // ---- orders ----

    private void createOrder(HttpExchange ex, Map<String, Object> user, Map<String, Object> form) throws IOException {
        Map<String, Object> merchant = find(merchants, (String) form.get("merchantId"));
        boolean book = "true".equals(form.get("hasBook"));
        String payType = (String) form.get("payType");
        List<Object> lines = new ArrayList<Object>();
        double price = 0;
        for (Object item : form.get("foods") instanceof List ? (List<?>) form.get("foods") : new ArrayList<Object>()) {
            Map<String, Object> food = merchant == null ? null : findFood(merchant, book ? "book" : "deliver", map(item).get("_id"));
            int part = Integer.parseInt(String.valueOf(map(item).get("part")));
            if (food == null || part <= 0) {
                fail(ex, 400, JSON, "商品不存在");
                return;
            }
            double unitPrice = (Double) map(food.get("price")).get(book ? "sale" : "original");
            Object unit = food.get("count") == null ? "份" : map(food.get("count")).get("unit");
            lines.add(object("name", food.get("name"), "part", part, "price", unitPrice, "count", object("unit", unit)));
            price += unitPrice * part;
        }
        if (lines.isEmpty() || !Arrays.asList("alipay", "balance", "offline").contains(payType)) {
            fail(ex, 400, JSON, "订单不完整");
            return;
        }
        Map<String, Object> coupon = form.get("coupon") == null ? null : find(coupons, (String) form.get("coupon"));
        if (coupon != null) {
            Map<String, Object> judged = null;
            for (Object c : userCoupons((String) user.get("_id"), object("price", price))) {
                judged = coupon.get("_id").equals(map(c).get("_id")) ? map(c) : judged;
            }
            if (judged == null || !Boolean.TRUE.equals(judged.get("valid"))) {
                fail(ex, 400, JSON, "优惠券不可用");
                return;
            }
            price = paymentWith(coupon, price);
        }
        price = Math.round(price * 100) / 100.0;
        String status = "non-payment";
        if (payType.equals("balance")) {
            double balance = (Double) user.get("balance");
            if (balance < price) {
                fail(ex, 402, JSON, String.format("余额不足，当前余额¥%.2f", balance));
                return;
            }
            user.put("balance", Math.round((balance - price) * 100) / 100.0);
            status = "paid";
        }
        if (coupon != null) {
            coupon.put("used", true);
        }
        int number = ++sequence;
        Map<String, Object> order = object("_id", "o" + number, "code", "2026" + number, "status", status, "payType", payType,
                "hasBook", book, "deliver_time", book ? "明天11:00" : "", "merchant", merchant.get("_id"), "foods", lines,
                "user", user.get("_id"), "create_at", now(), "price", price, "address", form.get("address"), "phone", form.get("phone"));
        orders.add(order);
        addMessage(user, "receive", "订单已提交", "订单" + order.get("code") + "已提交，金额¥" + String.format("%.2f", price));
        Map<String, Object> reply = orderJson(order);
        if (payType.equals("alipay")) {
            reply.put("order", payRequest(order));
        }
        sendJson(ex, 200, reply);
    }

    private Map<String, Object> orderJson(Map<String, Object> o) {
        double price = 0;
        for (Object line : (List<?>) o.get("foods")) {
            price += (Double) map(line).get("price") * Double.parseDouble(String.valueOf(map(line).get("part")));
        }
        Map<String, Object> merchant = find(merchants, (String) o.get("merchant"));
        return object("_id", o.get("_id"), "code", o.get("code"), "status", o.get("status"), "payType", o.get("payType"),
                "hasBook", o.get("hasBook"), "deliver_time", o.get("deliver_time"),
                "price", o.get("price") != null ? o.get("price") : Math.round(price * 100) / 100.0,
                "create_at", o.get("create_at"), "merchant", object("_id", merchant.get("_id"), "name", merchant.get("name")),
                "foods", o.get("foods"));
    }

    private static String payRequest(Map<String, Object> order) {
        return "out_trade_no=\"" + order.get("code") + "\"&subject=\"order " + order.get("code")
                + "\"&total_fee=\"" + order.get("price") + "\"";
    }

    private void addMessage(Map<String, Object> user, String type, String title, String text) {
        messages.add(object("_id", "n" + (++sequence), "user", user.get("_id"), "type", type, "title", title,
                "content", object("text", text), "create_at", now()));
    }

    // ---- other ----

    private void update(HttpExchange ex, String version) throws IOException {
        Map<String, Object> latest = new LinkedHashMap<String, Object>(map(seed.get("version")));
        latest.put("url", absolute(ex, (String) latest.get("url")));
        sendJson(ex, 200, object("isNew", compareVersions((String) latest.get("code"), version) > 0, "version", latest));
    }

    /** Compares dotted versions part by part; a missing or unreadable version counts as oldest. */
    static int compareVersions(String a, String b) {
        if (b == null || !b.matches("\\d+(\\.\\d+)*")) {
            return 1;
        }
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private void files(HttpExchange ex, String name) throws IOException {
        byte[] data = uploads.get(name);
        File file = new File(seedFile.getParentFile(), "files/" + name);
        if (data == null && file.isFile() && !name.contains("..")) {
            data = Files.readAllBytes(file.toPath());
        }
        if (data == null) {
            send(ex, 404, TEXT, "no such file");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    // ---- wire helpers ----

    private static int range(HttpExchange ex) {
        String range = ex.getRequestHeaders().getFirst("Range");
        try {
            return range == null ? 0 : Math.max(0, Integer.parseInt(range.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The page the Range header asks for; 206 marks the last one. */
    private void sendPage(HttpExchange ex, List<Object> rows) throws IOException {
        int from = range(ex);
        sendJson(ex, from + PAGE >= rows.size() ? 206 : 200, page(rows, from));
    }

    private static List<Object> page(List<Object> rows, int from) {
        return new ArrayList<Object>(rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE, rows.size())));
    }

    private String absolute(HttpExchange ex, String path) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + path;
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).format(ISO);
    }

    private void fail(HttpExchange ex, int status, String kind, String message) throws IOException {
        if (kind.equals(TEXT)) {
            send(ex, status, TEXT, message);
        } else {
            Map<String, Object> error = object("message", message);
            sendJson(ex, status, kind.equals(JSON) ? error : Arrays.asList(error));
        }
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, JSON, gson.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String kind, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (kind.equals(JSON) ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, status == 204 ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (status != 204 && bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Reads a request body as the app sends it: JSON, or form fields nested by bracket notation
     * (order[price], foods[0][_id]).
     */
    private Map<String, Object> form(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            return gson.fromJson(text, new TypeToken<Map<String, Object>>() {}.getType());
        }
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        if (text.isEmpty() || text.startsWith("--")) {
            return root;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = decode(kv[0]);
            String value = kv.length > 1 ? decode(kv[1]) : "";
            List<String> path = new ArrayList<String>();
            int bracket = key.indexOf('[');
            path.add(bracket < 0 ? key : key.substring(0, bracket));
            while (bracket >= 0) {
                int close = key.indexOf(']', bracket);
                path.add(key.substring(bracket + 1, close));
                bracket = key.indexOf('[', close);
            }
            Map<String, Object> node = root;
            for (String step : path.subList(0, path.size() - 1)) {
                if (!(node.get(step) instanceof Map)) {
                    node.put(step, new LinkedHashMap<String, Object>());
                }
                node = map(node.get(step));
            }
            node.put(path.get(path.size() - 1), value);
        }
        return listsFromIndexes(root);
    }

    /** Maps keyed 0, 1, 2… (from "foods[0][_id]") become lists. */
    private static Map<String, Object> listsFromIndexes(Map<String, Object> node) {
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                Map<String, Object> child = listsFromIndexes(map(value));
                boolean indexed = !child.isEmpty();
                for (String key : child.keySet()) {
                    indexed = indexed && key.matches("\\d+");
                }
                if (indexed) {
                    List<Object> items = new ArrayList<Object>();
                    child.keySet().stream().sorted(Comparator.comparingInt(Integer::parseInt)).forEach(k -> items.add(child.get(k)));
                    entry.setValue(items);
                }
            }
        }
        return node;
    }

    /** The bytes of the named part of a multipart body; its boundary is the body's first line. */
    private static byte[] multipartFile(byte[] body, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("--")) {
            return null;
        }
        String boundary = text.substring(0, text.indexOf("\r\n"));
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headerEnd + 4, part.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    // ---- data helpers ----

    private static double number(Object value) {
        return ((Number) value).doubleValue();
    }

    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static List<Map<String, Object>> list(Object value) {
        return new ArrayList<Map<String, Object>>((List<Map<String, Object>>) value);
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String id) {
        return findBy(rows, "_id", id);
    }

    private static Map<String, Object> findBy(List<Map<String, Object>> rows, String field, Object value) {
        for (Map<String, Object> row : rows) {
            if (value != null && value.equals(row.get(field))) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }
}

// A stand-in for the WTA app's HTTP backend, written from the client's calls
// (network/WTAAPIClientInterface and the code that reads its answers); it is not the real server and moves no money.
// Run: java stubs/wta-server/WtaServer.java PORT [DATA_DIR]   (JDK 17, no libraries)
package wtaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class WtaServer {
    private static final DateTimeFormatter sStamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private record Country(String name, String code, String iso, String tel) { }
    private record Operator(String country, String id, String name, List<String> prefixes) { }
    private record Product(String operator, String face, String currency, BigDecimal priceEur, BigDecimal feeEur) { }
    private record Topup(String transactionId, String createdAt, String product, String recipient, int error, Map<String, Object> answer) { }

    private static final class Device {
        final String mImei, mWtaId, mId, mName, mEmail;
        String mOs, mModel = "", mVersion = "", mRegId = "";

        Device(String imei, String os, String wtaId, String id, String name, String email) {
            mImei = imei;
            mOs = os;
            mWtaId = wtaId;
            mId = id;
            mName = name;
            mEmail = email;
        }
    }

    /** Result of looking a number up: country and operator, or an error code with its reason. */
    private record Lookup(Country country, Operator op, String number, int error, String reason) { }

    private final HttpServer mServer;
    private final List<Country> mCountries = new ArrayList<>();
    private final List<Operator> mOperators = new ArrayList<>();
    private final List<Product> mProducts = new ArrayList<>();
    private final Map<String, BigDecimal> mRates = new LinkedHashMap<>();
    private final List<String> mPayments = new ArrayList<>();
    private final Set<String> mAdmins = new HashSet<>();
    private final Properties mSettings = new Properties();
    private final List<Device> mDevices = new ArrayList<>();
    private final Map<String, List<Topup>> mTopups = new HashMap<>();   // by imei
    private final Map<String, Topup> mByPayment = new HashMap<>();      // by paymentid
    private final Map<String, List<String>> mErrors = new HashMap<>();  // report_error_new, by imei
    private final List<String> mOutbox = new ArrayList<>();
    private int mNextDeviceId = 1;
    private long mNextTransaction = 700000001L;

    public WtaServer(int port, Path dataDir) throws IOException {
        for (String[] f : rows(dataDir.resolve("countries.tsv"), 4)) {
            mCountries.add(new Country(f[0], f[1], f[2], f[3]));
        }
        for (String[] f : rows(dataDir.resolve("operators.tsv"), 4)) {
            mOperators.add(new Operator(f[0], f[1], f[2], List.of(f[3].split("\\s*,\\s*"))));
        }
        for (String[] f : rows(dataDir.resolve("products.tsv"), 5)) {
            mProducts.add(new Product(f[0], f[1], f[2], new BigDecimal(f[3]), new BigDecimal(f[4])));
        }
        for (String[] f : rows(dataDir.resolve("devices.tsv"), 6)) {
            mDevices.add(new Device(f[0], f[1], f[2], f[3], f[4], f[5]));
            mNextDeviceId = Math.max(mNextDeviceId, Integer.parseInt(f[3]) + 1);
        }
        try (Reader r = Files.newBufferedReader(dataDir.resolve("settings.properties"), StandardCharsets.UTF_8)) {
            mSettings.load(r);
        }
        for (String pair : list(mSettings.getProperty("rates", "EUR:1"))) {
            String[] kv = pair.split(":", 2);
            mRates.put(kv[0].trim().toUpperCase(Locale.ROOT), new BigDecimal(kv[1].trim()));
        }
        mPayments.addAll(list(mSettings.getProperty("payments", "CreditCard,PayPal")));
        mAdmins.addAll(list(mSettings.getProperty("admins", "")));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public synchronized List<String> outbox() {
        return new ArrayList<>(mOutbox);
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/wta-server");
        WtaServer server = new WtaServer(Integer.parseInt(args[0]), dir);
        server.start();
        // The server's dispatcher thread is not a daemon, so the JVM keeps running until killed.
        System.out.println(server.baseUrl());
    }

    // ---- data files ----

    /** Data rows of a TSV file: '#' lines and blank lines are skipped, fields trimmed and padded. */
    private static List<String[]> rows(Path file, int width) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] raw = line.split("\t", -1);
            String[] f = new String[width];
            for (int i = 0; i < width; i++) {
                f[i] = i < raw.length ? raw[i].trim() : "";
            }
            out.add(f);
        }
        return out;
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.isBlank()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** A setting; the integer ones get a default because the client's parseInt crashes on "". */
    private String setting(String key, String def) {
        String v = mSettings.getProperty(key, def).trim();
        return v.isEmpty() ? def : v;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> form = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), form);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port() : host) + "/";
            if (name.equals("pay")) {
                send(ex, "text/html; charset=utf-8", PAY_PAGE);
                return;
            }
            Object answer;
            synchronized (this) {
                answer = dispatch(name, form, base);
            }
            send(ex, "application/json; charset=utf-8", json(answer));
        } catch (RuntimeException e) {
            // Still answer 200 with an envelope: the client crashes on a missing body.
            e.printStackTrace();
            send(ex, "application/json; charset=utf-8", json(envelope(99, "Server Error", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object dispatch(String name, Map<String, String> f, String base) {
        switch (name) {
            case "device_new": return deviceNew(f, base);
            case "countrylist": return obj("country_list", countryList());
            case "operatorlist": return operatorList(f.getOrDefault("countryid", ""));
            case "msisdn_new": return msisdnNew(f, base);
            case "topup_new": return topupNew(f);
            case "transactions_new": return transactions(f);
            case "check_admin_new": return checkAdmin(f);
            case "search_wta_id_new": return searchWtaId(f);
            case "send_email_new": return adminSend("email", f);
            case "send_notification_new": return adminSend("notification", f);
            case "send_topup_receipt_new": return adminSend("receipt", f);
            case "report_error_new":
                mErrors.computeIfAbsent(f.getOrDefault("imei", ""), k -> new ArrayList<>()).add(f.getOrDefault("error", ""));
                return envelope(0, "", "");
            case "fcm_reg_id_new": {
                Device d = deviceByImei(f.getOrDefault("imei", ""));
                if (d != null) {
                    d.mRegId = f.getOrDefault("reg_id", "");
                }
                return envelope(0, "", "");
            }
            default: return envelope(99, "Unknown Endpoint", "This server has no endpoint '" + name + "'.");
        }
    }

    // ---- JSON ----

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> envelope(int code, String title, String message) {
        return obj("wta_error", obj("wta_error", code, "title", title, "message", message), "info_dump", "");
    }

    private static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(first ? "" : ",");
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                sb.append(i == 0 ? "" : ",");
                writeJson(sb, l.get(i));
            }
            sb.append(']');
        } else if (v instanceof Integer || v instanceof Long) {
            sb.append(v);
        } else {
            // Everything else, null included, goes out as a string: the client reads null as "null".
            String s = v == null ? "" : v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }

    // ---- devices and countries ----

    private Device deviceByImei(String imei) {
        for (Device d : mDevices) {
            if (d.mImei.equals(imei)) {
                return d;
            }
        }
        return null;
    }

    private List<Object> countryList() {
        List<Object> out = new ArrayList<>();
        for (Country c : mCountries) {
            out.add(obj("name", c.name(), "transferto_code", c.code(), "iso", c.iso(), "telephone_code", c.tel()));
        }
        return out;
    }

    private Object deviceNew(Map<String, String> f, String base) {
        String imei = f.getOrDefault("imei", "").trim();
        Device d = imei.isEmpty() ? null : deviceByImei(imei);
        String code = "94";   // 94: known device, ids kept
        if (d == null) {
            code = "10";      // 10: new device registered
            int id = mNextDeviceId++;
            // With no imei the server makes one up; the client adopts whatever imei comes back.
            d = new Device(imei.isEmpty() ? "WTA-IMEI-" + id : imei, "", "WTA" + (1000 + id), String.valueOf(id), "", "");
            mDevices.add(d);
        }
        d.mOs = f.getOrDefault("os", "");
        d.mVersion = f.getOrDefault("wta_version", "");
        d.mModel = f.getOrDefault("model", "");
        List<Object> currencies = new ArrayList<>();
        for (String c : mRates.keySet()) {
            currencies.add(obj("c", c));
        }
        List<Object> payments = new ArrayList<>();
        for (String p : mPayments) {
            payments.add(obj("p", p));
        }
        return obj("wta_error", code, "imei", d.mImei, "url", base, "currencies", currencies, "wta_id", d.mWtaId,
                "id", d.mId, "info_dump", "", "payments", payments, "country_list", countryList());
    }

    private Object operatorList(String countryId) {
        List<Object> ops = new ArrayList<>();
        boolean known = false;
        for (Country c : mCountries) {
            known |= c.code().equals(countryId);
        }
        for (Operator o : mOperators) {
            if (o.country().equals(countryId)) {
                ops.add(obj("operator", o.name(), "operatorid", o.id()));
            }
        }
        return obj("error_code", known ? "0" : "1", "operator_list", ops);
    }

    /** Finds country (longest telephone code) and operator (longest number prefix) of a number. */
    private Lookup lookup(String raw) {
        String n = raw.replaceAll("[\\s()\\-]", "");
        if (n.startsWith("+")) {
            n = n.substring(1);
        } else if (n.startsWith("00")) {
            n = n.substring(2);
        } else if (n.startsWith("011")) {
            n = n.substring(3);
        }
        if (!n.matches("\\d{6,15}")) {
            return new Lookup(null, null, n, 1, "'" + raw + "' is not a valid international phone number.");
        }
        Country country = null;
        for (Country c : mCountries) {
            if (n.startsWith(c.tel()) && (country == null || c.tel().length() > country.tel().length())) {
                country = c;
            }
        }
        if (country == null) {
            return new Lookup(null, null, n, 1, "Numbers starting with +" + n.substring(0, 3) + " are not supported.");
        }
        String local = n.substring(country.tel().length());
        Operator op = null;
        int best = -1;
        for (Operator o : mOperators) {
            for (String p : o.prefixes()) {
                if (o.country().equals(country.code()) && local.startsWith(p) && p.length() > best) {
                    op = o;
                    best = p.length();
                }
            }
        }
        if (op == null) {
            return new Lookup(country, null, n, 2, "No supported operator in " + country.name() + " for +" + n + ".");
        }
        return new Lookup(country, op, n, 0, "");
    }

    private List<Product> products(String operatorId) {
        List<Product> out = new ArrayList<>();
        for (Product p : mProducts) {
            if (p.operator().equals(operatorId)) {
                out.add(p);
            }
        }
        return out;
    }

    private static String money(BigDecimal eur, BigDecimal rate) {
        return eur.multiply(rate).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- top-up flow ----

    private Object msisdnNew(Map<String, String> f, String base) {
        String currency = f.getOrDefault("preferred_currency", "").trim().toUpperCase(Locale.ROOT);
        currency = currency.isEmpty() ? "EUR" : currency;
        Lookup l = lookup(f.getOrDefault("destination_msisdn", ""));
        int error = l.error();
        String status = l.error() == 0 ? "+" + l.number() + ": " + l.op().name() + ", " + l.country().name() : l.reason();
        BigDecimal rate = mRates.get(currency);
        if (error == 0 && rate == null) {
            error = 3;
            status = "The currency '" + currency + "' is not offered. Choose one of " + String.join(", ", mRates.keySet()) + ".";
        }
        List<Object> list = new ArrayList<>();
        String destCurrency = "";
        if (error == 0) {
            for (Product p : products(l.op().id())) {
                destCurrency = p.currency();
                list.add(obj("product", p.face(), "retail_price", money(p.priceEur(), rate),
                        "service_fee", money(p.feeEur(), rate)));
            }
        }
        return obj("error_code", String.valueOf(error),
                "country", l.country() == null ? "" : l.country().name(),
                "countryid", l.country() == null ? "" : l.country().code(),
                "operator", l.op() == null ? "" : l.op().name(),
                "operatorid", l.op() == null ? "" : l.op().id(),
                "destination_currency", destCurrency,
                "product_list", list,
                "product_limit", setting("product_limit", ""),
                "extra_info", "", "update_countries", "0", "url", "",
                "wta_error", obj("wta_error", 0, "title", "", "message", ""),
                "info_dump", "",
                "clid", setting("clid", ""), "clid_mode", setting("clid_mode", "1"),
                "app_updated", "1", "reset_loc", "",
                "tt_status", status,
                "ppp_url", base + "pay",
                "payment_wall", "1",
                "payment_wall_tmr", setting("payment_wall_tmr", "30"),
                "topup_wait_tmr", setting("topup_wait_tmr", "60"));
    }

    private static Map<String, Object> topupAnswer(String error, String transactionId, String status) {
        return obj("wta_error", obj("wta_error", 0, "title", "", "message", ""),
                "error_code", error, "pin_code", "", "transactionid", transactionId,
                "update_countries", "0", "extra_info", "", "info_dump", "", "url", "", "tt_status", status);
    }

    private Object topupNew(Map<String, String> f) {
        String paymentId = f.getOrDefault("paymentid", "").trim();
        if (paymentId.isEmpty()) {
            return topupAnswer("6", "", "No payment id was sent, so nothing was topped up.");
        }
        Topup done = mByPayment.get(paymentId);
        if (done != null) {
            return done.answer();   // the same payment is reported twice at times: answer it once
        }
        // A paid attempt is recorded whatever its outcome, so a failed one has a transaction id too
        String recipient = f.getOrDefault("destination_msisdn", "");
        String face = f.getOrDefault("selected_product", "");
        String cur = f.getOrDefault("selected_product_currency", "");
        String label = (cur + " " + face).trim();
        int error = 0;
        String status;
        Lookup l = lookup(recipient);
        String opId = f.getOrDefault("operatorid", "");
        String code = f.getOrDefault("transferto_code", "");
        if (l.error() != 0) {
            error = l.error();
            status = l.reason();
        } else if (!opId.equals(l.op().id())) {
            error = 4;
            status = "Operator " + opId + " does not serve +" + l.number() + " (" + l.op().name() + " does).";
        } else if (!code.equals(l.country().code())) {
            error = 4;
            status = "Country " + code + " does not match +" + l.number() + " (" + l.country().name() + ").";
        } else {
            Product product = null;
            for (Product p : products(opId)) {
                if (p.face().equals(face) && (cur.isEmpty() || cur.equals(p.currency()))) {
                    product = p;
                }
            }
            if (product == null) {
                error = 5;
                status = l.op().name() + " has no product '" + label + "'.";
            } else {
                label = product.currency() + " " + product.face();
                boolean simulated = "simulation".equals(f.get("action"));
                status = label + " sent to +" + l.number() + (simulated ? " (simulated: test mode, nothing was delivered)" : "");
            }
        }
        String transactionId = String.valueOf(mNextTransaction++);
        Topup t = new Topup(transactionId, LocalDateTime.now().format(sStamp), label, recipient, error,
                topupAnswer(String.valueOf(error), transactionId, status));
        mByPayment.put(paymentId, t);
        mTopups.computeIfAbsent(f.getOrDefault("imei", ""), k -> new ArrayList<>()).add(t);
        return t.answer();
    }

    private Object transactions(Map<String, String> f) {
        List<Object> list = new ArrayList<>();
        for (Topup t : mTopups.getOrDefault(f.getOrDefault("imei", ""), List.of())) {
            list.add(obj("wta_error", "0", "tt_error", String.valueOf(t.error()), "pin_code", "", "created_at", t.createdAt(),
                    "transferto_id", t.transactionId(), "product", t.product(), "recipient", t.recipient()));
        }
        Map<String, Object> r = envelope(0, "", "");
        r.put("transaction_list", list);
        return r;
    }

    // ---- admin ----

    private boolean isAdmin(Map<String, String> f) {
        return mAdmins.contains(f.getOrDefault("token_type", "") + ":" + f.getOrDefault("token", ""));
    }

    private static Map<String, Object> loginRequired() {
        return envelope(41, "Login Required", "Please sign in with an admin account.");
    }

    private Object checkAdmin(Map<String, String> f) {
        Map<String, Object> r = envelope(0, "", "");
        r.put("wta_admin", isAdmin(f) ? "1" : "0");
        return r;
    }

    private Object searchWtaId(Map<String, String> f) {
        if (!isAdmin(f)) {
            return loginRequired();
        }
        String q = f.getOrDefault("search_wta_id", "").trim().toUpperCase(Locale.ROOT);
        List<Object> list = new ArrayList<>();
        for (Device d : mDevices) {
            if (d.mWtaId.toUpperCase(Locale.ROOT).contains(q)) {
                // The client splits "wta_id,id,name,email" on commas, so none may appear in a value.
                list.add(obj("wta_id", noComma(d.mWtaId), "id", noComma(d.mId),
                        "login_full_name", noComma(d.mName), "login_email", noComma(d.mEmail)));
            }
        }
        Map<String, Object> r = envelope(0, "", "");
        r.put("devices", list);
        return r;
    }

    private static String noComma(String s) {
        return s.replace(',', ' ');
    }

    /**
     * The three admin senders: queue a message for the device with that id, or for every device
     * when id is "". Email and receipts go only to devices with an email address; a notification
     * to all devices reaches only the chosen platform.
     */
    private Object adminSend(String kind, Map<String, String> f) {
        if (!isAdmin(f)) {
            return loginRequired();
        }
        String id = f.getOrDefault("id", "").trim();
        List<Device> to = new ArrayList<>();
        for (Device d : mDevices) {
            if (id.isEmpty() || d.mId.equals(id)) {
                to.add(d);
            }
        }
        if (to.isEmpty()) {
            return envelope(2, "Device Not Found", "No device has the id '" + id + "'.");
        }
        boolean mail = !kind.equals("notification");
        if (mail && !id.isEmpty() && to.get(0).mEmail.isEmpty()) {
            return envelope(3, "No Email Address", "Device " + to.get(0).mWtaId + " has no email address.");
        }
        String os = f.getOrDefault("target_devices", "");
        String text = switch (kind) {
            case "email" -> f.getOrDefault("title", "") + " | " + f.getOrDefault("message", "")
                    + (f.getOrDefault("holiday_wish", "").isEmpty() ? "" : " | wish: " + f.get("holiday_wish"));
            case "receipt" -> f.getOrDefault("currency", "") + " " + f.getOrDefault("amount", "")
                    + " top-up for " + f.getOrDefault("phone", "");
            default -> f.getOrDefault("title", "") + " | " + f.getOrDefault("message", "");
        };
        for (Device d : to) {
            if (mail ? !d.mEmail.isEmpty() : !id.isEmpty() || os.isEmpty() || os.equalsIgnoreCase(d.mOs)) {
                String who = mail ? d.mWtaId + " <" + d.mEmail + ">" : d.mWtaId + " (" + d.mOs + ")";
                mOutbox.add(kind + " to " + who + ": " + text);
                System.out.println("outbox: " + mOutbox.get(mOutbox.size() - 1));
            }
        }
        return envelope(0, "", "");
    }

    // ---- card-payment page ----

    // A billing stand-in: "Pay by card" always reports UNPAID ("ppp,0,<id>"), never paid.
    private static final String PAY_PAGE = """
            <!DOCTYPE html>
            <!-- Card-payment page of the WTA stand-in server (not the real payment page). It takes no money. -->
            <html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>WTA test payment</title>
            <style>body{font-family:sans-serif;margin:16px}td{padding:2px 8px}
            button{display:block;width:100%;margin:8px 0;padding:12px;font-size:16px}</style>
            </head><body>
            <h3>Test payment page (no money is taken)</h3>
            <table>
            <tr><td>Product</td><td id="product"></td></tr>
            <tr><td>Phone</td><td id="phone"></td></tr>
            <tr><td>Price</td><td id="price"></td></tr>
            <tr><td>Fee</td><td id="fee"></td></tr>
            <tr><td>Total</td><td id="total"></td></tr>
            </table>
            <p id="descr"></p>
            <button id="card" onclick="payByCard()">Pay by card</button>
            <button id="paypal" onclick="report('ppp_failed,pay_with_pp')">Pay with PayPal</button>
            <button id="cancel" onclick="report('ppp_failed,cancel')">Cancel</button>
            <p id="status"></p>
            <script>
            function setText(id, v) { document.getElementById(id).textContent = String(v); }
            // Called by the app after every page load; filling the same fields again is harmless.
            function showPPPWall(cur, amount, descr, fee, actualPrice, phone, product, token, tokenType, wtaVersion, os) {
              setText('product', product);
              setText('phone', phone);
              setText('price', cur + ' ' + actualPrice);
              setText('fee', cur + ' ' + fee);
              setText('total', cur + ' ' + amount);
              setText('descr', descr + ' (' + os + ' ' + wtaVersion + ')');
              if (window.AndroidInterface) { AndroidInterface.dismissProgress(); }
            }
            function report(status) {
              setText('status', status);
              if (window.AndroidInterface) { AndroidInterface.paymentStatus(status); }
            }
            function payByCard() {
              // No card is charged here, so the payment is reported as not paid (second field 0).
              report('ppp,0,CARD' + Date.now());
              setText('status', 'Card payments are not available on this test server: not paid.');
            }
            </script>
            </body></html>
            """;
}

// Local stand-in for the Nuvei/Paymentez API and the Keycloak OpenID token endpoint, for runs and
// tests; not the real service. It also receives merchant callbacks. Everything is kept in memory.
//
// Settings (properties file given by -Dnuvei.config=path, then system properties "nuvei.<key>");
// each default below applies only when no entry of that kind is set:
//   app.<appCode>=<appKey>          known Nuvei applications (default APP-LOCAL=app-key-local)
//   user.<username>=<password>      Keycloak users (default merchant=merchant-pass)
//   client.id=<id>[,<id>...]        Keycloak client ids (default core-client)
//   card.<uid>=token,bin,last4,brand,holder,month,year[;next card...]
//                                   seeded cards (default: two cards for uid test-user)
// Port: first argument, else -Dnuvei.port, else 18090.
// Debit rule: the card must belong to the user; an amount whose cents are .51 is declined.
package stubs.nuvei;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class NuveiStandIn {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final long TOKEN_MAX_SKEW_SECONDS = 300;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /** A merchant callback as received: the path it was posted to and its JSON body. */
    public record Callback(String path, JsonElement body, String receivedAt) { }

    private record Reply(int status, String contentType, String body) { }

    private record Order(String reference, String devReference, BigDecimal amount, String userId) { }

    private static final class Tx {
        String id, userId, devReference, status, message, authorizationCode, paymentDate;
        BigDecimal amount, refundAmount;
        int statusDetail;
        JsonObject card;
    }

    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Set<String> clientIds = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JsonObject>> cards = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, Tx> transactions = new ConcurrentHashMap<>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("nuvei.port", 18090);
        NuveiStandIn standIn = start(port);
        System.out.println("Nuvei/Keycloak stand-in listening on http://localhost:" + standIn.port());
    }

    /** Starts the stand-in on the given port (0 picks a free one) with the settings described above. */
    public static NuveiStandIn start(int port) throws IOException {
        NuveiStandIn standIn = new NuveiStandIn();
        standIn.loadSettings();
        standIn.server = HttpServer.create(new InetSocketAddress(port), 0);
        standIn.server.setExecutor(Executors.newCachedThreadPool());
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Adds a card to a user's list (status "valid"). */
    public void addCard(String uid, String token, String bin, String lastFour, String brand, String holderName,
                        int expiryMonth, int expiryYear) {
        JsonObject card = new JsonObject();
        card.addProperty("token", token);
        card.addProperty("status", "valid");
        card.addProperty("bin", bin);
        card.addProperty("last_four", lastFour);
        card.addProperty("brand", brand);
        card.addProperty("holder_name", holderName);
        card.addProperty("expiry_month", expiryMonth);
        card.addProperty("expiry_year", expiryYear);
        card.addProperty("type", cardType(brand));
        cards.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(card);
    }

    /** The merchant callbacks received so far, oldest first. */
    public List<Callback> callbacks() {
        return List.copyOf(callbacks);
    }

    private void loadSettings() throws IOException {
        Properties settings = new Properties();
        String file = System.getProperty("nuvei.config");
        if (file != null) {
            try (Reader reader = Files.newBufferedReader(Path.of(file))) {
                settings.load(reader);
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("nuvei.") && !name.equals("nuvei.config") && !name.equals("nuvei.port")) {
                settings.setProperty(name.substring("nuvei.".length()), System.getProperty(name));
            }
        }
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name).trim();
            if (name.startsWith("app.")) {
                apps.put(name.substring(4), value);
            } else if (name.startsWith("user.")) {
                users.put(name.substring(5), value);
            } else if (name.equals("client.id")) {
                for (String id : value.split(",")) clientIds.add(id.trim());
            } else if (name.startsWith("card.")) {
                for (String spec : value.split(";")) {
                    String[] f = spec.split(",");
                    if (f.length != 7) {
                        throw new IllegalArgumentException(
                                "setting " + name + ": expected token,bin,last4,brand,holder,month,year, got " + spec);
                    }
                    addCard(name.substring(5), f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(),
                            Integer.parseInt(f[5].trim()), Integer.parseInt(f[6].trim()));
                }
            }
        }
        if (apps.isEmpty()) apps.put("APP-LOCAL", "app-key-local");
        if (users.isEmpty()) users.put("merchant", "merchant-pass");
        if (clientIds.isEmpty()) clientIds.add("core-client");
        if (cards.isEmpty()) {
            addCard("test-user", "tok-visa-1111", "411111", "1111", "visa", "Test User", 12, 2030);
            addCard("test-user", "tok-mc-4444", "555555", "4444", "mastercard", "Test User", 6, 2029);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            reply = nuveiError(400, "Invalid request", "body is not the expected JSON: " + String.valueOf(e.getMessage()).split("\n")[0]);
        } catch (RuntimeException e) {
            reply = nuveiError(500, "Server error", String.valueOf(e));
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        ex.sendResponseHeaders(reply.status(), bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + " -> " + reply.status());
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);

        if (path.startsWith("/v2/")) {
            String authError = authTokenError(ex.getRequestHeaders().getFirst("Auth-Token"));
            if (authError != null) return nuveiError(401, "Unauthorized", authError);
            boolean get = method.equals("GET");
            switch (path) {
                case "/v2/card/list":
                    return get ? listCards(query(ex).get("uid")) : notAllowed();
                case "/v2/transaction/init_reference":
                    return get ? notAllowed() : initReference(readJson(ex));
                case "/v2/transaction/refund":
                    return get ? notAllowed() : refund(readJson(ex));
                case "/v2/card/delete":
                    return get ? notAllowed() : deleteCard(readJson(ex));
                case "/v2/transaction/debit":
                    return get ? notAllowed() : debit(readJson(ex));
                case "/v2/transaction/verify":
                    return get ? notAllowed() : verify(readJson(ex));
                default:
                    return nuveiError(404, "Not found", "no such resource " + path);
            }
        }
        // The realm segment is matched by pattern only and never checked, so any realm name
        // reaches the same users and clients; Keycloak answers a realm that does not exist with an
        // error instead.
        if (path.matches("/realms/[^/]+/protocol/openid-connect/token")) {
            return method.equals("POST") ? token(parseForm(readBody(ex))) : notAllowed();
        }
        if (path.equals("/checkout")) {
            return method.equals("GET") ? checkoutPage(query(ex).get("reference")) : notAllowed();
        }
        if (path.equals("/callbacks")) {
            if (!method.equals("GET")) return notAllowed();
            return json(200, GSON.toJsonTree(callbacks));
        }
        if (path.startsWith("/callbacks/")) {
            if (!method.equals("POST")) return notAllowed();
            callbacks.add(new Callback(path, JsonParser.parseString(readBody(ex)), Instant.now().toString()));
            return json(200, obj("received", true));
        }
        return nuveiError(404, "Not found", "no such resource " + path);
    }

    // ---- Nuvei ---------------------------------------------------------------------------------

    /** Returns why the Auth-Token is refused, or null when it is valid. */
    private String authTokenError(String header) {
        if (header == null || header.isBlank()) return "Auth-Token header is missing";
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "Auth-Token is not base64";
        }
        String[] parts = decoded.split(";");
        if (parts.length != 3) return "Auth-Token must be base64(app_code;timestamp;hash)";
        String appKey = apps.get(parts[0]);
        if (appKey == null) return "unknown application code " + parts[0];
        long timestamp;
        try {
            timestamp = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            return "Auth-Token timestamp is not a number";
        }
        if (Math.abs(Instant.now().getEpochSecond() - timestamp) > TOKEN_MAX_SKEW_SECONDS) {
            return "Auth-Token has expired";
        }
        if (!sha256Hex(appKey + parts[1]).equalsIgnoreCase(parts[2])) {
            return "Auth-Token hash does not match the app key";
        }
        return null;
    }

    private Reply initReference(JsonObject body) {
        BigDecimal amount = decimal(body, "order", "amount");
        String devReference = text(body, "order", "dev_reference");
        String userId = text(body, "user", "id");
        if (amount == null || amount.signum() <= 0) return badRequest("order.amount must be a positive number");
        if (devReference == null || devReference.isBlank()) return badRequest("order.dev_reference is required");
        if (userId == null || userId.isBlank()) return badRequest("user.id is required");
        String reference = randomId(20);
        orders.put(reference, new Order(reference, devReference, amount, userId));
        JsonObject reply = obj("reference", reference);
        reply.addProperty("checkout_url", "http://localhost:" + port() + "/checkout/?reference=" + reference);
        return json(200, reply);
    }

    private Reply listCards(String uid) {
        JsonArray list = new JsonArray();
        if (uid != null) cards.getOrDefault(uid, List.of()).forEach(list::add);
        JsonObject reply = new JsonObject();
        reply.add("cards", list);
        reply.addProperty("result_size", list.size());
        return json(200, reply);
    }

    private Reply deleteCard(JsonObject body) {
        String uid = text(body, "user", "id");
        String token = text(body, "card", "token");
        List<JsonObject> userCards = uid == null ? null : cards.get(uid);
        if (userCards == null || !userCards.removeIf(c -> c.get("token").getAsString().equals(token))) {
            return json(200, obj("message", "card not found"));
        }
        return json(200, obj("message", "card deleted"));
    }

    private Reply debit(JsonObject body) {
        String uid = text(body, "user", "id");
        String token = text(body, "card", "token");
        BigDecimal amount = decimal(body, "order", "amount");
        if (uid == null || token == null) return badRequest("user.id and card.token are required");
        if (amount == null || amount.signum() <= 0) return badRequest("order.amount must be a positive number");
        JsonObject card = cards.getOrDefault(uid, List.of()).stream()
                .filter(c -> c.get("token").getAsString().equals(token)).findFirst().orElse(null);
        if (card == null) {
            JsonObject tx = obj("status", "failure");
            tx.addProperty("amount", amount);
            tx.addProperty("dev_reference", text(body, "order", "dev_reference"));
            tx.addProperty("message", "Card not found for this user");
            JsonObject reply = new JsonObject();
            reply.add("transaction", tx);
            return json(200, reply);
        }
        boolean declined = amount.remainder(BigDecimal.ONE).compareTo(new BigDecimal("0.51")) == 0;
        Tx t = new Tx();
        t.id = "TX-" + sequence.incrementAndGet();
        t.userId = uid;
        t.devReference = text(body, "order", "dev_reference");
        t.amount = amount;
        t.status = declined ? "failure" : "success";
        t.statusDetail = declined ? 9 : 3;
        t.message = declined ? "Not Authorized" : "Response by mock";
        t.authorizationCode = declined ? null : String.format("%06d", random.nextInt(1_000_000));
        t.paymentDate = LocalDateTime.now().format(DATE);
        t.card = card.deepCopy();
        t.card.addProperty("number", card.get("last_four").getAsString());
        t.card.addProperty("transaction_reference", t.id);
        transactions.put(t.id, t);
        JsonObject reply = new JsonObject();
        reply.add("transaction", txJson(t));
        reply.add("card", t.card);
        return json(200, reply);
    }

    private Reply refund(JsonObject body) {
        Tx t = transactions.get(String.valueOf(text(body, "transaction", "id")));
        JsonObject failure = obj("status", "failure");
        failure.addProperty("detail", "Invalid Status");
        if (t == null) return json(200, failure);
        synchronized (t) {
            if (!t.status.equals("success")) return json(200, failure);
            BigDecimal amount = text(body, "transaction", "amount") == null
                    ? t.amount : decimal(body, "transaction", "amount");
            if (amount == null || amount.signum() <= 0 || amount.compareTo(t.amount) > 0) {
                failure.addProperty("detail", "Invalid Amount");
                return json(200, failure);
            }
            t.status = "refund";
            t.statusDetail = 7;
            t.refundAmount = amount;
        }
        JsonObject reply = obj("status", "success");
        reply.addProperty("detail", "Completed");
        reply.add("transaction", txJson(t));
        return json(200, reply);
    }

    private Reply verify(JsonObject body) {
        String id = text(body, "transaction", "id");
        Tx t = id == null ? null : transactions.get(id);
        if (t == null) return nuveiError(404, "Transaction not found", "no transaction " + id);
        JsonObject payment = obj("transaction_id", t.id);
        payment.addProperty("status", t.status);
        payment.addProperty("status_detail", t.statusDetail);
        payment.addProperty("amount", t.amount);
        payment.addProperty("refund_amount", t.refundAmount);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", switch (t.status) { case "success" -> 1; case "refund" -> 2; default -> 4; });
        reply.add("payment", payment);
        reply.add("transaction", txJson(t));
        return json(200, reply);
    }

    private JsonObject txJson(Tx t) {
        JsonObject tx = obj("status", t.status);
        tx.addProperty("id", t.id);
        tx.addProperty("status_detail", t.statusDetail);
        tx.addProperty("authorization_code", t.authorizationCode);
        tx.addProperty("amount", t.amount);
        tx.addProperty("refund_amount", t.refundAmount);
        tx.addProperty("dev_reference", t.devReference);
        tx.addProperty("payment_date", t.paymentDate);
        tx.addProperty("installments", 1);
        tx.addProperty("carrier_code", t.status.equals("failure") ? "05" : "00");
        tx.addProperty("message", t.message);
        return tx;
    }

    private Reply checkoutPage(String reference) {
        Order order = reference == null ? null : orders.get(reference);
        if (order == null) return nuveiError(404, "Not found", "unknown reference " + reference);
        // The page only shows the stored order: unlike Nuvei's hosted checkout it collects no card
        // and completes no payment, so an order made by init_reference never becomes a transaction
        // here and never causes a callback.
        String html = "<!DOCTYPE html><html><head><title>Checkout " + escape(reference) + "</title></head><body>"
                + "<h1>Nuvei stand-in checkout</h1><p>Reference: " + escape(reference) + "</p>"
                + "<p>dev_reference: " + escape(order.devReference()) + ", amount: " + order.amount().toPlainString()
                + ", user: " + escape(order.userId()) + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html);
    }

    // ---- Keycloak ------------------------------------------------------------------------------

    private Reply token(Map<String, String> form) {
        String grantType = form.get("grant_type");
        if (grantType == null) return keycloakError(400, "invalid_request", "Missing form parameter: grant_type");
        // Only the password grant is served; Keycloak's token endpoint also handles other grants
        // such as client_credentials, refresh_token and authorization_code, which this stub
        // rejects as unsupported_grant_type.
        if (!grantType.equals("password")) return keycloakError(400, "unsupported_grant_type", "Unsupported grant_type");
        // Only client_id is checked and any client_secret in the form is ignored, whereas Keycloak
        // requires the secret for a confidential client.
        if (!clientIds.contains(String.valueOf(form.get("client_id")))) {
            return keycloakError(401, "invalid_client", "Invalid client or Invalid client credentials");
        }
        String password = users.get(String.valueOf(form.get("username")));
        if (password == null || !password.equals(form.get("password"))) {
            return keycloakError(401, "invalid_grant", "Invalid user credentials");
        }
        // Both tokens are random 40-character strings, not the signed JWTs that Keycloak issues,
        // so they cannot be decoded or verified as JWTs; nothing in this stub accepts them back,
        // and the lifetimes are fixed rather than taken from realm settings.
        JsonObject reply = obj("access_token", randomId(40));
        reply.addProperty("expires_in", 300);
        reply.addProperty("refresh_expires_in", 1800);
        reply.addProperty("refresh_token", randomId(40));
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("scope", "openid");
        return json(200, reply);
    }

    private static Reply keycloakError(int status, String error, String description) {
        JsonObject o = obj("error", error);
        o.addProperty("error_description", description);
        return json(status, o);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static Reply nuveiError(int status, String type, String description) {
        JsonObject error = obj("type", type);
        error.addProperty("help", "");
        error.addProperty("description", description);
        JsonObject o = new JsonObject();
        o.add("error", error);
        return json(status, o);
    }

    private static Reply badRequest(String description) {
        return nuveiError(400, "Invalid request", description);
    }

    private static Reply notAllowed() {
        return nuveiError(405, "Method not allowed", "method not allowed on this path");
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json", GSON.toJson(body));
    }

    private static JsonObject obj(String name, Object value) {
        JsonObject o = new JsonObject();
        o.add(name, GSON.toJsonTree(value));
        return o;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        return JsonParser.parseString(readBody(ex)).getAsJsonObject();
    }

    /** The value at body.outer.inner as text (numbers included), or null. */
    private static String text(JsonObject body, String outer, String inner) {
        JsonElement o = body.get(outer);
        if (o == null || !o.isJsonObject()) return null;
        JsonElement v = o.getAsJsonObject().get(inner);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static BigDecimal decimal(JsonObject body, String outer, String inner) {
        try {
            String s = text(body, outer, inner);
            return s == null ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String sha256Hex(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** Nuvei's two-letter card type: vi, mc, ax, di, else the brand's first two letters. */
    private static String cardType(String brand) {
        String b = brand.toLowerCase();
        return b.startsWith("master") ? "mc" : b.startsWith("amex") ? "ax" : b.substring(0, Math.min(2, b.length()));
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

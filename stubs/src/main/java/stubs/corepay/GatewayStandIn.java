// Stands for the corepay payment gateway's REST API (what com.elvevo.core.admin.rest.RestConnector sends and
// ParserUtil reads), for runs and tests; it is not the real gateway. Everything is kept in memory.
//
// url() = http://localhost:<port>/corepay is the payconfig.xml gateway URL: calls arrive at /corepay/terminal/<path>,
// the secured login page is /corepay/authentication, the health check /healthCheck (and common/healthCheck).
// Settings: a properties file given by -Dgateway.config=path, then system properties "gateway.<key>". DEFAULTS
// shows every key; a default applies only when no key of its kind (the part before the first dot) is set.
// Port: first argument, else -Dgateway.port, else 18080.
// Every signed request is checked against its terminal's secret: a bad one gets {"code":"G0002",...}.
// Sale rule: an amount whose cents are .51 is declined (code D); any other is approved (code A).
package stubs.corepay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GatewayStandIn {

    /** tax.<uid>=name,percent; tip.<uid>=PERCENTAGE,percent|FIXED_AMOUNT,amount; application.<n>=matchType,card,aid,
     *  version; caCertificate.<n>=rid,exponent,modulus; emvTag.<n>=hex,value[,description]; balance.<cardAccount> is
     *  what a balance inquiry answers; the last ten are the TerminalConfiguration flags. */
    private static final String DEFAULTS = """
            terminal.1000001=s3cr3t
            currency=USD
            tax.1=Sales tax,8.25
            tip.1=PERCENTAGE,15
            application.1=1,VISA,A0000000031010,0096
            caCertificate.1=A000000003,03,0123456789ABCDEF0123456789ABCDEF
            emvTag.1=9F1A,0840,Terminal country code
            balance.FOOD_STAMP=150.00
            balance.CASH_BENEFIT=75.00
            merchant.name=Stand-in Store
            merchant.city=Springfield
            merchant.country=US
            merchant.phone=555-0100
            merchant.address1=1 Main Street
            allowMsrFallback=true
            allowKeyed=true
            allowTip=true
            allowTax=true
            allowUnreferenced=true
            avsEnabled=false
            avsCompulsory=false
            allowCardholderSignatureBypass=true
            enableCardHolderReceipt=true
            enableAutomaticSettle=false
            """;

    /**
     * What goes into the digest of each POST path's body and of the objects in it, in the order of the SDK DTOs'
     * calcHash() (own fields, then the superclass's). "name": the value as sent (text, integer, boolean, enum name),
     * skipped when empty; "name#n": a number x10^n, truncated; "name~": also skipped when blank; "name!": also
     * skipped when 0; "name:Type": the nested object (or each element of an array) by Type's list, "name:" when Type
     * is the capitalised name; "+Type": the superclass's list.
     */
    private static final Map<String, String> HASH_FIELDS = new HashMap<>();

    static {
        for (String entry : """
                settings/get: deviceType +StandardRequest; security/authenticationRequest: +StandardRequest
                common/closeBatch: +StandardRequest; StandardRequest: account: apiKey
                payment/sale: avs: deviceType orderId paymentMethod: taxes: tip: transactionType \
                cardEntryMode customFields: debitAccountType downGradeType merchantReference permittedTerminals \
                saleRequestType +Transaction
                payment/refund: refundMethod: +Transaction
                Transaction: account: amount: autoReady commerceType customer: device:
                payment/reversal: account: deviceType reason orderId tlvString uniqueRef
                payment/balanceInquiry: account: autoReady commerceType customer: cardReadMethod: currency device:
                payment/updateTransaction: account: uniqueRef issuerScriptResults:Emv customerDetails: \
                customerSignature: tipAdjustment:Tip
                settings/update: account: settingCreate:TaxOrTip settingDelete:TaxOrTipUid settingUpdate:TaxOrTip
                securecard/register: +SecureCard; securecard/update: +SecureCard; securecard/remove: +SecureCard
                SecureCard: cardEntryMode cardReference customFields: customer: device: merchantReference \
                permittedTerminals terminalId tokenMethod:
                ListQuery: closed count enddate open orderId page startdate
                Account: deviceId operator terminalId terminalType terminalCategory
                Amount: amount#2 currency cashBackAmount#2
                Customer: city country eMail ipAddress mobileNumber region signature
                CustomerDetails: eMail mobileNumber; CustomerSignature: signature; Device: serialNumber type
                Avs: address1 postCode; Tax: amount#2 currency name percentage#4; Taxes: tax:
                Tip: amount#2 currency percentage#4 tipType type; CustomFields: customField:; CustomField: name value
                PaymentMethod: emv: emvTlv: keyedCard: keyedAsTrack2:KeyedAsTrackData keyedEncrypted: \
                track2:TrackData track2Contactless:TrackDataContactless androidPay:AndroidWallet voucher:
                Emv: cardType emvTags:EmvTag ksn; EmvTag: decimal description hex value
                EmvTlv: cardType contactless firstDigitOfPan ksn tlv
                CardDetails: cardHolderName cardNumber cardType expiryDate cardAccount pinDetails:
                KeyedCard: cvv +CardDetails; KeyedAsTrackData: cardHolderName cardType encryptedData firstDigitOfPan ksn
                KeyedEncrypted: cardAccount cardHolderName cardType expiryDate ksn panEncrypted panMasked pinDetails:
                TrackData: cardAccount cardHolderName~ cardType contactless encryptedData fallback fallbackReason \
                firstDigitOfPan! ksn pinDetails:
                TrackDataContactless: additionalTags +TrackData; AndroidWallet: cardType cardholderName payload
                Voucher: cardAccount cardNumber cardType voucherApprovalCode voucherNumber
                PinDetails: dukptPinDetails:; DukptPinDetails: pin pinKsn
                RefundMethod: referenced:RefundReferenced unreferenced:RefundUnreferenced
                RefundReferenced: uniqueRef reason type
                RefundUnreferenced: cardDetails: cardRef keyedAsTrack2:KeyedAsTrackData keyedEncrypted: emvTlv: \
                track2:TrackData voucher: orderId reason type
                CardReadMethod: keyedCard: keyedEncrypted: track2:TrackData
                TaxOrTip: tax:TerminalTax tip:TerminalTip; TaxOrTipUid: tax tip
                TerminalTax: name percentage#4 uid; TerminalTip: amount: percentage#4 tipType uid
                TokenMethod: emv: emvTlv: keyedSecureCard:KeyedCard track2:TrackData
                """.split("\n|; ")) {
            HASH_FIELDS.put(entry.substring(0, entry.indexOf(": ")), entry.substring(entry.indexOf(": ") + 2));
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String BASE = "/corepay";
    private static final List<String> CARD_KINDS = List.of("keyedCard", "cardDetails", "keyedEncrypted",
            "keyedAsTrack2", "track2", "track2Contactless", "emv", "emvTlv", "androidPay", "voucher");

    private record Reply(int status, String contentType, String body) { }

    private static final Reply NOT_FOUND = new Reply(404, "application/json", "{\"message\":\"No such resource\"}");

    private static final class Tx {
        String uniqueRef, terminalId, orderId, type, status, state = "OPEN", code, description, approvalCode;
        String currency, cardAccount, original;
        BigDecimal amount, base, refunded = BigDecimal.ZERO;   // base: the amount without the tip
        LocalDateTime time = LocalDateTime.now().withNano(0);
        JsonObject card;                                        // cardHolderName, cardNumber (masked), cardType, expiryDate
        JsonObject updates = new JsonObject();                  // customerDetails, customerSignature
        int entry;                                              // receiptFields.transactionType, 1 keyed .. 6 tap chip
    }

    private final Map<String, String> secrets = new HashMap<>();
    private final List<String> currencies = new ArrayList<>();
    private final Map<String, JsonObject> taxes = new LinkedHashMap<>();
    private final Map<String, JsonObject> tips = new LinkedHashMap<>();
    private final Map<String, JsonArray> lists = new HashMap<>();         // application, caCertificate, emvTag
    private final Map<String, BigDecimal> balances = new LinkedHashMap<>();
    private final JsonObject merchant = new JsonObject();
    private final JsonObject flags = new JsonObject();
    private final Map<String, String> apiKeys = new HashMap<>();          // temporary key -> terminal id
    private final Map<String, String> authKeys = new HashMap<>();         // authentication request key -> terminal id
    private final Map<String, Tx> transactions = new LinkedHashMap<>();   // by uniqueRef
    private final Map<String, JsonObject> secureCards = new HashMap<>();  // by merchantReference
    private final SecureRandom random = new SecureRandom();
    private int nextUid = 100;
    private HttpServer server;
    private ExecutorService pool;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gateway.port", 18080);
        System.out.println("corepay gateway stand-in listening on " + start(port).url());
    }

    /** Starts the stand-in on the given port (0 picks a free one) with the settings described above. */
    public static GatewayStandIn start(int port) throws IOException {
        GatewayStandIn standIn = new GatewayStandIn();
        standIn.loadSettings();
        standIn.server = HttpServer.create(new InetSocketAddress(port), 0);
        standIn.pool = Executors.newCachedThreadPool();
        standIn.server.setExecutor(standIn.pool);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The gateway URL to put into payconfig.xml. */
    public String url() {
        return "http://localhost:" + port() + BASE;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void loadSettings() throws IOException {
        Properties given = new Properties(), defaults = new Properties();
        if (System.getProperty("gateway.config") != null) {
            try (var reader = Files.newBufferedReader(Path.of(System.getProperty("gateway.config")))) {
                given.load(reader);
            }
        }
        System.getProperties().stringPropertyNames().stream().filter(n -> n.startsWith("gateway."))
                .forEach(n -> given.setProperty(n.substring(8), System.getProperty(n)));
        defaults.load(new StringReader(DEFAULTS));
        Set<String> givenNames = given.stringPropertyNames();   // a snapshot: the defaults added below are not in it
        for (String name : defaults.stringPropertyNames()) {
            String kind = name.split("\\.")[0];
            if (givenNames.stream().noneMatch(n -> n.split("\\.")[0].equals(kind))) {
                given.setProperty(name, defaults.getProperty(name));
            }
        }
        for (String name : new TreeSet<>(given.stringPropertyNames())) {   // "currency" comes before "tip"
            String value = given.getProperty(name).trim(), key = name.substring(name.indexOf('.') + 1);
            String[] f = value.split("\\s*,\\s*");
            switch (name.split("\\.")[0]) {
                case "terminal" -> secrets.put(key, value);
                case "currency" -> currencies.addAll(List.of(f));
                case "tax" -> taxes.put(key, obj("uid", key, "name", f[0], "percentage", new BigDecimal(f[1])));
                case "tip" -> tips.put(key, obj("uid", key, "tipType", f[0], f[0].equals("FIXED_AMOUNT") ? "amount"
                        : "percentage", f[0].equals("FIXED_AMOUNT") ? obj("amount", new BigDecimal(f[1]), "currency",
                        currencies.get(0)) : new BigDecimal(f[1])));
                case "application" -> list("application").add(obj("applicationMatchType", Integer.parseInt(f[0]),
                        "card", f[1], "identifier", f[2], "version", f[3]));
                case "caCertificate" -> list("caCertificate").add(obj("rid", f[0], "exponent", f[1], "certificate", f[2]));
                case "emvTag" -> list("emvTag").add(obj("hex", f[0], "value", f[1], "description", f.length > 2 ? f[2] : null));
                case "balance" -> balances.put(key, new BigDecimal(value));
                case "merchant" -> merchant.addProperty(key, value);
                case "config", "port" -> { }
                default -> flags.addProperty(name, Boolean.parseBoolean(value));
            }
        }
    }

    private JsonArray list(String name) {
        return lists.computeIfAbsent(name, n -> new JsonArray());
    }

    // ---- dispatch --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (RuntimeException e) {              // not JSON, or not of the shape the SDK sends
            reply = fail("INVARGUMENT", "Malformed request: " + String.valueOf(e.getMessage()).split("\n")[0]);
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        ex.sendResponseHeaders(reply.status(), bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        JsonObject o = reply.contentType().endsWith("json") ? JsonParser.parseString(reply.body()).getAsJsonObject() : null;
        System.out.println(now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> "
                + reply.status() + (o != null && o.has("code") ? " code=" + text(o, "code") : "")
                + (o != null && o.has("message") ? " message=" + text(o, "message") : ""));
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), p = path.replaceFirst("^" + BASE + "/terminal/", "");
        Map<String, String> q = query(ex);
        if (path.equals("/healthCheck") || path.equals(BASE + "/healthCheck") || p.equals("common/healthCheck")) {
            return json(obj("status", "UP"));
        }
        if (path.equals(BASE + "/authentication")) return loginPage(q);
        if (p.equals(path)) return NOT_FOUND;
        if (ex.getRequestMethod().equals("GET")) {
            String[] part = p.split("/", 3);
            String tid = p.startsWith("securecard/") ? q.get("terminalId") : part[part.length - 1];
            if (tid == null || !secrets.containsKey(tid)) return fail("ERROR", "Invalid account");
            if (p.startsWith("security/temporaryKey/")) return issueKey(apiKeys, tid);
            if (p.startsWith("reporting/list/")) return list(tid, q);
            return p.startsWith("securecard/") ? getSecureCard(part[1], tid, q) : NOT_FOUND;
        }
        if (!p.contains("/") || !HASH_FIELDS.containsKey(p)) return NOT_FOUND;
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String tid = p.startsWith("securecard/") ? text(body, "terminalId") : text(child(body, "account"), "terminalId");
        if (tid == null || !secrets.containsKey(tid)) return fail("ERROR", "Invalid account");
        JsonObject hash = child(body, "hash");
        if (hash == null || !signed(text(hash, "messageDigestAlgorithm"), text(hash, "digest"), hashString(body, p),
                text(body, "dateTime"), secrets.get(tid))) {
            return fail("G0002", "Digest mismatch");
        }
        if ((p.equals("settings/get") || p.equals("security/authenticationRequest"))
                && !tid.equals(apiKeys.get(String.valueOf(text(body, "apiKey"))))) {
            return fail("G0003", "Invalid API key");
        }
        return switch (p) {
            case "settings/get" -> json(settings());
            case "security/authenticationRequest" -> issueKey(authKeys, tid);
            case "payment/sale" -> sale(body, tid);
            case "payment/refund" -> refund(body, tid);
            case "payment/reversal" -> reversal(body, tid);
            case "payment/balanceInquiry" -> balanceInquiry(body, tid);
            case "payment/updateTransaction" -> updateTransaction(body, tid);
            case "settings/update" -> updateSettings(body);
            case "common/closeBatch" -> closeBatch(tid);
            default -> secureCard(p.substring(11), body, tid);
        };
    }

    // ---- signing -----------------------------------------------------------------------------

    /** The colon-joined values that the SDK's calcHash() collects for an object of the given type. */
    private static String hashString(JsonElement element, String type) {
        List<String> parts = new ArrayList<>();
        collect(element.getAsJsonObject(), type, parts);
        return String.join(":", parts);
    }

    private static void collect(JsonObject o, String type, List<String> out) {
        for (String spec : HASH_FIELDS.get(type).split(" ")) {
            String name = spec.replaceAll("[#~!:].*", "");
            JsonElement v = o.get(name);
            if (spec.startsWith("+")) {
                collect(o, spec.substring(1), out);
            } else if (v == null || v.isJsonNull()) {
                continue;
            } else if (spec.contains(":")) {
                String nested = spec.endsWith(":") ? Character.toUpperCase(name.charAt(0)) + name.substring(1)
                        : spec.substring(spec.indexOf(':') + 1);
                for (JsonElement item : v.isJsonArray() ? v.getAsJsonArray() : List.of(v)) {
                    out.add(hashString(item, nested));
                }
            } else {
                String value = !spec.contains("#") ? v.getAsString() : new BigDecimal(v.getAsString())
                        .movePointRight(Integer.parseInt(spec.substring(spec.indexOf('#') + 1))).toBigInteger().toString();
                if (!(spec.endsWith("~") && value.isBlank() || spec.endsWith("!") && value.equals("0"))) out.add(value);
            }
        }
        out.removeIf(String::isEmpty);
    }

    /** Whether digest = hex(ALG(":" + hashString + ":" + dateTime + ":" + secret)), ALG SHA_256/SHA_384/SHA_512. */
    private static boolean signed(String algorithm, String digest, String hashString, String dateTime, String secret) {
        try {
            String alg = algorithm == null ? "SHA-256" : algorithm.replace('_', '-');
            return digest != null && dateTime != null
                    && digest.equalsIgnoreCase(hex(alg, ":" + hashString + ":" + dateTime + ":" + secret));
        } catch (IllegalStateException e) {
            return false;
        }
    }

    // ---- settings and login ----------------------------------------------------------------------

    /** A temporary key (security/temporaryKey) or an authentication request key, as {key, validUntil}. */
    private Reply issueKey(Map<String, String> keys, String tid) {
        String key = randomText(32, "0123456789abcdef");
        keys.put(key, tid);
        return json(obj("key", key, "validUntil", LocalDateTime.now().plusMinutes(10).format(STAMP)));
    }

    private JsonObject settings() {
        JsonObject s = obj("terminalTaxes", obj("terminalTax", taxes.values()), "terminalTips", obj("terminalTip",
                tips.values()), "currencies", obj("currency", currencies), "merchantDetails", merchant, "dateTime", now());
        for (String name : List.of("application", "caCertificate", "emvTag")) s.add(name + "s", obj(name, list(name)));
        flags.entrySet().forEach(e -> s.add(e.getKey(), e.getValue()));
        return s;
    }

    /** The page that requestSecuredUrl's URL opens: checks the key it carries and its SHA-512 digest. */
    private Reply loginPage(Map<String, String> q) {
        String tid = q.get("terminalId"), key = q.get("authenticationRequestKey"), back = q.get("redirectionURL");
        boolean ok = tid != null && secrets.containsKey(tid) && tid.equals(authKeys.remove(String.valueOf(key)))
                && signed(q.get("messageDigestAlgorithm"), q.get("digest"), tid + ":" + key + ":" + back,
                q.get("dateTime"), secrets.get(tid));
        return new Reply(ok ? 200 : 401, "text/html; charset=utf-8", ok ? "<html><body><h1>Terminal " + tid
                + " signed in</h1><a href=\"" + String.valueOf(back).replace("\"", "%22") + "\">Continue</a></body></html>"
                : "<html><body><h1>Login refused</h1></body></html>");
    }

    /** settings/update: creates, updates and deletes taxes and tips, all or nothing; answers what it did. */
    private Reply updateSettings(JsonObject body) {
        Map<String, Map<String, JsonObject>> work = Map.of("tax", new LinkedHashMap<>(taxes), "tip",
                new LinkedHashMap<>(tips));
        JsonObject reply = new JsonObject();
        for (String list : List.of("settingCreate", "settingUpdate", "settingDelete")) {
            JsonObject done = obj("tax", new JsonArray(), "tip", new JsonArray());
            for (JsonElement e : array(body, list)) {
                for (Map.Entry<String, JsonElement> s : e.getAsJsonObject().entrySet()) {
                    Map<String, JsonObject> settings = work.get(s.getKey());
                    JsonObject setting = s.getValue().isJsonObject() ? s.getValue().getAsJsonObject().deepCopy() : null;
                    String uid = setting == null ? s.getValue().getAsString() : text(setting, "uid");
                    if (settings == null || (setting == null) != list.equals("settingDelete")
                            || !list.equals("settingCreate") && !settings.containsKey(String.valueOf(uid))) {
                        return fail("INVARGUMENT", "Unknown " + s.getKey() + " uid " + uid);
                    }
                    if (list.equals("settingCreate")) setting.addProperty("uid", uid = String.valueOf(nextUid++));
                    if (setting == null) settings.remove(uid);
                    else settings.put(uid, setting);
                    done.getAsJsonArray(s.getKey()).add(setting == null ? s.getValue() : setting);
                }
            }
            reply.add(list, done);
        }
        taxes.clear();
        taxes.putAll(work.get("tax"));
        tips.clear();
        tips.putAll(work.get("tip"));
        return json(reply);
    }

    // ---- payments ------------------------------------------------------------------------------

    private Reply sale(JsonObject body, String tid) {
        String orderId = text(body, "orderId");
        if (orderId == null) return fail("INVARGUMENT", "orderId is required");
        if (findOrder(tid, orderId) != null) return fail(null, "order already processed");
        Reply bad = checkAmount(child(body, "amount"));
        if (bad != null) return bad;
        JsonObject pm = child(body, "paymentMethod"), source = cardSource(pm);
        if (source.size() == 0) return fail("INVARGUMENT", "paymentMethod is required");
        Tx t = newTx(tid, "SALE", child(body, "amount"), source);
        t.orderId = orderId;
        t.entry = switch (String.valueOf(text(body, "cardEntryMode"))) {
            case "SWIPED" -> "true".equals(text(source, "fallback")) ? 4 : 2;
            case "ICC" -> 3;
            case "CONTACTLESS_MSR" -> 5;
            case "CONTACTLESS_ICC" -> 6;
            default -> pm.has("androidPay") ? 6 : 1;
        };
        BigDecimal tip = decimal(child(body, "tip"), "amount");
        t.base = tip == null ? t.amount : t.amount.subtract(tip);
        boolean declined = t.amount.movePointRight(2).remainder(BigDecimal.valueOf(100)).intValue() == 51;
        JsonObject reply = finish(t, !declined);
        if (child(body, "taxes") != null) reply.add("taxes", child(body, "taxes").get("tax"));
        if (child(body, "tip") != null) reply.add("tip", child(body, "tip"));
        reply.add("additionalFields", obj("additionalField", List.of(obj("value", orderId))));
        Map<String, String> tags = tags(source);
        if (!tags.isEmpty()) {                  // EMV: echo the tags, add the issuer's authorisation response code
            JsonArray echo = array(source, "emvTags").deepCopy();
            echo.add(obj("hex", "8A", "value", declined ? "3035" : "3030", "description", "Authorisation Response Code"));
            reply.add("emvTags", echo);
            child(reply, "receiptFields").add("emvTags", obj("9F06", tags.getOrDefault("9F06", tags.get("4F")),
                    "9F26", tags.get("9F26")));
        }
        return json(reply);
    }

    private Reply refund(JsonObject body, String tid) {
        Reply bad = checkAmount(child(body, "amount"));
        if (bad != null) return bad;
        JsonObject referenced = child(child(body, "refundMethod"), "referenced");
        JsonObject unreferenced = child(child(body, "refundMethod"), "unreferenced");
        if (referenced != null) {
            Tx sale = transactions.get(String.valueOf(text(referenced, "uniqueRef")));
            if (sale == null || !sale.terminalId.equals(tid) || !sale.type.equals("SALE")
                    || !sale.status.equals("COMPLETE")) {
                return fail(null, "Can't refund transaction");
            }
            Tx t = newTx(tid, "REFUND", child(body, "amount"), null);
            if (!sale.currency.equals(t.currency) || t.amount.compareTo(sale.amount.subtract(sale.refunded)) > 0) {
                return fail(null, "Invalid refund amount");
            }
            sale.refunded = sale.refunded.add(t.amount);
            t.original = sale.uniqueRef;
            t.card = sale.card;
            t.entry = sale.entry;
            t.cardAccount = sale.cardAccount;
            return json(finish(t, true));
        }
        if (unreferenced == null) return fail("INVARGUMENT", "refundMethod is required");
        if (!flags.get("allowUnreferenced").getAsBoolean()) return fail(null, "Unreferenced refund should be enabled");
        String orderId = text(unreferenced, "orderId");
        if (orderId != null && findOrder(tid, orderId) != null) return fail(null, "order already processed");
        Tx t = newTx(tid, "REFUND", child(body, "amount"), cardSource(unreferenced));
        t.orderId = orderId;
        t.entry = unreferenced.has("cardDetails") ? 1 : unreferenced.has("emvTlv") ? 3 : 2;
        return json(finish(t, true));
    }

    private Reply reversal(JsonObject body, String tid) {
        String ref = text(body, "uniqueRef");
        Tx t = ref != null ? transactions.get(ref) : findOrder(tid, String.valueOf(text(body, "orderId")));
        if (t == null || !t.terminalId.equals(tid) || t.type.equals("BALANCE_INQUIRY")) {
            return fail(null, "Transaction not found");
        }
        if (!t.status.equals("COMPLETE") || t.state.equals("CLOSED") || t.refunded.signum() > 0) {
            return fail(null, "Transaction can't be reversed (" + t.status.toLowerCase() + ", " + t.state.toLowerCase()
                    + (t.refunded.signum() > 0 ? ", refunded" : "") + ")");
        }
        t.status = "REVERSAL";
        Tx sale = t.original == null ? null : transactions.get(t.original);
        if (sale != null) sale.refunded = sale.refunded.subtract(t.amount);
        JsonObject reply = txJson(t);
        reply.addProperty("description", "REVERSED");
        return json(reply);
    }

    private Reply balanceInquiry(JsonObject body, String tid) {
        String currency = String.valueOf(text(body, "currency"));
        if (!currencies.contains(currency)) return fail("EIA02", "Currency not supported by terminal");
        Tx t = newTx(tid, "BALANCE_INQUIRY", obj("amount", BigDecimal.ZERO, "currency", currency),
                cardSource(child(body, "cardReadMethod")));
        JsonArray found = new JsonArray();
        balances.forEach((account, amount) -> {
            if (t.cardAccount == null || t.cardAccount.equals(account)) {
                found.add(obj("balanceAmount", amount, "cardAccount", account, "currency", currency));
            }
        });
        JsonObject reply = finish(t, true);
        reply.add("availableBalanceList", obj("availableBalance", found));
        return json(reply);
    }

    /** payment/updateTransaction: tip adjustment (the tip replaces the previous one), customer details, signature. */
    private Reply updateTransaction(JsonObject body, String tid) {
        Tx t = transactions.get(String.valueOf(text(body, "uniqueRef")));
        if (t == null || !t.terminalId.equals(tid)) return fail(null, "Transaction not found");
        JsonObject tip = child(body, "tipAdjustment");
        if (tip != null) {
            if (!t.type.equals("SALE") || !t.status.equals("COMPLETE") || t.state.equals("CLOSED")) {
                return fail(null, "Can't adjust transaction");
            }
            BigDecimal amount = decimal(tip, "amount"), percentage = decimal(tip, "percentage");
            if (amount == null && percentage != null) {
                amount = t.base.multiply(percentage).movePointLeft(2).setScale(t.base.scale(), RoundingMode.HALF_UP);
            }
            if (amount == null || amount.signum() < 0 || t.base.add(amount).compareTo(t.refunded) < 0) {
                return fail("EIA01", "Invalid amount");
            }
            t.amount = t.base.add(amount);
            tip.addProperty("amount", amount);
        }
        for (String part : List.of("customerDetails", "customerSignature")) {
            if (child(body, part) != null) t.updates.add(part, child(body, part));
        }
        JsonObject reply = txJson(t);
        reply.addProperty("code", "A");
        reply.addProperty("description", "Transaction updated");
        if (tip != null) reply.add("tip", tip);
        return json(reply);
    }

    private Reply closeBatch(String tid) {
        transactions.values().stream().filter(t -> t.terminalId.equals(tid)).forEach(t -> t.state = "CLOSED");
        ZonedDateTime time = ZonedDateTime.now();
        return json(obj("batchTime", time.format(STAMP), "timeZone", time.getZone().getId(),
                "timeZoneOffset", time.format(DateTimeFormatter.ofPattern("xxx"))));
    }

    private Tx newTx(String tid, String type, JsonObject amount, JsonObject source) {
        Tx t = new Tx();
        t.uniqueRef = randomText(10, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        t.terminalId = tid;
        t.type = type;
        t.amount = t.base = decimal(amount, "amount");
        t.currency = text(amount, "currency");
        if (source != null) {
            t.card = card(source, tags(source));
            t.cardAccount = text(source, "cardAccount");
        }
        return t;
    }

    /** Approves or declines, keeps the transaction and returns its answer. */
    private JsonObject finish(Tx t, boolean approved) {
        t.code = approved ? "A" : "D";
        t.status = approved ? "COMPLETE" : "DECLINED";
        t.description = approved ? "APPROVAL" : "DECLINED";
        t.approvalCode = approved ? randomText(6, "0123456789") : null;
        transactions.put(t.uniqueRef, t);
        return txJson(t);
    }

    /** The TransactionResponse fields of every payment answer; emvTags must be there (ParserUtil loops over it). */
    private static JsonObject txJson(Tx t) {
        boolean approved = t.code.equals("A");
        return obj("code", t.code, "description", t.description, "dateTime", now(), "uniqueRef", t.uniqueRef,
                "approvalCode", t.approvalCode, "currency", t.currency, "authorizedAmount",
                approved ? t.amount : BigDecimal.ZERO, "bankResponseCode", approved ? "00" : "05", "emvTags",
                new JsonArray(), "receiptFields", obj("cardType", text(t.card, "cardType"), "cardHolderName",
                        text(t.card, "cardHolderName"), "maskedPan", text(t.card, "cardNumber"), "expiryDate",
                        text(t.card, "expiryDate"), "transactionType", t.entry));
    }

    private Reply checkAmount(JsonObject amount) {
        BigDecimal value = decimal(amount, "amount");
        if (value == null || value.signum() <= 0) return fail("EIA01", "Invalid amount");
        if (!currencies.contains(String.valueOf(text(amount, "currency")))) {
            return fail("EIA02", "Currency not supported by terminal");
        }
        return null;
    }

    private Tx findOrder(String tid, String orderId) {
        return transactions.values().stream().filter(t -> t.terminalId.equals(tid) && orderId.equals(t.orderId))
                .findFirst().orElse(null);
    }

    // ---- cards ---------------------------------------------------------------------------------

    /** The card object that a payment, refund or card read method carries (empty if none). */
    private static JsonObject cardSource(JsonObject method) {
        return CARD_KINDS.stream().map(kind -> child(method, kind)).filter(c -> c != null).findFirst()
                .orElse(new JsonObject());
    }

    /** EMV tags sent as a list of {hex, value} or as one BER-TLV string (emvTlv), by hex. */
    private static Map<String, String> tags(JsonObject source) {
        Map<String, String> tags = new HashMap<>();
        array(source, "emvTags").forEach(e -> tags.put(String.valueOf(text(e.getAsJsonObject(), "hex")).toUpperCase(),
                text(e.getAsJsonObject(), "value")));
        String tlv = text(source, "tlv");
        for (int i = 0; tlv != null && i + 4 <= tlv.length(); ) {
            int start = i;
            if ((Integer.parseInt(tlv.substring(i, i += 2), 16) & 0x1F) == 0x1F) {   // tag of several bytes
                while ((Integer.parseInt(tlv.substring(i, i += 2), 16) & 0x80) != 0) { }
            }
            String tag = tlv.substring(start, i).toUpperCase();
            int length = Integer.parseInt(tlv.substring(i, i += 2), 16);
            if (length > 0x80) {                                                    // 81 nn, 82 nnnn
                length = Integer.parseInt(tlv.substring(i, i += 2 * (length - 0x80)), 16);
            }
            tags.put(tag, tlv.substring(i, Math.min(i += 2 * length, tlv.length())));
        }
        return tags;
    }

    /** Receipt data of a card: holder, masked PAN, type, expiry (MMYY); from its fields or its EMV tags. */
    private static JsonObject card(JsonObject source, Map<String, String> tags) {
        String track2 = tags.containsKey("C2") ? tags.get("C2") : text(source, "encryptedData");  // clear from the stand-ins
        if (track2 != null && track2.startsWith("3B")) {                      // ";PAN=...?" as ASCII in hex (IDTech MSR)
            track2 = new String(HexFormat.of().parseHex(track2), StandardCharsets.ISO_8859_1).substring(1);
        }
        String pan = text(source, "cardNumber") != null ? text(source, "cardNumber") : tags.get("5A") != null
                ? tags.get("5A") : track2 == null ? null : track2.split("[D=]")[0];
        String masked = pan != null && pan.length() > 10
                ? pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4)
                : text(source, "panMasked") != null ? text(source, "panMasked") : text(source, "firstDigitOfPan");
        String holder = text(source, "cardHolderName") != null ? text(source, "cardHolderName")
                : text(source, "cardholderName") != null ? text(source, "cardholderName") : tags.get("5F20") == null
                ? null : new String(HexFormat.of().parseHex(tags.get("5F20")), StandardCharsets.ISO_8859_1);
        String expiry = text(source, "expiryDate") != null ? text(source, "expiryDate") : tags.get("5F24") == null
                ? null : tags.get("5F24").substring(2, 4) + tags.get("5F24").substring(0, 2);
        return obj("cardHolderName", holder, "cardNumber", masked, "cardType", text(source, "cardType"),
                "expiryDate", expiry);
    }

    // ---- secure cards --------------------------------------------------------------------------

    /** securecard/register|update|remove, kept by merchantReference for the terminal that registered it. */
    private Reply secureCard(String operation, JsonObject body, String tid) {
        String reference = text(body, "merchantReference");
        JsonObject card = reference == null ? null : secureCards.get(reference);
        if (operation.equals("register")) {
            if (reference == null || reference.isBlank()) return fail(null, "Invalid Merchant Reference");
            if (card != null) return fail(null, "Merchant reference already registered");
            if (child(body, "tokenMethod") == null) return fail("INVARGUMENT", "tokenMethod is required");
            card = obj("merchantReference", reference, "terminalId", tid, "cardReference", randomText(16, "0123456789"));
        } else if (card == null || !tid.equals(text(card, "terminalId")) || text(body, "cardReference") != null
                && !text(body, "cardReference").equals(text(card, "cardReference"))) {
            return fail(null, "Invalid Merchant Reference");
        }
        if (operation.equals("remove")) {
            secureCards.remove(reference);
            return json(obj("cardReference", text(card, "cardReference"), "description", "Secure card removed"));
        }
        for (String f : List.of("cardEntryMode", "customer", "customFields", "device", "permittedTerminals",
                "tokenMethod")) {
            if (body.has(f)) card.add(f, body.get(f).deepCopy());
        }
        JsonObject keyed = child(child(card, "tokenMethod"), "keyedSecureCard");
        if (keyed != null) {                              // keep no CVV and only the masked number
            keyed.remove("cvv");
            keyed.add("cardNumber", card(keyed, Map.of()).get("cardNumber"));
        }
        secureCards.put(reference, card);
        return json(obj("cardReference", text(card, "cardReference"), "description",
                "Secure card " + operation + (operation.endsWith("e") ? "d" : "ed"), "secureCard", card));
    }

    /** GET securecard/{merchantReference}?terminalId&digest&messageDigestAlgorithm&dateTime. */
    private Reply getSecureCard(String reference, String tid, Map<String, String> q) {
        if (!signed(q.get("messageDigestAlgorithm"), q.get("digest"), hashString(obj("merchantReference", reference,
                "terminalId", tid), "SecureCard"), q.get("dateTime"), secrets.get(tid))) {
            return fail("G0002", "Digest mismatch");
        }
        JsonObject card = secureCards.get(reference);
        if (card == null || !tid.equals(text(card, "terminalId"))) return fail(null, "Invalid Merchant Reference");
        return json(obj("cardReference", text(card, "cardReference"), "description", "Secure card", "secureCard", card));
    }

    // ---- reporting -----------------------------------------------------------------------------

    /** GET reporting/list/{tid}, signed by its query as TransactionListRequest signs it (no token login here). */
    private Reply list(String tid, Map<String, String> q) {
        if (!signed(q.get("messageDigestAlgorithm"), q.get("digest"), hashString(GSON.toJsonTree(q), "ListQuery"),
                q.get("dateTime"), secrets.get(tid))) {
            return fail("G0002", "Digest mismatch");
        }
        String from = q.getOrDefault("startdate", ""), to = q.getOrDefault("enddate", ""), orderId = q.get("orderId");
        int count = q.getOrDefault("count", "").isEmpty() ? 10 : Integer.parseInt(q.get("count"));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        List<Tx> rows = new ArrayList<>();
        for (Tx t : transactions.values()) {
            String day = t.time.toLocalDate().toString();
            if (t.terminalId.equals(tid) && !t.type.equals("BALANCE_INQUIRY")
                    && "true".equals(q.get(t.state.equals("OPEN") ? "open" : "closed"))
                    && (orderId == null || orderId.isEmpty() || orderId.equals(t.orderId))
                    && (from.isEmpty() || day.compareTo(from.substring(0, Math.min(10, from.length()))) >= 0)
                    && (to.isEmpty() || day.compareTo(to.substring(0, Math.min(10, to.length()))) <= 0)) {
                rows.add(0, t);                                       // newest first
            }
        }
        JsonArray summaries = new JsonArray();
        for (Tx t : rows.subList(Math.min(rows.size(), (page - 1) * count), Math.min(rows.size(), page * count))) {
            summaries.add(obj("uniqueRef", t.uniqueRef, "amount", obj("amount", t.amount, "currency", t.currency),
                    "keyedCard", t.card, "orderId", t.orderId, "transactionDate", t.time.format(STAMP),
                    "transactionState", t.state, "transactionStatus", t.status, "transactionType", t.type,
                    "code", t.code, "approvalCode", t.approvalCode, "description", t.description));
        }
        return json(obj("totalCount", rows.size(), "transactionSummary", summaries));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A JSON object from name/value pairs; null values are left out. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    private static Reply json(JsonObject body) {
        return new Reply(200, "application/json", GSON.toJson(body));
    }

    /** The gateway's error body: the SDK maps its code (Gxxxx, EIAxx, INVARGUMENT, ...), or else its message. */
    private static Reply fail(String code, String message) {
        return new Reply(code != null && code.startsWith("G") ? 401 : 400, "application/json",
                GSON.toJson(obj("code", code, "message", message)));
    }

    private static JsonObject child(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static BigDecimal decimal(JsonObject o, String name) {
        String s = text(o, name);
        return s == null ? null : new BigDecimal(s.trim());
    }

    /** Query parameters, only percent-decoded: the SDK neither URL-encodes them nor signs them encoded. */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> values = new LinkedHashMap<>();
        String q = ex.getRequestURI().getQuery();
        for (String pair : q == null || q.isEmpty() ? new String[0] : q.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return values;
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    private static String hex(String algorithm, String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomText(int length, String chars) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}

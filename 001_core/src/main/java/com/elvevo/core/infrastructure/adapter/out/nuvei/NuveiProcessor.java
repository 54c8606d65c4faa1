/*
 * Creates hosted-checkout orders and refunds with the payment gateway on behalf of a client, using
 * that client's integration config for the active profile. process looks up the config and gets an
 * auth token. It then builds the request body with buildPayload, posts it to init_reference,
 * extracts the reference, builds and shortens a checkout URL, and stores a PENDING transaction
 * before returning the response. refund posts an id and optional amount and maps the reply's
 * status and detail to a response without storing anything. Success, failure and callback URLs are
 * resolved the same way in buildPayload, buildCheckoutUrl and saveTransaction: a non-blank request
 * value wins over the stored config value.
 */
package com.elvevo.core.infrastructure.adapter.out.nuvei;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevo.core.application.port.out.PaymentProcessor;
import com.elvevo.core.application.service.ShortLinkService;
import com.elvevo.core.domain.model.OrderInfo;
import com.elvevo.core.domain.model.Payload;
import com.elvevo.core.domain.model.PaymentRequest;
import com.elvevo.core.domain.model.PaymentResponse;
import com.elvevo.core.domain.model.UserInfo;
import com.elvevo.core.infrastructure.adapter.out.nuvei.auth.NuveiAuthService;
import com.elvevo.core.infrastructure.adapter.out.persistence.TransactionPersistenceAdapter;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.ClientIntegrationEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.entity.TransactionEntity;
import com.elvevo.core.infrastructure.adapter.out.persistence.repository.ClientIntegrationRepository;

import ec.tws2.crypto.run.CryptoMain;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Procesador Nuvei (Paymentez).
 *
 * Configuración:
 *   - application.yml: theme (logo y colores) y defaults de configuration.
 *   - BD (config de integración): app_code, app_key, api_url, checkout_url, logo_url,
 *     callback_url, success_url y failure_url POR CLIENTE específico.
 *
 * Si el request.payload.configuration trae callback_url / success_url / failure_url,
 * estos tienen prioridad sobre lo que esté en BD.
 */
@Slf4j
@Component("nuveiProcessor")
@RequiredArgsConstructor
public class NuveiProcessor implements PaymentProcessor {

    /**
     * Config rows are looked up by client code, the literal integration name "NUVEI" and the
     * active profile; an empty result makes both process and refund fail with an error signal.
     */
    private final ClientIntegrationRepository integrationRepository;
    private final TransactionPersistenceAdapter transactionAdapter;
    /**
     * A new token is requested on every process and refund call, from the app code and key of the
     * config row that was found.
     */
    private final NuveiAuthService authService;
    /**
     * One shared client serves both the init_reference and refund endpoints; each call builds its
     * full URI from the config's API URL.
     */
    private final WebClient webClient;

    // URL corta del checkout
    private final ShortLinkService shortLinkService;

    // Para leer el theme de integrations.nuvei.theme.* en application.yml
    private final Environment env;

    // Para cifrar descripción y datos del usuario antes de persistir
    private final CryptoMain cryptoService;

    // ── Configuración desde application.yml ──────────────────────────────────
    @Value("${spring.profiles.active:dev}")
    private String activeProfile;

    /**
     * Copied as a string into conf.style_version of every checkout request.
     */
    @Value("${integrations.nuvei.theme.style-version:2}")
    private String themeStyleVersion;

    /** Defaults generales del bloque configuration enviado a Paymentez. */
    @Value("${integrations.nuvei.configuration.partial-payment:false}")
    private boolean configPartialPayment;

    /**
     * Sent unchanged as configuration.expiration_time; the value's unit is whatever the gateway
     * expects.
     */
    @Value("${integrations.nuvei.configuration.expiration-time:36000}")
    private int configExpirationTime;

    /**
     * Wrapped in a one-element list when sent, so the default All becomes ["All"].
     */
    @Value("${integrations.nuvei.configuration.allowed-payment-methods:All}")
    private String configAllowedPaymentMethods;

    /**
     * The empty default is treated as absent: blank values are sent and stored as null, in both
     * buildPayload and saveTransaction.
     */
    @Value("${integrations.nuvei.configuration.pending-url:}")
    private String configPendingUrl;

    /**
     * Same blank-to-null rule as the pending URL.
     */
    @Value("${integrations.nuvei.configuration.review-url:}")
    private String configReviewUrl;

    /**
     * Resolves config, sends the checkout order, then chains URL shortening and persistence, so
     * the returned Mono completes only after the transaction row is inserted.
     */
    @Override
    public Mono<PaymentResponse> process(PaymentRequest request) {

        // activeProfile selects which environment's config row is used; it falls back to dev when
        // no profile is set.
        log.info("Looking for config: Client={}, Integration=NUVEI, Env={}", request.getClientCode(), activeProfile);

        return integrationRepository
                .findConfig(request.getClientCode(), "NUVEI", activeProfile)
                .doOnNext(config -> log.info("Config found: id={}", config.getId()))
                .switchIfEmpty(Mono.defer(() -> {
                    // Mono.defer builds the error only when the lookup is actually empty.
                    log.error("No config found for Client={}, Integration=NUVEI, Env={}",
                            request.getClientCode(), activeProfile);
                    // The plain RuntimeException reaches the caller as the Mono's error, not as a
                    // PaymentResponse.
                    return Mono.error(new RuntimeException(
                            "Configuration not found for client: " + request.getClientCode()));
                }))
                .flatMap(config -> {

                    // An exception thrown here inside flatMap becomes an error signal of the
                    // returned Mono, so no request is sent.
                    String authToken = authService.generateAuthToken(
                            config.getAppCode(), config.getAppKey()
                    ).getToken();

                    // The body is built from the request payload plus the config row; a null
                    // payload still yields a body, just an empty one.
                    Map<String, Object> body = buildPayload(request.getPayload(), config);

                    // The path is appended to the config's API URL exactly as stored, with no
                    // separator handling.
                    String initOrderUrl = config.getApiUrl() + "/v2/transaction/init_reference/";

                    log.info("Calling Paymentez init_order for client {} → {}",
                            request.getClientCode(), initOrderUrl);
                    // The body is serialized a second time only for logging; if that fails, a
                    // warning is logged and the call goes ahead.
                    try {
                        log.info("init_reference body → {}",
                                new ObjectMapper().writeValueAsString(body));
                    } catch (Exception e) {
                        log.warn("Could not serialize body for logging");
                    }

                    // The rule below turns 4xx and 5xx replies into a RuntimeException carrying
                    // the status and the raw body. An HTTP failure therefore errors the Mono
                    // instead of producing a success=false response, and nothing is persisted.
                    return webClient.post()
                            .uri(initOrderUrl)
                            .header("Content-Type", "application/json")
                            .header("Auth-Token", authToken)
                            .bodyValue(body)
                            .retrieve()
                            .onStatus(
                                    status -> status.is4xxClientError() || status.is5xxServerError(),
                                    resp -> resp.bodyToMono(String.class)
                                            .doOnNext(err -> log.error("Paymentez error {}: {}",
                                                    resp.statusCode(), err))
                                            .flatMap(err -> Mono.error(new RuntimeException(
                                                    "Paymentez " + resp.statusCode() + ": " + err)))
                            )
                            .bodyToMono(JsonNode.class)
                            .flatMap(response -> {
                                // Only 2xx replies reach this point.
                                log.info("Paymentez init_order response: {}", response);

                                // A 2xx reply with no reference still continues: the transaction
                                // is saved and the response is marked ERROR.
                                String reference = extractReference(response);
                                // Success is judged only by a non-blank reference, not by any
                                // status field in the reply.
                                boolean success = reference != null && !reference.isBlank();

                                // Construimos la URL larga y solo la acortamos si hay referencia
                                String longUrl = buildCheckoutUrl(config, request, reference, response);
                                // Only successful orders go through the shortener. A null
                                // reference gives a null long URL, which becomes an empty Mono. A
                                // reference that is blank but not null gives an unshortened long
                                // URL that is passed through as is.
                                Mono<String> checkoutUrlMono = success
                                        ? shortLinkService.shorten(longUrl)
                                        : Mono.justOrEmpty(longUrl);

                                // defaultIfEmpty keeps the chain alive when there is no URL;
                                // without it the flatMap would not run, no row would be saved and
                                // the Mono would complete empty. The "" placeholder is turned back
                                // into a null checkoutUrl. A failed insert fails the whole call.
                                return checkoutUrlMono.defaultIfEmpty("").flatMap(checkoutUrl ->
                                        saveTransaction(request, config, reference, response)
                                                .thenReturn(PaymentResponse.builder()
                                                        .success(success)
                                                        .status(success ? "PENDING" : "ERROR")
                                                        .data(PaymentResponse.PaymentData.builder()
                                                                .reference(reference)
                                                                .checkoutUrl(checkoutUrl.isEmpty() ? null : checkoutUrl)
                                                                .build())
                                                        .integration("NUVEI")
                                                        .message(success
                                                                ? "Checkout generado correctamente"
                                                                : "Error al generar checkout")
                                                        .build())
                                );
                            });
                });
    }

    /**
     * Sends a refund for a gateway transaction id; amount may be null. Nothing is read from or
     * written to the transaction table here.
     */
    @Override
    public Mono<PaymentResponse> refund(String transactionId, String amount, String clientCode) {

        // Logs the identifiers and requested amount before the config lookup, so a missing config
        // still leaves a trace of the request.
        log.info("Refund requested: transactionId={}, amount={}, client={}", transactionId, amount, clientCode);

        // If no config is found, the error is emitted and no token is requested.
        return integrationRepository
                .findConfig(clientCode, "NUVEI", activeProfile)
                .switchIfEmpty(Mono.error(
                        new RuntimeException("Configuration not found for client: " + clientCode)))
                .flatMap(config -> {

                    // A new token is generated for each refund, as in process.
                    String authToken = authService.generateAuthToken(
                            config.getAppCode(), config.getAppKey()
                    ).getToken();

                    // A mutable map is used because amount is optional; Map.of rejects null
                    // values, so a null amount is left out instead of being sent as null.
                    Map<String, Object> txBody = new HashMap<>();
                    txBody.put("id", transactionId);
                    // amount is forwarded as the caller's string, without reformatting.
                    if (amount != null) txBody.put("amount", amount);
                    // Map.of is enough for the outer wrapper because its single value is never
                    // null.
                    Map<String, Object> body = Map.of("transaction", txBody);

                    // El resultado real se lee del cuerpo de la respuesta.
                    return webClient.post()
                            .uri(config.getApiUrl() + "/v2/transaction/refund/")
                            .header("Content-Type", "application/json")
                            .header("Auth-Token", authToken)
                            .bodyValue(body)
                            .retrieve()
                            .bodyToMono(JsonNode.class)
                            .map(response -> {
                                    // Error statuses are handled by retrieve's default behaviour,
                                    // which emits an error signal rather than reaching this
                                    // mapping.
                                    log.info("Paymentez refund raw response: {}", response);
                                    // El status puede venir dentro de "transaction" o en el root.
                                    boolean hasTransactionWrapper = response.hasNonNull("transaction");
                                    // asText("unknown") covers a missing or null status node, so
                                    // status is never null; a reply with no status yields UNKNOWN
                                    // below.
                                    String status = hasTransactionWrapper
                                            ? response.path("transaction").path("status").asText("unknown")
                                            : response.path("status").asText("unknown");
                                    // The default "" keeps the equalsIgnoreCase checks below from
                                    // seeing null.
                                    String detail = response.path("detail").asText("");

                                    // "failure" + detail "Invalid Status" = la tx ya fue anulada en
                                    // una llamada anterior; se reporta como CANCELLED.
                                    boolean success = "success".equalsIgnoreCase(status)
                                            || "refund".equalsIgnoreCase(status)
                                            || "completed".equalsIgnoreCase(detail);
                                    // This flag and success cannot both be true, because it needs
                                    // detail "Invalid Status" while the detail route to success
                                    // needs "Completed".
                                    boolean alreadyCancelled = "failure".equalsIgnoreCase(status)
                                            && "Invalid Status".equalsIgnoreCase(detail);

                                    // Logs every input to the decision, so an unexpected status
                                    // can be traced from the logs.
                                    log.info("Refund result: transactionId={}, wrapper={}, status={}, detail={}, success={}, alreadyCancelled={}",
                                            transactionId, hasTransactionWrapper, status, detail, success, alreadyCancelled);

                                    // The already-cancelled message is only used when success is
                                    // false.
                                    String message = success
                                            ? "Reembolso procesado correctamente"
                                            : alreadyCancelled
                                                ? "La transacción ya fue anulada anteriormente."
                                                : "Error al procesar reembolso";

                                    // The status is upper-cased, so "success" becomes SUCCESS and
                                    // a missing one becomes UNKNOWN. An already-cancelled refund
                                    // reports CANCELLED with success still false. The reference
                                    // echoes the requested id, not anything from the reply.
                                    return PaymentResponse.builder()
                                            .success(success)
                                            .status(alreadyCancelled ? "CANCELLED" : status.toUpperCase())
                                            .data(PaymentResponse.PaymentData.builder()
                                                    .reference(transactionId)
                                                    .build())
                                            .integration("NUVEI")
                                            .message(message)
                                            .build();
                            });
                });
    }

    /**
     * Builds and inserts the PENDING row for a checkout attempt. Every payload part may be null,
     * and each missing part simply leaves its columns null.
     */
    private Mono<TransactionEntity> saveTransaction(PaymentRequest request, ClientIntegrationEntity config,
                                                    String reference, JsonNode response) {
        // Any of these three parts may be null; each field below checks before reading.
        Payload payload = request.getPayload();
        OrderInfo order = payload != null ? payload.getOrder() : null;
        UserInfo user = payload != null ? payload.getUser() : null;
        com.elvevo.core.domain.model.ConfigInfo clientCfg = payload != null ? payload.getConfiguration() : null;

        // Resolver la URL final que se enviará a Paymentez para guardarla aquí también.
        String txCallbackUrl = (clientCfg != null && clientCfg.getCallbackUrl() != null && !clientCfg.getCallbackUrl().isBlank())
                ? clientCfg.getCallbackUrl() : config.getCallbackUrl();
        String txSuccessUrl = (clientCfg != null && clientCfg.getSuccessUrl() != null && !clientCfg.getSuccessUrl().isBlank())
                ? clientCfg.getSuccessUrl() : config.getSuccessUrl();
        String txFailureUrl = (clientCfg != null && clientCfg.getFailureUrl() != null && !clientCfg.getFailureUrl().isBlank())
                ? clientCfg.getFailureUrl() : config.getFailureUrl();

        // Status is always PENDING here, even when no reference came back. toPlainString avoids
        // exponent notation, so a value written as 1E+1 is stored as "10". Description and the
        // four user fields go through encrypt; amounts, currency and references are stored in
        // plain text.
        TransactionEntity entity = TransactionEntity.builder()
                .codTransaction(payload != null ? payload.getCodTransaction() : null)
                .amount(order != null && order.getAmount() != null ? order.getAmount().toPlainString() : null)
                .description(encrypt(order != null ? order.getDescription() : null))
                .devReference(order != null ? order.getDevReference() : null)
                .vat(order != null && order.getVat() != null ? order.getVat().toPlainString() : null)
                .taxPercentage(order != null && order.getTaxPercentage() != null ? order.getTaxPercentage().toPlainString() : null)
                .taxableAmount(order != null && order.getTaxableAmount() != null ? order.getTaxableAmount().toPlainString() : null)
                .currency(order != null ? order.getCurrency() : null)
                .status("PENDING")
                .userId(encrypt(user != null ? user.getId() : null))
                .userEmail(encrypt(user != null ? user.getEmail() : null))
                .userName(encrypt(user != null ? user.getName() : null))
                .userLastName(encrypt(user != null ? user.getLastName() : null))
                .paymentReference(reference)
                .callbackUrl(txCallbackUrl)
                .successUrl(txSuccessUrl)
                .failureUrl(txFailureUrl)
                .pendingUrl(configPendingUrl.isBlank() ? null : configPendingUrl)
                .reviewUrl(configReviewUrl.isBlank() ? null : configReviewUrl)
                .checkoutResponse(response.toString())
                .clientCode(request.getClientCode())
                .integration("NUVEI")
                .createdAt(LocalDateTime.now())
                .build();

        // The inserted entity is returned, but process discards it through thenReturn.
        return transactionAdapter.insert(entity);
    }

    /**
     * Checks three locations in a fixed order and returns the first match. For example,
     * {"data":{"checkout":{"reference":"R"}}} gives "R", while {"data":{"checkout":{}}} gives null
     * because of asText(null).
     */
    private String extractReference(JsonNode response) {
        // Paymentez puede devolver la referencia en varios niveles
        if (response.has("checkout") && response.get("checkout").has("reference")) {
            // Takes priority over a root-level reference when both are present.
            return response.get("checkout").get("reference").asText();
        }
        if (response.has("reference")) {
            return response.get("reference").asText();
        }
        if (response.has("data") && response.get("data").has("checkout")) {
            return response.get("data").get("checkout").path("reference").asText(null);
        }
        return null;
    }

    /**
     * Returns null without a reference or base URL. Otherwise it adds the reference as a query
     * parameter and a c parameter holding Base64url-encoded JSON of app code, redirect URLs,
     * locale and theme.
     */
    private String buildCheckoutUrl(ClientIntegrationEntity config, PaymentRequest request, String reference, JsonNode response) {
        if (reference == null) return null;

        // The configured checkout URL wins; the reply's checkout_url is used only when the config
        // value is null or blank.
        String baseUrl = config.getCheckoutUrl();
        log.info("buildCheckoutUrl - config.getCheckoutUrl(): '{}'", baseUrl);

        if ((baseUrl == null || baseUrl.isBlank()) && response != null && response.has("checkout_url")) {
            baseUrl = response.get("checkout_url").asText();
            log.info("buildCheckoutUrl - fell back to response checkout_url: '{}'", baseUrl);
        }

        // When neither source gives a base URL, the method returns null and process returns no
        // checkoutUrl.
        if (baseUrl == null || baseUrl.isBlank()) {
            return null;
        }

        // A reference already in the base is kept as is. Otherwise it is added with the right
        // separator: a base ending in /checkout gets ?reference=R, and one ending in /checkout?a=1
        // gets &reference=R.
        StringBuilder url = new StringBuilder(baseUrl);
        if (!baseUrl.contains("?reference=") && !baseUrl.contains("&reference=")) {
            url.append(baseUrl.contains("?") ? "&" : "?").append("reference=").append(reference);
        }

        // Any failure in this block is only logged, and the URL is returned with its reference but
        // without the c parameter.
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> data = new HashMap<>();

            // "ac" is included only when the config has an app code.
            if (config != null && config.getAppCode() != null) data.put("ac", config.getAppCode());

            Payload payload = request.getPayload();

            // su/fu en el checkout: mismas reglas que buildPayload
            com.elvevo.core.domain.model.ConfigInfo clientCfg =
                    payload != null ? payload.getConfiguration() : null;
            // Same precedence as buildPayload: a non-blank request value, else the config value. A
            // null result is left out of the map.
            String suUrl = (clientCfg != null && clientCfg.getSuccessUrl() != null && !clientCfg.getSuccessUrl().isBlank())
                    ? clientCfg.getSuccessUrl() : config.getSuccessUrl();
            String fuUrl = (clientCfg != null && clientCfg.getFailureUrl() != null && !clientCfg.getFailureUrl().isBlank())
                    ? clientCfg.getFailureUrl() : config.getFailureUrl();
            if (suUrl != null) data.put("su", suUrl);
            if (fuUrl != null) data.put("fu", fuUrl);

            // "lc" is only present when the request gives a locale.
            if (payload != null && payload.getLocale() != null) data.put("lc", payload.getLocale());

            // Theme del cliente (lg, pc, sc)
            String logo = (config.getLogoUrl() != null && !config.getLogoUrl().isBlank())
                    ? config.getLogoUrl()
                    : env.getProperty("integrations.nuvei.theme.logo");
            String primaryColor = env.getProperty("integrations.nuvei.theme.primary-color");
            String secondaryColor = env.getProperty("integrations.nuvei.theme.secondary-color");

            log.info("Theme aplicado → logo={}, primary_color={}, secondary_color={}",
                    logo, primaryColor, secondaryColor);

            // These three keys are always present; a missing property is serialized as a JSON
            // null.
            data.put("lg", logo);             // logo
            data.put("pc", primaryColor);     // primary_color
            data.put("sc", secondaryColor);   // secondary_color

            String json = mapper.writeValueAsString(data);
            // The URL-safe alphabet without padding lets the value sit in a query string without
            // escaping. For example, 4 bytes of JSON encode to 6 characters instead of 8 with
            // "==".
            String base64 = Base64.getUrlEncoder()
                    .withoutPadding()
                    .encodeToString(json.getBytes(StandardCharsets.UTF_8));

            // The reference step always leaves a query on the URL, so c is added with &.
            url.append("&c=").append(base64);
        } catch (Exception e) {
            log.error("Failed to encode checkout config", e);
        }

        return url.toString();
    }

    /**
     * Maps the domain payload to the init_reference body. Only user, order and locale are optional
     * sections; configuration and conf are always added. User and description values are sent as
     * received, not encrypted.
     */
    private Map<String, Object> buildPayload(Payload payload, ClientIntegrationEntity config) {
        Map<String, Object> body = new HashMap<>();

        // A null payload gives an empty body, with no configuration or theme sections.
        if (payload == null) return body;

        // cod_transaction is left out, not sent as null, when absent.
        if (payload.getCodTransaction() != null) {
            body.put("cod_transaction", payload.getCodTransaction());
        }

        if (payload.getUser() != null) {
            UserInfo userInfo = payload.getUser();
            Map<String, Object> user = new HashMap<>();
            // User and order fields are put even when null, so they appear as JSON nulls in the
            // request.
            user.put("id", userInfo.getId());
            user.put("email", userInfo.getEmail());
            user.put("name", userInfo.getName());
            user.put("last_name", userInfo.getLastName());
            body.put("user", user);
        }

        if (payload.getOrder() != null) {
            OrderInfo orderInfo = payload.getOrder();
            Map<String, Object> order = new HashMap<>();
            order.put("dev_reference",   orderInfo.getDevReference());
            order.put("description",     orderInfo.getDescription());
            // Numeric fields are passed as their objects and formatted by the request's JSON
            // encoder.
            order.put("amount",          orderInfo.getAmount());
            order.put("vat",             orderInfo.getVat());
            order.put("tax_percentage",  orderInfo.getTaxPercentage());
            order.put("taxable_amount",  orderInfo.getTaxableAmount());
            order.put("installments_type", orderInfo.getInstallmentsType());
            order.put("currency",        orderInfo.getCurrency());
            body.put("order", order);
        }

        if (payload.getLocale() != null) {
            body.put("locale", payload.getLocale());
        }

        // configuration: campos planos fijos (partial_payment, expiration_time,
        // allowed_payment_methods, success_url, failure_url, pending_url, review_url, callback_url).
        // Los defaults salen de application.yml (integrations.nuvei.configuration.*).
        // success_url, failure_url y callback_url son POR CLIENTE y vienen de BD.
        // Si llegan en payload.configuration, sus valores tienen prioridad sobre la BD.
        com.elvevo.core.domain.model.ConfigInfo clientConfig = payload.getConfiguration();
        // A blank request value counts as absent and falls back to the config row's value, which
        // may itself be null.
        String successUrl = (clientConfig != null && clientConfig.getSuccessUrl() != null && !clientConfig.getSuccessUrl().isBlank())
                ? clientConfig.getSuccessUrl() : config.getSuccessUrl();
        String failureUrl = (clientConfig != null && clientConfig.getFailureUrl() != null && !clientConfig.getFailureUrl().isBlank())
                ? clientConfig.getFailureUrl() : config.getFailureUrl();
        String callbackUrl = (clientConfig != null && clientConfig.getCallbackUrl() != null && !clientConfig.getCallbackUrl().isBlank())
                ? clientConfig.getCallbackUrl() : config.getCallbackUrl();

        // partial_payment, expiration_time and allowed_payment_methods always come from
        // application settings; the request cannot override them.
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("partial_payment",         configPartialPayment);
        configuration.put("expiration_time",         configExpirationTime);
        // Always a one-element list holding the whole property value.
        configuration.put("allowed_payment_methods", java.util.List.of(configAllowedPaymentMethods));
        configuration.put("success_url",             successUrl);
        configuration.put("failure_url",             failureUrl);
        configuration.put("pending_url",             configPendingUrl.isBlank() ? null : configPendingUrl);
        configuration.put("review_url",              configReviewUrl.isBlank() ? null : configReviewUrl);
        configuration.put("callback_url",            callbackUrl);

        body.put("configuration", configuration);

        // conf: style_version y theme del cliente (logo + colores)
        Map<String, Object> theme = new HashMap<>();
        // Logo follows the same rule as in buildCheckoutUrl: a non-blank config logo, else the
        // application property.
        String logo = (config.getLogoUrl() != null && !config.getLogoUrl().isBlank())
                ? config.getLogoUrl()
                : env.getProperty("integrations.nuvei.theme.logo");
        theme.put("logo",            logo);
        // Colours come only from application properties and are null if unset.
        theme.put("primary_color",   env.getProperty("integrations.nuvei.theme.primary-color"));
        theme.put("secondary_color", env.getProperty("integrations.nuvei.theme.secondary-color"));

        Map<String, Object> conf = new HashMap<>();
        // conf carries the style version and theme in the request body; the same theme values also
        // travel in the checkout URL's c parameter.
        conf.put("style_version", themeStyleVersion);
        conf.put("theme",         theme);
        body.put("conf", conf);

        log.info("buildPayload conf.theme → {}", theme);

        return body;
    }

    /** Cifra un valor. Si falla devuelve el valor original (con warn). */
    private String encrypt(String value) {
        // Null and blank values skip encryption and are stored as they are.
        if (value == null || value.isBlank()) return value;
        try {
            // On any failure the plain value is returned, so a stored field may hold either
            // ciphertext or plain text.
            return cryptoService.encriptar(value);
        } catch (Exception e) {
            log.warn("Failed to encrypt value: {}", e.getMessage());
            return value;
        }
    }

    /** Descifra un valor. Si falla devuelve el valor original (con warn). */
    public String decrypt(String value) {
        // Null and blank values are returned without calling the crypto service.
        if (value == null || value.isBlank()) return value;
        try {
            // Undoes encrypt for values it stored; a failure gives back the input unchanged.
            return cryptoService.decrypt(value);
        } catch (Exception e) {
            log.warn("Failed to decrypt value: {}", e.getMessage());
            return value;
        }
    }
}

CREATE TABLE IF NOT EXISTS clients (
    id          BIGSERIAL PRIMARY KEY,
    code        VARCHAR(50) NOT NULL UNIQUE,
    name        VARCHAR(200),
    active      BOOLEAN NOT NULL DEFAULT TRUE,
    created_at  TIMESTAMP DEFAULT now()
);

CREATE TABLE IF NOT EXISTS client_integrations (
    id               BIGSERIAL PRIMARY KEY,
    client_id        BIGINT NOT NULL REFERENCES clients(id),
    integration_type VARCHAR(30) NOT NULL,
    environment      VARCHAR(30) NOT NULL,
    app_code         VARCHAR(200),
    app_key          VARCHAR(500),
    api_url          VARCHAR(500),
    checkout_url     VARCHAR(500),
    link_to_pay_url  VARCHAR(500),
    success_url      VARCHAR(1000),
    failure_url      VARCHAR(1000),
    callback_url     VARCHAR(1000),
    logo_url         VARCHAR(1000),
    UNIQUE (client_id, integration_type, environment)
);

CREATE TABLE IF NOT EXISTS transactions (
    id                  BIGSERIAL PRIMARY KEY,
    created_at          TIMESTAMP,
    cod_transaction     VARCHAR(100),
    dev_reference       VARCHAR(100),
    payment_reference   VARCHAR(100),
    external_id         VARCHAR(100),
    amount              VARCHAR(30),
    description         TEXT,
    currency            VARCHAR(10),
    vat                 VARCHAR(30),
    tax_percentage      VARCHAR(30),
    taxable_amount      VARCHAR(30),
    status              VARCHAR(30),
    raw_status          VARCHAR(30),
    status_detail       VARCHAR(30),
    current_status      VARCHAR(30),
    payment_message     TEXT,
    user_id             TEXT,
    user_email          TEXT,
    user_name           TEXT,
    user_last_name      TEXT,
    card_bin            TEXT,
    card_number         TEXT,
    card_type           VARCHAR(30),
    card_holder_name    VARCHAR(200),
    card_origin         VARCHAR(50),
    payment_method_type VARCHAR(30),
    installments        VARCHAR(10),
    installments_type   VARCHAR(10),
    authorization_code  VARCHAR(50),
    carrier_code        VARCHAR(50),
    lot_number          VARCHAR(50),
    trace_number        VARCHAR(50),
    terminal_code       VARCHAR(50),
    bank_name           VARCHAR(200),
    stoken              VARCHAR(200),
    application_code    VARCHAR(200),
    transaction_date    VARCHAR(30),
    paid_date           VARCHAR(30),
    order_description   TEXT,
    callback_url        VARCHAR(1000),
    success_url         VARCHAR(1000),
    failure_url         VARCHAR(1000),
    pending_url         VARCHAR(1000),
    review_url          VARCHAR(1000),
    client_code         VARCHAR(50),
    integration         VARCHAR(30),
    checkout_response   TEXT,
    raw_data            TEXT
);

CREATE INDEX IF NOT EXISTS idx_transactions_dev_reference ON transactions (dev_reference);
CREATE INDEX IF NOT EXISTS idx_transactions_cod_transaction ON transactions (cod_transaction);
CREATE INDEX IF NOT EXISTS idx_transactions_payment_reference ON transactions (payment_reference);
CREATE INDEX IF NOT EXISTS idx_transactions_external_id ON transactions (external_id);

CREATE TABLE IF NOT EXISTS transaction_events (
    id             BIGSERIAL PRIMARY KEY,
    transaction_id BIGINT,
    dev_reference  VARCHAR(100),
    event_type     VARCHAR(50),
    from_status    VARCHAR(30),
    to_status      VARCHAR(30),
    source         VARCHAR(30),
    integration    VARCHAR(30),
    message        TEXT,
    event_at       TIMESTAMP
);

CREATE TABLE IF NOT EXISTS webhook_logs (
    id                  BIGSERIAL PRIMARY KEY,
    transaction_id      BIGINT,
    user_id             TEXT,
    user_email          TEXT,
    dev_reference       VARCHAR(100),
    amount              VARCHAR(30),
    transaction_date    VARCHAR(30),
    order_description   TEXT,
    paid_date           VARCHAR(30),
    stoken              VARCHAR(200),
    application_code    VARCHAR(200),
    payment_method_type VARCHAR(30),
    authorization_code  VARCHAR(50),
    installments        VARCHAR(10),
    message             TEXT,
    carrier_code        VARCHAR(50),
    lot_number          VARCHAR(50),
    current_status      VARCHAR(30),
    status              VARCHAR(30),
    status_detail       VARCHAR(30),
    trace_number        VARCHAR(50),
    installments_type   VARCHAR(10),
    bank_name           VARCHAR(200),
    terminal_code       VARCHAR(50),
    card_bin            TEXT,
    card_number_last4   TEXT,
    card_type           VARCHAR(30),
    card_holder_name    VARCHAR(200),
    card_origin         VARCHAR(50),
    raw_payload         TEXT
);

CREATE TABLE IF NOT EXISTS auth_tokens (
    id                BIGSERIAL PRIMARY KEY,
    token             TEXT,
    app_code          VARCHAR(200),
    timestamp         BIGINT,
    uniq_token_string TEXT,
    uniq_token_hash   VARCHAR(64),
    generation_logic  TEXT,
    created_at        TIMESTAMP DEFAULT now()
);

CREATE TABLE IF NOT EXISTS short_links (
    id       BIGSERIAL PRIMARY KEY,
    code     VARCHAR(16) NOT NULL UNIQUE,
    long_url TEXT NOT NULL
);

-- Module settings: one row per key of module mid (mid 0 = server-wide), read by Setup.loadModuleSetup.
CREATE TABLE IF NOT EXISTS module_config (
    mid INT NOT NULL,
    `key` VARCHAR(255) NOT NULL,
    value TEXT NOT NULL,
    PRIMARY KEY (mid, `key`)
);

-- Modules: id, name (read by the licence check in FileUtils) and the package of the module's server
-- classes (ModuleManager, BGAuthFilter loads <package_server>.ModuleAuth).
CREATE TABLE IF NOT EXISTS module (
    id INT NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    package_server VARCHAR(255) NOT NULL
);

-- Tariff trees (TariffTreesCache). changed is set by whoever edits the tree or its nodes: a new
-- value makes the server load the tree again and tells running sessions the tree was edited.
CREATE TABLE IF NOT EXISTS tariff_tree (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL,
    changed DATETIME NOT NULL
);

-- Nodes of a tariff tree. parent_id 0 = top node, a parent has a smaller id than its children.
-- type price, prepaid, zone or voice, sid the service it prices, params blank-separated key=value
-- pairs, e.g. cost=1.5 divisor=60 attr_set=3,4 (see the node classes).
CREATE TABLE IF NOT EXISTS tariff_node (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tree_id INT NOT NULL,
    parent_id INT NOT NULL DEFAULT 0,
    type VARCHAR(16) NOT NULL,
    sid INT NOT NULL DEFAULT 0,
    params VARCHAR(255) NOT NULL DEFAULT '',
    KEY tree_id (tree_id)
);

-- The tariff trees of a contract, each in force for the days date1 to date2 (NULL = open).
CREATE TABLE IF NOT EXISTS contract_tariff (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    tree_id INT NOT NULL,
    date1 DATE NOT NULL,
    date2 DATE NULL,
    KEY cid (cid)
);

-- Tariff options of a contract, in force for the days date1 to date2 (NULL = open).
CREATE TABLE IF NOT EXISTS contract_tariff_option (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    option_id INT NOT NULL,
    date1 DATE NOT NULL,
    date2 DATE NULL,
    KEY cid (cid)
);

-- Call directions of a module by phone prefix (ZoneDestFinder): direction code and traffic zone.
CREATE TABLE IF NOT EXISTS voice_dest (
    mid INT NOT NULL,
    prefix VARCHAR(32) NOT NULL,
    dest INT NOT NULL,
    zone INT NOT NULL DEFAULT 0,
    PRIMARY KEY (mid, prefix)
);

-- Contracts: title (also the customer's login name), password, open dates (date2 null = open),
-- status (0 = open), balance limit closesumma, super-contract scid (0 = none) and, for a
-- sub-contract, independ = 1 when it has a balance of its own.
CREATE TABLE IF NOT EXISTS contract (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(150) NOT NULL,
    pswd VARCHAR(64) NULL,
    date1 DATE NOT NULL,
    date2 DATE NULL,
    status TINYINT NOT NULL DEFAULT 0,
    closesumma DECIMAL(15,2) NOT NULL DEFAULT 0,
    scid INT NOT NULL DEFAULT 0,
    independ TINYINT NOT NULL DEFAULT 0,
    KEY (title),
    KEY (scid)
);

-- Contract patterns for ContractManager.createFromPattern: title template with macros like
-- ${card}, balance limit, status, tariff tree (0 = none) and comma list of service ids.
CREATE TABLE IF NOT EXISTS contract_pattern (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(150) NOT NULL,
    closesumma DECIMAL(15,2) NOT NULL DEFAULT 0,
    status TINYINT NOT NULL DEFAULT 0,
    tree_id INT NOT NULL DEFAULT 0,
    sids VARCHAR(255) NOT NULL DEFAULT ''
);

-- Status periods of contracts (date2 null = open), e.g. 3 closed and 4 suspended.
CREATE TABLE IF NOT EXISTS contract_status (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    status TINYINT NOT NULL,
    date1 DATE NOT NULL,
    date2 DATE NULL,
    KEY (cid)
);

-- Services a contract may use (date2 null = open).
CREATE TABLE IF NOT EXISTS contract_service (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    sid INT NOT NULL,
    date1 DATE NOT NULL,
    date2 DATE NULL,
    KEY (cid)
);

-- Payments to contracts: day, payment type, sum.
CREATE TABLE IF NOT EXISTS payment (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATE NOT NULL,
    pt INT NOT NULL,
    summa DECIMAL(15,2) NOT NULL,
    KEY (cid, dt)
);

-- Accounts: money taken from a contract for a service, per day.
CREATE TABLE IF NOT EXISTS contract_account (
    cid INT NOT NULL,
    dt DATE NOT NULL,
    sid INT NOT NULL,
    summa DECIMAL(15,5) NOT NULL,
    PRIMARY KEY (cid, dt, sid)
);

-- Contract balance per month: summa1 incoming, summa2 payments, summa3 accounts of the month.
CREATE TABLE IF NOT EXISTS contract_balance (
    cid INT NOT NULL,
    yy SMALLINT NOT NULL,
    mm TINYINT NOT NULL,
    summa1 DECIMAL(15,5) NOT NULL,
    summa2 DECIMAL(15,5) NOT NULL,
    summa3 DECIMAL(15,5) NOT NULL,
    PRIMARY KEY (cid, yy, mm)
);

-- Logins of the dial-up modules (mid): contract, login number, the user name the login is found
-- by (login_alias), password, status (0 = on), most sessions at once (0 = any) and the period it
-- is valid in (NULL = open). Read by Login.load and Login.loadByCid.
CREATE TABLE IF NOT EXISTS login (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    mid INT NOT NULL,
    cid INT NOT NULL,
    login INT NOT NULL,
    login_alias VARCHAR(100) NOT NULL,
    pswd VARCHAR(100) NOT NULL DEFAULT '',
    status TINYINT NOT NULL DEFAULT 0,
    max_session INT NOT NULL DEFAULT 0,
    date1 DATE NULL,
    date2 DATE NULL,
    UNIQUE KEY (mid, login_alias),
    KEY (mid, cid)
);

-- NASes of a module: ip is the address as an unsigned 32-bit number (192.168.0.1 = 3232235521),
-- config the key=value lines (CRLF separated), script a BeanShell script. Only the NASes whose
-- period (date1..date2, NULL = open) holds the day are loaded (NasManager).
CREATE TABLE IF NOT EXISTS nas (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    mid INT NOT NULL,
    ip BIGINT UNSIGNED NOT NULL,
    identifier VARCHAR(255) NOT NULL,
    secret VARCHAR(255) NOT NULL,
    vendor INT NOT NULL DEFAULT 0,
    script TEXT NULL,
    config TEXT NOT NULL DEFAULT '',
    date1 DATE NULL,
    date2 DATE NULL,
    KEY (mid)
);

-- Prepaid cards of a card module (mid = card.module.id): type 1 = the card is a login, service_id
-- the service a NAS must allow (card.activate.service), pattern_id the contract pattern of a new
-- contract, cid and date_contract the contract it went to. Status: 0 locked, 1 ready, 2 activated
-- on a contract, 3 activated for balance.
CREATE TABLE IF NOT EXISTS card (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    mid INT NOT NULL,
    code VARCHAR(50) NOT NULL,
    pin VARCHAR(50) NOT NULL,
    series_id INT NOT NULL DEFAULT 0,
    pattern_id INT NOT NULL DEFAULT 0,
    type TINYINT NOT NULL DEFAULT 0,
    service_id INT NOT NULL DEFAULT 0,
    cid INT NOT NULL DEFAULT 0,
    date_contract DATE NULL,
    status TINYINT NOT NULL,
    date1 DATE NULL,
    date2 DATE NULL,
    UNIQUE KEY (mid, code)
);

CREATE TABLE IF NOT EXISTS card_series (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    mid INT NOT NULL,
    title VARCHAR(255) NOT NULL
);

-- Minute prices of the call directions (voice_dest.dest) of a phone module (CostMapCache).
CREATE TABLE IF NOT EXISTS voice_cost (
    mid INT NOT NULL,
    dest INT NOT NULL,
    cost DECIMAL(10,5) NOT NULL,
    PRIMARY KEY (mid, dest)
);

-- One-time web passwords: each logs in to contract cid once and is then deleted (PasswordManager).
CREATE TABLE IF NOT EXISTS contract_password_once (
    pswd VARCHAR(64) NOT NULL PRIMARY KEY,
    cid INT NOT NULL
);

-- Journal of successful web logons (LogonManager): auth_type c = contract password,
-- a = admin password, p = one-time password.
CREATE TABLE IF NOT EXISTS contract_logon_ok (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATETIME NOT NULL,
    ip VARCHAR(50) NULL,
    session_id VARCHAR(64) NULL,
    auth_type CHAR(1) NOT NULL,
    KEY (cid)
);

-- Journal of failed web logons with the login given (cid -1 = no contract found).
CREATE TABLE IF NOT EXISTS contract_logon_error (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid INT NOT NULL,
    dt DATETIME NOT NULL,
    ip VARCHAR(50) NULL,
    login VARCHAR(150) NULL,
    KEY (cid)
);

-- Last web logon attempt of each contract: when, from where, err -1 = succeeded, 1 = failed.
CREATE TABLE IF NOT EXISTS contract_logon_last (
    cid INT NOT NULL PRIMARY KEY,
    dt DATETIME NOT NULL,
    ip VARCHAR(50) NULL,
    err TINYINT NOT NULL
);

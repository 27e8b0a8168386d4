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

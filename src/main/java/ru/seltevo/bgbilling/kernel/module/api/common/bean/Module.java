package ru.seltevo.bgbilling.kernel.module.api.common.bean;

/**
 * A module of the billing and what is installed for it.
 */
public class Module {

    private final InstalledModule installedModule;

    public Module(InstalledModule installedModule) {
        this.installedModule = installedModule;
    }

    public InstalledModule getInstalledModule() {
        return installedModule;
    }
}

package ru.seltevo.bgbilling.kernel.module.api.common.bean;

/**
 * What an installed module provides; here the package of its server classes.
 */
public class InstalledModule {

    private final String packageServer;

    public InstalledModule(String packageServer) {
        this.packageServer = packageServer;
    }

    public String getPackageServer() {
        return packageServer;
    }
}

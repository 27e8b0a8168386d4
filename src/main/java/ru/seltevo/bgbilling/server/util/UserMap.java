package ru.seltevo.bgbilling.server.util;

/**
 * Started with the server (Radius); nothing to set up.
 */
public class UserMap {

    public static void initUserMap(Setup setup) {
    }
}

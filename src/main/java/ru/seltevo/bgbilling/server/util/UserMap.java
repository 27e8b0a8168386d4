package ru.seltevo.bgbilling.server.util;

/**
 * Started with the server (Radius). Its purpose is not visible in the code; nothing to set up.
 */
public class UserMap {

    public static void initUserMap(Setup setup) {
    }
}

package ru.seltevo.bgbilling.modules.dialup.radius;

/**
 * Parameters of one dial-up access exchange, taken from the user name.
 */
public class DialUpRadiusSessionParams {
    /**
     * The part of the user name after '@', or null.
     */
    public String realm;
}

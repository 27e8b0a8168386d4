package seltevo.billing.server.dialup.bean;

import seltevo.billing.server.call.bean.Login;

/**
 * A dial-up login. Its realm mode is 0 by default; 1 means the realm's RADIUS attributes are not
 * sent to it (set when the tariff answers "not.send.realm.attributes").
 */
public class DialUpLogin extends Login {

    private int rpMode;

    public int getRpMode() {
        return rpMode;
    }

    public void setRpMode(int rpMode) {
        this.rpMode = rpMode;
    }
}

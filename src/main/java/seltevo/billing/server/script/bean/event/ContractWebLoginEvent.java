package seltevo.billing.server.script.bean.event;

import javax.servlet.http.HttpServletRequest;

/**
 * A contract logged in to the web interface; carries the login request.
 */
public class ContractWebLoginEvent extends Event {

    private final HttpServletRequest request;

    public ContractWebLoginEvent(HttpServletRequest request, int contractId) {
        this.request = request;
        this.contractId = contractId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}

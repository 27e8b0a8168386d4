package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Map;

/**
 * One question to a tariff tree: the caller fills the request parameters ("action", "sid",
 * "amount", "time" ...), the nodes answer in the response parameters and accept the request when
 * they priced it. A node may also write back into the request (the uncovered "amount", "nas_set").
 */
public class TariffRequest {

    private final Map<String, Object> request = new HashMap<String, Object>();
    private final Map<String, Object> response = new HashMap<String, Object>();
    private boolean accepted;

    public void setRequestParam(String key, Object value) {
        request.put(key, value);
    }

    public Object getRequestParam(String key) {
        return request.get(key);
    }

    public void setResponseParam(String key, Object value) {
        response.put(key, value);
    }

    public Object getResponseParam(String key) {
        return response.get(key);
    }

    /** Marks the request as answered by a node. */
    public void accept() {
        accepted = true;
    }

    public boolean wasAccepted() {
        return accepted;
    }

    @Override
    public String toString() {
        return "TariffRequest request=" + request + " response=" + response + " accepted=" + accepted;
    }
}

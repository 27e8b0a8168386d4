/*
 * Struts action that prints a fixed marker line to standard output each time it runs and returns
 * no forward, so the mapping selects no view.
 */
package seltevo.billing.server.wifi.portal.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActionTest extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse resp) throws Exception {

        System.out.println(" TEST !!!!!!!!!!!!!!!!!");
        // A null forward tells Struts the action has dealt with the response itself, so nothing
        // further is rendered for the request.
        return null;
    }

}

package com.bravetec.webservices.extensions.java.interfaces;

import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.ActionTemplate;

/**
 * Stand-in for the automation host's SDK: the interface through which the host loads and calls an
 * action.
 */
public interface IAction
{
    ActionResult execute(ISessionContext sessionContext, ActionRequest request, IActionRegistry registry) throws Exception;

    ActionTemplate getActionTemplate();
}

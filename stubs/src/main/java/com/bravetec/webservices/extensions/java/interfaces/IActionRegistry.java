package com.bravetec.webservices.extensions.java.interfaces;

import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;

/**
 * Stand-in for the automation host's SDK: runs another action, named by the request's action id.
 */
public interface IActionRegistry
{
    ActionResult execute(ActionRequest request) throws Exception;
}

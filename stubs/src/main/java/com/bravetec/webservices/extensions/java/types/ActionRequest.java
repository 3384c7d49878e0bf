package com.bravetec.webservices.extensions.java.types;

/**
 * Stand-in for the automation host's SDK: an action's inputs, and for a registry the action to run.
 */
public class ActionRequest
{
    private Map parameters = new Map();
    private ActionIdentifier actionId;

    public Map getParameters()
    {
        return parameters;
    }

    public void setParameters(Map parameters)
    {
        this.parameters = parameters;
    }

    public ActionIdentifier getActionId()
    {
        return actionId;
    }

    public void setActionId(ActionIdentifier actionId)
    {
        this.actionId = actionId;
    }
}

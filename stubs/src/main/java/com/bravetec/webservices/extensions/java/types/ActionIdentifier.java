package com.bravetec.webservices.extensions.java.types;

/**
 * Stand-in for the automation host's SDK: names the action (and its archive) that a registry runs.
 */
public class ActionIdentifier
{
    private String actionName;
    private String archiveName;

    public String getActionName()
    {
        return actionName;
    }

    public void setActionName(String actionName)
    {
        this.actionName = actionName;
    }

    public void setArchiveName(String archiveName)
    {
        this.archiveName = archiveName;
    }
}

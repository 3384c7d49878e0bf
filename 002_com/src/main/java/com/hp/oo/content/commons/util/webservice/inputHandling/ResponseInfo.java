/*
 * Holds one response output: its XPath and a description built from it.
 */
package com.hp.oo.content.commons.util.webservice.inputHandling;

public class ResponseInfo {

    public String xPath;
    public String description;

}

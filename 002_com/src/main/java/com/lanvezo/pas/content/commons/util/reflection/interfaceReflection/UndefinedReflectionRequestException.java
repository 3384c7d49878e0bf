/*
 * Checked exception with a message and an optional cause; when getDefinedReflector throws it,
 * fixArray falls back to service.wrap for that element.
 */
package com.lanvezo.pas.content.commons.util.reflection.interfaceReflection;

public class UndefinedReflectionRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    public UndefinedReflectionRequestException(String message) {
        super(message);
    }

    public UndefinedReflectionRequestException(String message, Exception e) {
        super(message, e);
    }
}

package com.bravetec.dharma.commons.exception;

/**
 * Stand-in for the maker's other library: its unchecked exception.
 */
public class DharmaException extends RuntimeException
{
    public DharmaException(String message)
    {
        super(message);
    }
}

/*
 * Maps an enum constant to text; getUnresolvedProperties treats null as unresolved.
 */
package com.lanvezo.pas.content.commons.util.enumeration;

public interface EnumResolver<k extends Enum<k>> {
    public String get(k in);
}

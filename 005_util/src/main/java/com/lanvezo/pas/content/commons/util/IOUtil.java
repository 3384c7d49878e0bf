/*
 * Exposes the io package's IOUtil under this package, adding no members.
 */
package com.lanvezo.pas.content.commons.util;

public
class IOUtil
    extends  com.lanvezo.pas.content.commons.util.io.IOUtil {
}

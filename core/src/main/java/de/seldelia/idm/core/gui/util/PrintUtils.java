/*
 * Splits plain text into printable pages through the NetBeans print module's TextProvider, passing
 * width, height and zoom straight to getPages.
 */
package de.seldelia.idm.core.gui.util;

import org.netbeans.modules.print.provider.TextProvider;
import org.netbeans.spi.print.PrintPage;

public class PrintUtils {

    /**
     * Get printable pages for given text.
     */
    public static PrintPage[][] getPrintablePagesForText(String text, int width, int height, double zoom) {
        TextProvider tp = new TextProvider(text);
        return tp.getPages(width, height, zoom);
    }

}

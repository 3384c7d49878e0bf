/*
 * Checks property tables looked up next to a class's code source, and enum constants resolved
 * through those tables to display names and descriptions. It also checks the values a
 * ResultBuilder joins under the resolved names.
 */
package com.lanvezo.pas.content.commons.util.enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.lanvezo.pas.content.commons.util.jar.PropsLoader;

public class EnumResolutionTest
{
    /**
     * The tests expect DISK_FREE to be fully resolved, DISK_NAME to be resolved by name only, and
     * DISK_USED not to be resolved, as the unresolved lists show.
     */
    enum Disk { DISK_FREE, DISK_NAME, DISK_USED }

    static class DiskResults extends ResultBuilder<Disk>
    {
        DiskResults(EnumResolutionProvider<Disk> resolver)
        {
            super(resolver);
        }

        public Disk[] getResults()
        {
            return new Disk[] { Disk.DISK_FREE, Disk.DISK_NAME };
        }

        public ActionResult createResult(Disk[] results)
        {
            return toActionResult();
        }
    }

    @Test
    public void propertiesOfTheFolderAClassCameFrom()
    {
        assertEquals("diskFree", PropsLoader.getProperties(getClass(), "disknames").getProperty("DISK_FREE"));
        assertNull(PropsLoader.getProperties(getClass(), "NoSuchTable"));
        // Neither a jar nor a folder without a Properties folder has any table.
        assertNull(PropsLoader.getProperties(Test.class, "disknames"));
        assertNull(PropsLoader.getProperties(PropsLoader.class, "disknames"));
    }

    @Test
    public void constantsResolveToNamesAndDescriptions()
    {
        EnumResolutionProvider<Disk> provider = new EnumResolutionProvider<Disk>(getClass(), "Disk");

        assertEquals("diskFree", provider.getName(Disk.DISK_FREE));
        assertEquals("diskFree - Free space in MB", provider.getDescription(Disk.DISK_FREE));
        // A constant without a description gives its name followed by the text null.
        assertEquals("diskName - null", provider.get(Disk.DISK_NAME));
        // Each unresolved constant is listed as CONSTANT=name, one per line, in enum order.
        assertEquals("DISK_USED=diskUsed", provider.GetUnresolvedNames(Disk.values()));
        assertEquals("DISK_NAME=diskName\nDISK_USED=diskUsed", provider.GetUnresolvedDescriptions(Disk.values()));
    }

    @Test
    public void resultBuilderJoinsValuesUnderResolvedNames()
    {
        DiskResults results = new DiskResults(new EnumResolutionProvider<Disk>(getClass(), "Disk"));
        results.add(Disk.DISK_FREE, 10);
        // A null value still takes a slot, so the three values join as 10, an empty item and true.
        results.add(Disk.DISK_FREE, (String) null);
        results.add(Disk.DISK_FREE, true);

        // createResult ignores its array and joins with the default comma. diskName is listed but
        // never added, so it maps to an empty string.
        ActionResult result = results.createResult(results.getResults());

        assertEquals("10,,true", result.map("diskFree"));
        assertEquals("", result.map("diskName"));
        assertEquals("10;;true", results.toActionResult(";").map("diskFree"));
    }
}

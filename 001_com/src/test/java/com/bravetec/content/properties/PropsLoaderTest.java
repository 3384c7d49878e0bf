/*
 * Checks that PropsLoader initializes all eight of its static property tables: each of the eight
 * fields must be non-null once the class has loaded.
 */
package com.bravetec.content.properties;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PropsLoaderTest
{
    @Test
    public void theEightTablesLoad()
    {
        assertNotNull(PropsLoader.ACTIONDESCRIPTIONS);
        assertNotNull(PropsLoader.RETURNCODES);
        assertNotNull(PropsLoader.RESPONSES);
        assertNotNull(PropsLoader.RETURNRESULTS);
        assertNotNull(PropsLoader.JUNIT);
        assertNotNull(PropsLoader.DEFAULT);
        assertNotNull(PropsLoader.INPUTS);
        assertNotNull(PropsLoader.ERRORMESSAGES);
    }
}

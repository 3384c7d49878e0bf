/*
 * Runs an ActionAdapter subclass through the ActionRunner stub, with a map-backed session context
 * and inputs given as name=value text. The first test checks that the input reaches execute and
 * that the result's entries and return code come back as outputs. The second checks that an
 * exception thrown from execute becomes a failed result holding the message and the stack trace.
 */
package com.hp.oo.content.actions.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.bravetec.webservices.extensions.java.types.ActionResult;

import stubs.ActionRunner;
import stubs.MapSessionContext;

public class ActionAdapterTest
{
    /** An action as a library's caller writes it. */
    public static class GreetAction extends ActionAdapter
    {
        @Override
        public ActionResultMap execute(Map<String, String> inputs) throws Exception
        {
            // The input text "name=" gives an empty value rather than a missing key, so get
            // returns "" here and this branch is the failure path.
            if (inputs.get("name").isEmpty())
                throw new Exception("name is required");
            ActionResultMap result = new ActionResultMap();
            result.add(RETURNRESULT, "hello " + inputs.get("name"));
            result.setReturnCode(PASSED);
            return result;
        }
    }

    @Test
    public void inputsReachExecuteAndOutputsComeBack() throws Exception
    {
        ActionResult result = ActionRunner.run(GreetAction.class.getName(), new MapSessionContext(), "name=world");

        assertEquals(0, result.getReturnCode());
        assertEquals("hello world", result.map("returnResult"));
        assertNull(result.getException());
    }

    @Test
    public void anExceptionBecomesFailureWithItsMessage() throws Exception
    {
        ActionResult result = ActionRunner.run(GreetAction.class.getName(), new MapSessionContext(), "name=");

        // A failure is -1, the exception's message becomes returnResult, and the exception text
        // holds the stack trace.
        assertEquals(-1, result.getReturnCode());
        assertEquals("name is required", result.map("returnResult"));
        assertTrue(result.getException().contains("java.lang.Exception: name is required"));
    }
}

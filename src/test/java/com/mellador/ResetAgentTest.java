/*
 * Checks `ResetAgent`'s option handling. `createArgmap` gives a fresh map of defaults,
 * `parseArguments` fills it from a comma-separated key=value string and reports success, and
 * `premain` leaves its built command in a static field.
 */
package com.mellador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class ResetAgentTest {
    @Test
    void noOptionsKeepTheDefaults() {
        Map<String, Object> argmap = ResetAgent.createArgmap();
        assertTrue(ResetAgent.parseArguments(argmap, null));
        // A second `createArgmap` call gives the expected defaults, so null options must leave
        // every entry unchanged.
        assertEquals(ResetAgent.createArgmap(), argmap);
    }

    @Test
    void eachOptionIsStoredWithTheTypeOfItsDefault() {
        Map<String, Object> argmap = ResetAgent.createArgmap();
        assertTrue(ResetAgent.parseArguments(argmap, "iterations=7,terminateVM=yes,action=compile"));
        assertEquals(7, argmap.get("iterations"));
        // Text other than "true" makes a boolean false
        assertEquals(false, argmap.get("terminateVM"));
        assertEquals("compile", argmap.get("action"));
    }

    @Test
    void aBadEntryStopsParsingAndKeepsWhatCameBefore() {
        for (String bad : new String[] {"iterations", "unknown=1", "iterations=x"}) {
            Map<String, Object> argmap = ResetAgent.createArgmap();
            // Each bad entry fails: a key without '=', an unknown key and a non-number for an int.
            // The earlier timeinterval is kept and the later action is not applied.
            assertFalse(ResetAgent.parseArguments(argmap, "timeinterval=10," + bad + ",action=x"), bad);
            assertEquals(10, argmap.get("timeinterval"), bad);
            assertEquals("reset", argmap.get("action"), bad);
        }
    }

    @Test
    void premainBuildsTheCommandFromTheOptions() {
        ResetAgent.premain("javaclass=Foo,javamethod=bar,action=compile,terminateVM=false", null);
        // Class and method are joined by a dot inside braces, followed by the action in
        // parentheses.
        assertEquals("{Foo.bar}(compile)", ResetAgent.command);
    }
}

/*
 * Runs the example ticker program in a separate JVM with the packaged agent attached, then judges
 * from its output whether the agent ended the program early. `run` uses the current `java.home` so
 * the child JVM uses the same runtime, and fails with the whole output if the exit status is not
 * 0.
 */
package com.mellador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import org.junit.jupiter.api.Test;

class ResetAgentIT {
    // Starts examples/Ticker.java under the packaged agent, checks it ended with status 0 and
    // returns what it printed
    private static List<String> run(String options) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-javaagent:target/reset-agent.jar=" + options,
                "examples/Ticker.java").redirectErrorStream(true).start();
        // All output is read before `waitFor` so the child never blocks on a full pipe; stderr was
        // merged, so agent messages appear here too.
        List<String> lines = new String(p.getInputStream().readAllBytes()).lines().toList();
        assertEquals(0, p.waitFor(), String.join("\n", lines));
        return lines;
    }

    @Test
    void endsTheProgramAfterTheLastCommand() throws Exception {
        List<String> lines = run("iterations=2,timeinterval=300");
        assertTrue(lines.contains("Tracing: [javaagent] will reset every 300ms 2 times"));
        // Two resets 300ms apart finish long before ten 500ms ticks, about 5 s, so a missing
        // "done" shows the program was ended.
        assertFalse(lines.contains("done"));
    }

    @Test
    void letsTheProgramRunOnWithoutTerminateVM() throws Exception {
        assertTrue(run("iterations=2,timeinterval=300,terminateVM=false").contains("done"));
    }
}

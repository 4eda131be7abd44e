package com.mellador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import org.junit.jupiter.api.Test;

class ResetAgentIT {
    private static List<String> lines;

    // Starts examples/Ticker.java under the packaged agent and returns its exit status
    private static int run(String options) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-javaagent:target/reset-agent.jar=" + options,
                "examples/Ticker.java").redirectErrorStream(true).start();
        lines = new String(p.getInputStream().readAllBytes()).lines().toList();
        return p.waitFor();
    }

    @Test
    void endsTheProgramAfterTheLastCommand() throws Exception {
        assertEquals(0, run("iterations=2,timeinterval=300"), String.join("\n", lines));
        assertTrue(lines.contains("Tracing: [javaagent] will reset every 300ms 2 times"));
        assertFalse(lines.contains("done"));
    }

    @Test
    void letsTheProgramRunOnWithoutTerminateVM() throws Exception {
        assertEquals(0, run("iterations=2,timeinterval=300,terminateVM=false"));
        assertTrue(lines.contains("done"));
    }
}

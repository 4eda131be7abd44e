/*
 * A Java agent that reads comma-separated key=value options over a map of typed defaults and
 * copies them into static fields. It then starts a daemon timer that repeatedly passes a command
 * string built from the options to Compiler.command. After the set number of runs the timer stops
 * and can also end the JVM. The static fields must be filled before the TimerTask is built,
 * because the task copies iterations and terminateVM when it is created.
 */
package com.mellador;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class ResetAgent {
    static int      intervalMs;
    static int      iterations;
    static boolean  terminateVM;
    static String command;

    /**
     * The keys are the only accepted option names, and each default's type decides how
     * parseArguments converts an override: Integer, Boolean or String.
     */
    static Map<String, Object> createArgmap() {
        return new HashMap<String, Object>() {
            {
                put("timeinterval", 3000);
                put("iterations", 5);
                put("terminateVM", true);
                put("action", "reset");
                put("javaclass", "*");
                put("javamethod", "*");
            }
        };
    }

    // argument strings should be in a format "key=value,key=value" without spaces
    static boolean parseArguments(Map<String, Object> argmap, String agentArgs) {
        // No options given: keep the defaults
        if (agentArgs == null) {
            return true;
        }
        // For example "iterations=3,terminateVM=false" gives two pairs; a piece such as "x=" or
        // "a=b=c" does not split into exactly two parts and is rejected.
        String[] commands = agentArgs.split(",");
        for (String s : commands) {
            String[] args = s.split("=");
            if (args.length != 2) {
                System.err.println("Error: [javaagent] Options are comma separated strings.");
                System.err.println("Each string has a format 'key=value'");
                System.err.println("This one is wrong: " + s);
                System.err.println("Stop processing more arguments");
                return false;
            }
            // An unknown key fails the parse, but pairs applied before it stay in argmap.
            Object defaultValue = argmap.get(args[0]);
            if (defaultValue == null) {
                System.err.println("Error: [javaagent] Unknown parameter: " + args[0]);
                return false;
            }
            if (defaultValue.getClass().equals(Integer.class)) {
                try {
                    int intValue = Integer.parseInt(args[1]);
                    Object old = argmap.put(args[0], intValue);
                    System.out.println("Tracing: [javaagent] option " + args[0] +
                            " with default value " + old + " got a new value " + intValue);
                } catch (Exception e) {
                    System.err.println("Error: [javaagent] Option " + args[0] +
                            " expects an int value, but received " + args[1]);
                    System.err.println("Stop processing more arguments");
                    return false;
                }
            } else if (defaultValue.getClass().equals(Boolean.class)) {
                try {
                    // Boolean.parseBoolean does not throw: any text other than "true" (ignoring
                    // case) gives false, so "yes" sets false.
                    boolean boolValue = Boolean.parseBoolean(args[1]);
                    Object old = argmap.put(args[0], boolValue);
                    System.out.println("Tracing: [javaagent] option " + args[0] +
                            " with default value " + old + " got a new value " + boolValue);
                } catch (Exception e) {
                    System.err.println("Error: [javaagent] Option " + args[0] +
                            " expects a boolean value, but received " + args[1]);
                    System.err.println("Stop processing more arguments");
                    return false;
                }
            } else if (defaultValue.getClass().equals(String.class)) {
                Object old = argmap.put(args[0], args[1]);
                System.out.println("Tracing: [javaagent] option " + args[0] +
                        " with default value " + old + " got a new value " + args[1]);
            }
        }
        // The count is every comma-separated piece, and it is printed only when all of them
        // succeeded.
        System.out.println("Tracing: [javaagent] " + (commands.length) + " parameters were processed");
        return true;
    }

    public static final void premain(String agentArgs, Instrumentation inst) {
        Map<String, Object>      argmap = createArgmap();
        // Process and extract agent parameters
        parseArguments(argmap, agentArgs);
        try {
            // The casts unbox values whose types parseArguments kept the same as the defaults.
            intervalMs  = (int)argmap.get("timeinterval");
            iterations   = (int)argmap.get("iterations");
            terminateVM   = (boolean)argmap.get("terminateVM");
            // With the defaults this gives "{*.*}(reset)".
            command = "{"+argmap.get("javaclass")+"."+argmap.get("javamethod") +
                    "}("+argmap.get("action")+")";
        } catch (Exception e) {
            // There is nothing to do, it should never happen
            System.out.println("All errors should have been caught in parse_arguments. Exiting");
            return;
        }
        System.out.println("Tracing: [javaagent] Final Options " + argmap.toString());
        System.out.println("Tracing: [javaagent] will reset every " + intervalMs + "ms " + iterations + " times");
        // Because the timer thread is a daemon, it does not keep the JVM alive. The first run
        // comes after intervalMs, then one every intervalMs, so with the defaults the fifth run is
        // at about 15000 ms.
        new Timer("javaagent", true).schedule(new TimerTask() {
            private int counter = 0;
            private final int limit = iterations;
            private final boolean terminate = terminateVM;

            @Override
            public void run() {
                counter++;
                Compiler.command(command);
                // The counter is compared with equality, so a limit of 0 or less is never reached
                // and the task runs until the JVM ends.
                if (counter == limit) {
                    // cancel stops later runs, and System.exit is called only when terminateVM was
                    // true.
                    cancel();
                    if (terminate) {
                        System.exit(0);
                    }
                }
            }
        }, intervalMs, intervalMs);
    }
}

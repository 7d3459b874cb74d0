/*
 * The start: launches MainActivity under Robolectric, Android's host here, and replays the calls
 * file named by -Dcalls line by line through DeviceHost, printing each answer and what the device
 * shows (README).
 */
package com.synelor.app;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        // Robolectric's own notes on standard output are left out.
        PrintStream console = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(System.out);
        DeviceHost host = new DeviceHost(console::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            host.line(line);
        }
    }
}

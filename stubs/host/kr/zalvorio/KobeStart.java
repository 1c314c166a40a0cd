/*
 * The start: runs the app under Robolectric through HostDevice and plays the file that the system
 * property kobe.script names, one JSON array per line, printing each line ("> ...") and then what
 * the app handed back.
 */
package kr.zalvorio;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KobeStart {
    @Test
    public void play() throws Exception {
        HostDevice device = new HostDevice();
        device.start().forEach(System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("kobe.script", "start-example.jsonl")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            device.play(line).forEach(System.out::println);
        }
    }
}

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class cm_docker_statsTest
{
    // Starts the program as its users do: own java process in target/classes, class path "." only
    static String run(String... args) throws Exception
    {
        String[] cmd = {System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "-cp", ".", "cm_docker_stats"};
        String[] all = new String[cmd.length + args.length];
        System.arraycopy(cmd, 0, all, 0, cmd.length);
        System.arraycopy(args, 0, all, cmd.length, args.length);
        Process process = new ProcessBuilder(all).directory(new File("target/classes")).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out.trim();
    }

    @Test
    public void startDispatchesOperation() throws Exception
    {
        assertEquals("ERROR: Invalid operation.", run());
        assertEquals("ERROR: Unsupported operation = 7", run("7"));
    }
}

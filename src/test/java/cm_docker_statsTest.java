/*
 * Tests cm_docker_stats end to end by launching it as its own JVM and comparing its trimmed
 * standard output with expected text. The container tests first start the stub engine on a Unix
 * socket, wait for the socket file to appear, run the program against that socket path, and
 * destroy the engine in a finally block. The TemporaryFolder rule gives each test a fresh folder,
 * so socket files from one test never reach another.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class cm_docker_statsTest
{
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Starts the program as its users do: own java process in target/classes, class path "." only
    static String run(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(JAVA, "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "-cp", ".", "cm_docker_stats"));
        cmd.addAll(List.of(args));
        Process process = new ProcessBuilder(cmd).directory(new File("target/classes")).start();
        // Standard output is read to the end before waitFor; standard error is never read, so only
        // text printed to standard output can match.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        // Trimming drops the trailing newline, so the expected strings leave it out.
        return out.trim();
    }

    static Process startEngine(File socket, String... containers) throws Exception
    {
        // Runs the stub as a single source file, so the relative path stubs/ must resolve from the
        // test's working directory; each container argument is ID:NAME:STATE.
        List<String> cmd = new ArrayList<>(List.of(JAVA, "stubs/DockerEngine.java", socket.getPath()));
        cmd.addAll(List.of(containers));
        Process engine = new ProcessBuilder(cmd).inheritIO().start();
        // Polls up to 200 times at 50 ms, about 10 seconds, then returns even if the socket never
        // appeared.
        for (int i = 0; i < 200 && !socket.exists(); i++) Thread.sleep(50);
        return engine;
    }

    @Test
    public void startDispatchesOperation() throws Exception
    {
        assertEquals("ERROR: Invalid operation.", run());
        assertEquals("ERROR: Unsupported operation = 7", run("7"));
    }

    @Test
    public void containerInfoListsRunningContainers() throws Exception
    {
        File socket = new File(folder.getRoot(), "docker.sock");
        Process engine = startEngine(socket, "id1:web:running", "id2:db:running", "id3:old:exited");
        try {
            // The program queries containers/json?all=false, so the stub drops the exited id3, and
            // the running ones print as id=name joined by commas.
            assertEquals("id1=web,id2=db", run("1", "NA", socket.getPath()));
        }
        finally {
            engine.destroy();
        }
    }

    @Test
    public void containerInfoReportsErrors() throws Exception
    {
        File socket = new File(folder.getRoot(), "docker.sock");
        File none = new File(folder.getRoot(), "none.sock");
        Process engine = startEngine(socket, "id3:old:exited");
        try {
            // Only an exited container exists, so the stub answers with an empty list.
            assertEquals("ERROR: Container list is empty for docker command (curl --unix-socket " + socket + " http://docker/containers/json?all=false)",
                         run("1", "NA", socket.getPath()));
            // A path the stub does not serve gives its 404 body, printed on the line after the
            // error.
            assertEquals("ERROR: Unsupported docker API (http://docker/v0/none)\n{\"message\":\"page not found\"}",
                         run("1", "http://docker/v0/none", socket.getPath()));
            // none.sock is never created; "containers" is accepted here in place of "1".
            assertEquals("ERROR: Unable to get response from docker command (curl --unix-socket " + none + " http://docker/containers/json?all=false)",
                         run("containers", "NA", none.getPath()));
        }
        finally {
            engine.destroy();
        }
    }
}

/*
 * Lists the running Docker containers by calling the Docker engine API over its Unix socket with
 * curl, then prints them as one line of id=name pairs. main first loads the JSON library jar at
 * runtime, and startMonitor then reads the operation number and optional URL and socket overrides
 * from args and dispatches. getContainerInfo builds the curl argument array, runs it through
 * runCommand(String[]) and parses the JSON. Every outcome, including each failure, is printed to
 * standard output as a line starting with ERROR rather than thrown.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 Class cm_docker_stats
 implements below OPERATIONS (for the same you need to add in operationId):
    1 = getContainerInfo
 */
public class cm_docker_stats
{
    /**
     * Parent of the working directory, so running from /opt/mon/bin gives /opt/mon, and main looks
     * for /opt/mon/lib/json_simple-1.1.jar.
     */
    private static String CAV_MON_HOME            = new File(System.getProperty("user.dir")).getParentFile().toString();

    private static String ERROR                   = "ERROR: ";
    /**
     * getContainerInfo splits this on spaces into the two tokens curl and --unix-socket, then
     * appends the socket path and URL as separate arguments.
     */
    private static String dockerCmd               = "curl --unix-socket";

    private String dockerSocketFile               = "/var/run/docker.sock";
    /**
     * In the Docker API, all=false returns only running containers.
     */
    private String dockerUrl                      = "http://docker/containers/json?all=false";


    public static void main (String[] args)
    {
        String jar = CAV_MON_HOME + File.separator + "lib" + File.separator + "json_simple-1.1.jar";
        try {
            // The jar must be on the class path before any JSON class is used, which is why the
            // monitor object is only created after this succeeds.
            loadJar(jar);
        }
        catch (Exception e) {
            System.out.println(ERROR + "Unable to load jar (" + jar + ")\nException = " + e);
            return;
        }

        cm_docker_stats monitor = new cm_docker_stats();
        monitor.startMonitor(args);
    }


    private void startMonitor(String[] args)
    {
        if (args == null || args.length == 0) {
            System.out.println(ERROR + "Invalid operation.");
            return;
        }

        int operationId = 1;

        // If the first parameter is not a number, operation 1 is used
        try {
            // A non-numeric first argument such as abc leaves operationId at 1, so it still runs
            // getContainerInfo.
            operationId = Integer.parseInt(args[0]);
        }
        catch (NumberFormatException e) {
        }


        if (args.length > 1) {
            // NA is a placeholder that keeps the default, so a caller can override only the socket
            // by passing NA as the URL.
            if (!args[1].equals("NA")) {
                this.dockerUrl = args[1];
            }
        }

        if (args.length > 2) {
            if (!args[2].equals("NA")) {
                this.dockerSocketFile = args[2];
            }
        }

        switch (operationId)
        {
            case 1:
                getContainerInfo();
                break;

            default:
                System.out.println(ERROR + "Unsupported operation = " + operationId);
        }
    }


    // 1 = getContainerInfo
    private void getContainerInfo()
    {
        // Used only in messages, because execution goes through the array, which exec does not
        // re-split on spaces.
        String cmd = dockerCmd + " " + dockerSocketFile + " " + dockerUrl;
        String[] baseCmd = dockerCmd.split(" ");
        String[] cmdArr = Arrays.copyOf(baseCmd, baseCmd.length + 2);
        cmdArr[baseCmd.length] = dockerSocketFile;
        cmdArr[baseCmd.length + 1] = dockerUrl;
        String cmdOutput = null;
        try {
            cmdOutput = runCommand(cmdArr);
            if (cmdOutput == null) {
                System.out.println(ERROR + "Unable to get response from docker command (" + cmd + ")");
                return;
            }

            // runCommand adds this prefix when curl exits non-zero, so the text is already a
            // complete error line.
            if (cmdOutput.startsWith(ERROR) == true) {
                System.out.println(cmdOutput);
                return;
            }

            // Docker answers an unknown API path with plain text, which would fail to parse as
            // JSON, so it is caught first.
            if (cmdOutput.contains("page not found")) {
                System.out.println(ERROR + "Unsupported docker API (" + dockerUrl + ")\n" + cmdOutput);
                return;
            }

            JSONParser parser = new JSONParser();
            // If the top-level JSON is an object rather than an array, the cast throws
            // ClassCastException, which is reported by the outer catch.
            JSONArray array = (JSONArray) parser.parse(cmdOutput);
            if (array == null || array.isEmpty()) {
                System.out.println(ERROR + "Container list is empty for docker command (" + cmd + ")");
                return;
            }

            StringBuilder sb = new StringBuilder();
            for (Iterator i = array.iterator(); i.hasNext(); ) {
                JSONObject obj = (JSONObject) i.next();
                // Handled per entry, so an entry that lacks Id or Names or has an empty Names list
                // is skipped instead of dropping the whole list.
                try {
                    String id = (String) obj.get("Id");
                    JSONArray names = (JSONArray) obj.get("Names");
                    String name = (String) names.get(0);
                    // Docker names start with a slash, so /web becomes web, giving output such as
                    // abc=web,def=db.
                    name = name.substring(1);
                    sb.append(id).append("=").append(name).append(",");
                }
                catch (Exception e) {
                    continue;
                }
            }

            if (sb.length() > 0) {
                // Drops the trailing comma; println then adds a second newline after the explicit
                // one.
                sb.setLength(sb.length() - 1);
                sb.append("\n");
                System.out.println(sb);
            }
            else {
                // Reached when the array had entries but none produced a pair.
                System.out.println(ERROR + "Unable to parse response for docker command (" + cmd + ")");
            }
        }
        catch (Exception e) {
            System.out.println(ERROR + "Unable to parse response for docker command (" + cmd + ")\nException = " + e);
            return;
        }
    }


    private String runCommand(String[] cmdArr)
    {
        Process process = null;
        InputStream is  = null;
        StringBuilder sb = new StringBuilder();
        try {
            process = Runtime.getRuntime().exec(cmdArr);
            // Closing the child's stdin means curl sees end of input at once.
            process.getOutputStream().close();

            is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String str;
            while ((str = br.readLine()) != null) sb.append(str).append("\n");
            // Empty stdout returns null before the exit code is read, so a curl failure that
            // writes only to stderr reaches the caller as no response.
            if (sb.length() == 0) return null;

            // stdout has been read to the end first, so the child cannot block on a full output
            // pipe while this waits.
            int exitCode = process.waitFor();
            String data = sb.toString();
            // For example, curl exit code 7 yields ERROR: ExitCode=7, followed by the output.
            if (exitCode != 0) data = ERROR + "ExitCode=" + exitCode + ", " + data;
            return data;
        }
        catch (Exception e) {
            // Any exec, read or wait failure, including curl not being installed, comes back as
            // null.
            return null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
            // For a finished process this does nothing; on an exception path it stops the child.
            if (process != null) process.destroy();
        }
    }


    private String runCommand(String cmd)
    {
        Process process = null;
        InputStream is  = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Chooses a command interpreter by operating system name, so cmd is parsed by that
            // shell rather than split by exec.
            String os = System.getProperty("os.name").trim().toLowerCase();
            if (os.startsWith("win")) {
                // On Windows the string goes to exec as one line, which splits it on whitespace.
                String winCmd = "CavMonCmd /C " + cmd;
                process = Runtime.getRuntime().exec(winCmd);

                // Close the output stream
                OutputStreamWriter osw = new OutputStreamWriter(process.getOutputStream());
                osw.flush();
                osw.close();
            }
            else if (os.startsWith("sunos")) {
                String[] cmdArr = {"/bin/bash", "-c", cmd};
                process = Runtime.getRuntime().exec(cmdArr);
            }
            else if (os.startsWith("hp-ux")) {
                String[] cmdArr = {"/usr/bin/ksh", "-c", cmd};
                process = Runtime.getRuntime().exec(cmdArr);
            }
            else {
                String[] cmdArr = {"/bin/sh", "-c", cmd};
                process = Runtime.getRuntime().exec(cmdArr);
            }

            if (process == null) return null;
            is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            // Read the output of the BufferedReader...
            String str;
            while ((str = br.readLine()) != null) sb.append(str).append("\n");
            // The same rules as the array version apply: null for empty output, and an ERROR
            // prefix on a non-zero exit.
            if (sb.length() == 0) return null;

            // Check return value of cmd, if not zero then return error message
            int exitCode = process.waitFor();
            String data = sb.toString();
            if (exitCode != 0) data = ERROR + "ExitCode=" + exitCode + ", " + data;
            return data;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
            if (process != null) process.destroy();
        }
    }


    public static void loadJar(String path) throws Exception
    {
        try {
            ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
            Class sysLoaderClass = sysLoader.getClass();
            // getDeclaredMethod searches only the loader's own class, so this depends on the
            // running JVM's system loader class declaring the method, and setAccessible lifts the
            // access check.
            Method method = sysLoaderClass.getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
            method.setAccessible(true);
            method.invoke(sysLoader, path);
        }
        catch (Exception e) {
            // Rethrown unchanged so main can print the jar path and exception and stop.
            throw e;
        }
    }
}

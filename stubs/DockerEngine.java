// A plain stand-in for the Docker Engine API, not the Engine: it serves only GET /containers/json on a Unix socket.
// Usage: java stubs/DockerEngine.java SOCKET_FILE ID:NAME:STATE ...
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.StringJoiner;

public class DockerEngine
{
    public static void main(String[] args) throws Exception
    {
        Path socketFile = Path.of(args[0]);
        Files.deleteIfExists(socketFile);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socketFile));
        while (true) {
            try (SocketChannel channel = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8));
                String[] target = in.readLine().split(" ")[1].split("\\?", 2);
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                }

                String status = "404 Not Found";
                String body = "{\"message\":\"page not found\"}";
                if (target[0].equals("/containers/json")) {
                    // Only the exact pair all=true lists stopped containers, whereas the Docker
                    // Engine API also counts values such as all=1 as true.
                    boolean all = target.length > 1 && Arrays.asList(target[1].split("&")).contains("all=true");
                    StringJoiner list = new StringJoiner(",", "[", "]");
                    for (int i = 1; i < args.length; i++) {
                        String[] container = args[i].split(":");
                        if (all || container[2].equals("running")) {
                            // Each container holds only Id, Names and State, unlike the Engine,
                            // which also returns Image, Status and more.
                            list.add("{\"Id\":\"" + container[0] + "\",\"Names\":[\"/" + container[1] + "\"],\"State\":\"" + container[2] + "\"}");
                        }
                    }
                    status = "200 OK";
                    body = list.toString();
                }

                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
                channel.write(ByteBuffer.wrap((head + body).getBytes(StandardCharsets.UTF_8)));
            }
        }
    }
}

/*
 * STAND-IN: a plain central server, not the real one, so that the collector can be run and
 * tested here. Usage: CentralServer <port> <order file>
 */
package standin;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class CentralServer {

    /** What the server received, one printed line each. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final File orderFile;

    public CentralServer(int port, File orderFile) throws IOException {
        this.orderFile = orderFile;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/rc/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getQuery().replaceFirst("^id=", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer = new byte[0];
        switch (exchange.getRequestURI().getPath()) {
            case "/rc/poll":
                answer = poll(id);
                break;
            case "/rc/status":
                print("STATUS " + id + " " + new String(body, StandardCharsets.UTF_8));
                break;
            case "/rc/logs":
                print("LOGS " + id + " " + body.length + " bytes");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** One upgrade order for module 10 when the order file is there (then deleted), else none. */
    private synchronized byte[] poll(String id) throws IOException {
        ArrayList<DataContainer> containers = new ArrayList<>();
        if (orderFile.exists()) {
            Properties order = new Properties();
            try (FileInputStream in = new FileInputStream(orderFile)) {
                order.load(in);
            }
            for (String key : order.stringPropertyNames()) {
                if (key.endsWith("_ALLOWED_FILES")) {
                    order.put(key, new ArrayList<>(Arrays.asList(order.getProperty(key).split(","))));
                }
            }
            orderFile.delete();
            containers.add(new DataContainer(10, id, order));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(containers);
        }
        return bytes.toByteArray();
    }

    private void print(String line) {
        System.out.println(line);
        received.add(line);
    }

    public static void main(String[] args) throws IOException {
        new CentralServer(Integer.parseInt(args[0]), new File(args[1]));
    }
}

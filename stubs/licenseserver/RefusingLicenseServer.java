// Stand-in for the vendor's license server, which can't be had here: it refuses every request,
// answering 404 {"status":"not_found"}. Start it with: java -cp target/classes licenseserver.RefusingLicenseServer [port]
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RefusingLicenseServer
{
  /** Starts the server on 127.0.0.1 at {@code port} (0 picks a free one). */
  public static HttpServer start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      byte[] body = "{\"status\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getRequestBody().readAllBytes();
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(404, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8377);
    System.out.println("License server stand-in refusing every request on http://127.0.0.1:" + server.getAddress().getPort());
  }
}

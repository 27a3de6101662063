/*
 * Posts a JSON body to a path under the license server's base URL and returns the status code and
 * body as a Response; one HttpClient per instance uses a 10-second connect timeout, and each
 * request has a 15-second timeout.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** HTTP transport to the license server; the base URL can be pointed elsewhere with -Dfendeto.licenseServer=URL. */
final class DefaultLicenseClient implements LicenseClient {
	static final String SERVER_PROPERTY = "fendeto.licenseServer";
	private static final String DEFAULT_SERVER = "https://licensing.vendor.example/api";

	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	@Override
	public Response activate(String serverUrl, String body) throws IOException {
		// The property is read on every call, so a change takes effect on the next request;
		// serverUrl is appended to the base as a path, such as /verify.
		String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + serverUrl))
				.timeout(Duration.ofSeconds(15))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
				.build();
		try {
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			return new Response(response.statusCode(), response.body());
		} catch (InterruptedException e) {
			// Sets the interrupt flag again before wrapping the interruption in an IOException, so
			// callers can still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		}
	}
}

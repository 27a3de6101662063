/*
 * Abstracts the transport that posts an activation body to a license server URL and hands back the
 * status code and body.
 */
package unnamed;

import java.io.IOException;

/** Transport to the license server. */
public interface LicenseClient {
	Response activate(String serverUrl, String body) throws IOException;

	final class Response {
		public final int statusCode;
		public final String body;

		public Response(int statusCode, String body) {
			this.statusCode = statusCode;
			// A null body becomes empty, so callers can parse or log it without null checks.
			this.body = body == null ? "" : body;
		}
	}
}

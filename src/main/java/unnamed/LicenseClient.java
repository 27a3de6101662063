package unnamed;

import java.io.IOException;

/** Transport to the license server. */
public interface LicenseClient {
	ActivationResponse activate(String serverUrl, String body) throws IOException;

	final class ActivationResponse {
		public final int statusCode;
		public final String body;

		public ActivationResponse(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body == null ? "" : body;
		}
	}
}

package android.com.ideateca.service.store.requests;

/**
 * Outcome of a request's background work: a response on success, an error message on failure.
 */
public class RequestResponse {

	private boolean success;
	private Object response;
	private String error;

	/**
	 * Subclasses fix the pairing: success has a response and a null error, failure a null response
	 * and an error.
	 */
	protected RequestResponse(boolean success, Object response, String error) {
		this.success = success;
		this.response = response;
		this.error = error;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getResponse() {
		return response;
	}

	public String getError() {
		return error;
	}
}

/*
 * Failed RequestResponse: no response, only the given error message.
 */
package android.com.ideateca.service.store.requests;

public class RequestResponseError extends RequestResponse {

	public RequestResponseError(String error) {
		super(false, null, error);
	}
}

/*
 * Successful RequestResponse holding the given response and no error.
 */
package android.com.ideateca.service.store.requests;

public class RequestResponseSuccess extends RequestResponse {

	public RequestResponseSuccess(Object response) {
		super(true, response, null);
	}
}

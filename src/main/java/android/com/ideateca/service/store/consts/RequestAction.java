/*
 * String names for four billing request actions, kept as constants so each has one shared
 * spelling.
 */
package android.com.ideateca.service.store.consts;

public class RequestAction {

	public final static String CHECK_BILLING_SUPPORTED_REQUEST = "CHECK_BILLING_SUPPORTED";
	public final static String REQUEST_PURCHASE_REQUEST = "REQUEST_PURCHASE";
	public final static String GET_PURCHASE_INFORMATION_REQUEST = "GET_PURCHASE_INFORMATION";
	public final static String CONFIRM_NOTIFICATIONS_REQUEST = "CONFIRM_NOTIFICATIONS";
}

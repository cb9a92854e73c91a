package android.com.ideateca.service.store.consts;

public class ApiVersion {

	/**
	 * The version of the In-Billing API used by the application.
	 */
	public static final int API_VERSION_1 = 1;
	public static final int API_VERSION_2 = 2;
	/**
	 * The requests here all call the billing service with version 3.
	 */
	public static final int API_VERSION_3 = 3;
}

package android.com.ideateca.service.store.consts;

/**
 * Item type strings for the billing service; "inapp" covers both consumable and non-consumable
 * products.
 */
public class ItemTypes {

	/**
	 * A request parameter for getSkuDetails API of Google Play Billing v3
	 * required by Google In-app Billing V3 
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBSCRIPTION = "subs";
}

/**
 * The billing state saved in the record "SMS_HYTX_ZHENII" after the purchase
 * fields (GameCanvas loadFlags / serializeFlags).
 */
public final class SmsState {

	public static boolean enabled;

	// one entry per shop page 0..18, set when that page was paid;
	// loadFlags fills it in place, so it is allocated once here
	public static byte[] values = new byte[19];
}

/*
 * Stand-in for the SMS billing service the game charged its paid offers through
 * (ShopDialog). The real service sent a premium SMS through the operator; it is
 * not part of this build and is not rebuilt.
 * This stand-in sends nothing and answers unpaid. Only a test's own code may set
 * paid; no setting, key, date or start option of the game sets it.
 */
public final class SmsBilling
{
	// set only by tests
	public static boolean paid = false;

	// asks the service to charge one billing point (the shop page); true when paid
	public static boolean charge(int point)
	{
		return paid;
	}
}

// A plain stand-in for the store's billing, which can't be had here: every purchase answers
// unpaid. Only a test's own call to setPaidForTesting(true) makes it answer paid; nothing in the
// app calls it.
package billing;

public class Billing
{
	private static boolean paid = false;

	public static void setPaidForTesting(boolean value)
	{
		paid = value;
	}

	/** Returns whether the product was paid for. */
	public static boolean purchase(String productId)
	{
		return paid;
	}
}

package mm.purchasesdk;

/**
 * Test side only: a fresh MM stand-in for each test, and orders paid when a test asks.
 */
public class MMPayment {
	public static void reset(boolean _paying) {
		Purchase.instance = null;
		Purchase.paying = _paying;
	}
}

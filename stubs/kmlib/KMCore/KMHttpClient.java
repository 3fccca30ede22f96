package kmlib.KMCore;

/**
 * Stand-in for the handset's SMS billing client, which this machine cannot reach. It always
 * answers unpaid (a result below 2); only a test's own call to setPaid makes it answer paid.
 */
public class KMHttpClient {

	private static boolean paid = false;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public void init() {
	}

	/** Returns the billing result: 2 for a paid message, 1 for an unpaid one. */
	public int send(int type, String code) {
		return paid ? 2 : 1;
	}
}

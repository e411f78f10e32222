/**
 * Stand-in for the phone's billing service, which cannot be had here. It answers every purchase
 * unpaid; only a test's own call to setPaid makes it answer paid.
 */
public final class Billing {

    private static boolean paid = false;

    /** Asks for purchase item; true when it was paid. */
    public static boolean pay(int item) {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}

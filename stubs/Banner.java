/**
 * Stand-in for an outside SDK's check of the product code, called once at start. The SDK cannot be
 * had here; this stand-in only takes the code and lets the game go on, as the SDK's check does.
 */
public final class Banner {

    public void verify(String productCode) {
    }
}

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The overlay over the whole frame: the text pages of title entries 4 and 5, and the purchase
 * offers, which ask the billing service and hand on to GameScreen.applyReward / declineReward.
 */
public final class Camera {

    public static int overlayFrames;   // Frames the overlay still takes; 0 closes it
    public static int scroll;          // How far a text page has scrolled
    public static int scrollEnd;       // Where it stops
    private static int item;           // The purchase offered, 0 for a text page
    private GameScreen ui;
    private StringTable texts;         // Offers for items 1..14, then the two pages

    public Camera(GameScreen ui) {
        this.ui = ui;
    }

    public final void load(ImageBank bank) throws IOException {
        texts = new StringTable(bank.next());
    }

    /** Shows a text page for n frames; 0 closes the overlay. */
    public static void setMode(int n) {
        overlayFrames = n;
        item = 0;
    }

    /** Offers purchase item (1..14). */
    public final void switchScene(int item, boolean b1, boolean b2) {
        // 17413 frames at 80 ms each is about 23 minutes, so the offer waits for a key.
        setMode(17413);
        Camera.item = item;
        DataTable.resetInput();
    }

    public final void paint(Graphics g) {
        overlayFrames--;
        DataTable.fillScreen(0);
        g.setColor(0xffffff);
        if (item > 0) {
            drawText(g, texts.lookup(item - 1), 100);
            GameScreen.drawLeftLabel("购买", -1);
            GameScreen.drawRightLabel("返回", -1);
            // The keys under the left (buy) and right (back) labels are -6 and -7.
            switch (DataTable.keyState) {
                case -6:
                case -5:
                case 53: {
                    // Copied first because setMode(0) clears item before applyReward runs.
                    int bought = item;
                    if (Billing.pay(bought)) {
                        setMode(0);
                        ui.applyReward(bought);
                    } else {
                        ui.declineReward(bought);
                    }
                    break;
                }
                case -7:
                    ui.declineReward(item);
                    break;
            }
            return;
        }
        // Title entry 5's page is the one that scrolls further.
        drawText(g, texts.lookup(scrollEnd > 6 ? 15 : 14), 20 - scroll);
        if (scroll < scrollEnd)
            scroll++;
        // Any key press closes a text page.
        if (DataTable.keyState != 268435455)
            setMode(0);
    }

    private void drawText(Graphics g, String text, int y) {
        // 220 pixels leaves a 10-pixel margin each side of the 240-pixel screen. Lines are 18
        // pixels apart.
        byte[] lines = StringTable.wrapLines(text, 220, 60);
        int start = 0;
        for (int k = 0; k < lines[0]; k++) {
            g.drawSubstring(text, start, lines[k + 1], 10, y + k * 18, 20);
            start += lines[k + 1];
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A packed resource of one kind, "/" + kind + ".bin": a short count, then each entry as an int
 * length and its bytes. Image kinds ('p', 'h', 'm', 'b', 'u') hold PNGs decoded on demand; data
 * kinds ('r', 's', 'd') hand out their entries as streams.
 */
public final class ImageBank {

    public Image image;           // The image that get returned last
    private byte[][] entries;
    private Image[] images;
    private int position;         // Entry that next() returns
    private DataInputStream open;

    public ImageBank(char kind, int count, int x) throws IOException {
        // The whole file is read into memory at once. Decoding waits for get.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + kind + ".bin"));
        entries = new byte[in.readShort()][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new byte[in.readInt()];
            in.readFully(entries[i]);
        }
        in.close();
        images = new Image[entries.length];
    }

    public final Image get(int i) {
        // Each image is decoded once and kept until release.
        if (images[i] == null)
            images[i] = Image.createImage(entries[i], 0, entries[i].length);
        return image = images[i];
    }

    public final int imageWidth(int i) {
        return get(i).getWidth();
    }

    public final int imageHeight(int i) {
        return get(i).getHeight();
    }

    /** Drops the decoded images; get decodes them again. */
    public final void release() {
        images = new Image[entries.length];
        image = null;
    }

    public final DataInputStream next() {
        // Entries are handed out in order, and position never rewinds.
        return openStream(position++);
    }

    public final DataInputStream openStream(int i) {
        // Only one stream is open at a time: opening another closes the last.
        close();
        return open = new DataInputStream(new ByteArrayInputStream(entries[i]));
    }

    public final void close() {
        try {
            if (open != null)
                open.close();
        } catch (IOException e) {
        }
        open = null;
    }
}

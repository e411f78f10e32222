import java.io.DataInputStream;
import java.io.IOException;

/**
 * A table of texts read from a data entry: a short count, then each text in UTF.
 */
public final class StringTable {

    public int count;
    private String[] texts;

    public StringTable(DataInputStream in) throws IOException {
        count = in.readShort();
        texts = new String[count];
        for (int i = 0; i < count; i++)
            texts[i] = in.readUTF();
    }

    public final String lookup(int i) {
        return texts[i];
    }

    /**
     * Wraps text at width pixels of DataTable.font into at most n lines: [0] is the line count and
     * [k + 1] the characters of line k. Letters 'A'..'D' switch colours and take no room.
     */
    public static byte[] wrapLines(String text, int width, int n) {
        // [0] counts the lines. Empty text returns zero lines.
        byte[] lines = new byte[n + 1];
        int start = 0;
        int used = 0;
        for (int i = 0; i < text.length() && lines[0] < n; i++) {
            char c = text.charAt(i);
            int w = (c >= 'A' && c <= 'D') ? 0 : DataTable.font.charWidth(c);
            // The character that overflows begins the next line. With 12-pixel characters at width
            // 220, 18 fit (216) and the 19th wraps.
            if (used + w > width) {
                lines[++lines[0]] = (byte) (i - start);
                start = i;
                used = 0;
            }
            used += w;
        }
        // The rest becomes the last line unless n lines are already full. Text past n lines is
        // dropped.
        if (start < text.length() && lines[0] < n)
            lines[++lines[0]] = (byte) (text.length() - start);
        return lines;
    }
}

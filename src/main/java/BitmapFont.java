import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font resource (type 3): glyph cells in one row of a white-on-transparent base image,
 * drawn in recoloured copies of that image, one per palette.
 */
public class BitmapFont {

    public int lineHeight;

    // The palette asked for last; GameCanvas puts it back after drawing the soft key labels.
    int palette;

    private char[] codes;
    private int[] cellX;
    private int[] cellWidth;
    private Image glyphs;
    private Image[] images;
    private Image current;

    public BitmapFont(InputStream in, Object base) throws IOException {
        this(in, base, null);
    }

    /** Builds only the palettes listed (all of them when the list is null). */
    public BitmapFont(InputStream in, Object base, int[] palettes) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        lineHeight = dis.readUnsignedByte();
        int count = dis.readUnsignedShort();
        codes = new char[count];
        cellX = new int[count];
        cellWidth = new int[count];

        for (int i = 0; i < count; i++) {
            codes[i] = dis.readChar();
            cellX[i] = dis.readShort();
            cellWidth[i] = dis.readUnsignedByte();
        }

        int[] colours = new int[dis.readUnsignedByte()];

        for (int p = 0; p < colours.length; p++) {
            colours[p] = dis.readInt() & 0xFFFFFF;
        }

        glyphs = base instanceof Sprite ? ((Sprite) base).image : (Image) base;
        images = new Image[colours.length];

        for (int p = 0; p < colours.length; p++) {
            if (palettes == null || contains(palettes, p)) {
                images[p] = recolour(glyphs, colours[p]);
            }
        }

        setPalette(0);
    }

    private static boolean contains(int[] list, int value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }

        return false;
    }

    /** The glyph image tinted with colour: each channel scaled by the colour's, alpha kept. */
    private static Image recolour(Image source, int colour) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] rgb = new int[w * h];
        source.getRGB(rgb, 0, w, 0, 0, w, h);

        int red = colour >> 16 & 0xFF;
        int green = colour >> 8 & 0xFF;
        int blue = colour & 0xFF;

        for (int i = 0; i < rgb.length; i++) {
            int px = rgb[i];

            if ((px >>> 24) != 0) {
                rgb[i] = (px & 0xFF000000) | ((px >> 16 & 0xFF) * red / 255) << 16
                        | ((px >> 8 & 0xFF) * green / 255) << 8 | (px & 0xFF) * blue / 255;
            }
        }

        return Image.createRGBImage(rgb, w, h, true);
    }

    /** A palette that was not built gives the first built one. */
    public void setPalette(int p) {
        palette = p;

        if (p >= 0 && p < images.length && images[p] != null) {
            current = images[p];
            return;
        }

        current = glyphs;

        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                current = images[i];
                return;
            }
        }
    }

    /** Glyph index of c; an unknown character is drawn as '?', or not at all without one. */
    private int glyph(char c) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == c) {
                return i;
            }
        }

        return c == '?' || c == ' ' ? -1 : glyph('?');
    }

    private int advance(char c) {
        int i = glyph(c);

        if (i >= 0) {
            return cellWidth[i];
        }

        // A font without a space glyph still separates words.
        return c == ' ' ? lineHeight / 3 : 0;
    }

    private int lineWidth(String s, int start, int end) {
        int w = 0;

        for (int i = start; i < end; i++) {
            w += advance(s.charAt(i));
        }

        return w;
    }

    /** Width of the widest line of s. */
    public int stringWidth(String s) {
        int widest = 0;
        int start = 0;

        while (true) {
            int end = s.indexOf('\n', start);

            if (end < 0) {
                end = s.length();
            }

            widest = Math.max(widest, lineWidth(s, start, end));

            if (end == s.length()) {
                return widest;
            }

            start = end + 1;
        }
    }

    /** Draws s (lines split at '\n') with a MIDP anchor: LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }

        int lines = 1;

        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * lineHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lines * lineHeight;
        }

        int start = 0;

        while (true) {
            int end = s.indexOf('\n', start);

            if (end < 0) {
                end = s.length();
            }

            drawLine(g, s, start, end, x, y, anchor);

            if (end == s.length()) {
                return;
            }

            start = end + 1;
            y += lineHeight;
        }
    }

    private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= lineWidth(s, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= lineWidth(s, start, end);
        }

        int h = Math.min(lineHeight, current.getHeight());

        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            int k = glyph(c);

            // A cell outside the image would make drawRegion throw.
            if (k >= 0 && cellWidth[k] > 0 && cellX[k] >= 0 && cellX[k] + cellWidth[k] <= current.getWidth()) {
                g.drawRegion(current, cellX[k], 0, cellWidth[k], h, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }

            x += advance(c);
        }
    }

    /**
     * Splits s into lines no wider than width, at spaces and at '\n'. A word wider than width
     * gets a line of its own.
     */
    public String[] wrap(String s, int width) {
        Vector out = new Vector();

        if (s != null) {
            int start = 0;

            while (true) {
                int end = s.indexOf('\n', start);

                if (end < 0) {
                    end = s.length();
                }

                wrapParagraph(s.substring(start, end), width, out);

                if (end == s.length()) {
                    break;
                }

                start = end + 1;
            }
        }

        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private void wrapParagraph(String p, int width, Vector out) {
        String line = null;
        int pos = 0;

        while (pos < p.length()) {
            if (p.charAt(pos) == ' ') {
                pos++;
                continue;
            }

            int end = p.indexOf(' ', pos);

            if (end < 0) {
                end = p.length();
            }

            String word = p.substring(pos, end);
            pos = end;

            String joined = line == null ? word : new StringBuffer(line).append(' ').append(word).toString();

            if (line == null || stringWidth(joined) <= width) {
                line = joined;
            } else {
                out.addElement(line);
                line = word;
            }
        }

        out.addElement(line == null ? "" : line);
    }
}

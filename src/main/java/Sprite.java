import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite resource (type 2): frames stacked top to bottom in one image, palettes that recolour
 * it, and a mirror transform.
 */
public class Sprite {

    // Our transforms 0 none, 1 left-right, 2 top-bottom, 3 both, as MIDP's Sprite.TRANS_* values
    // (TRANS_NONE, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180).
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    public int width;
    public int height;

    // The image as stored (palette 0); BitmapFont also takes it when a font's base is a Sprite.
    Image image;
    private Image[] paletteImages;
    private int[][] palettes;

    private int frame;
    private int palette;
    private int transform;

    /** mode and shared are not used. */
    public Sprite(InputStream in, int offset, int mode, Object base, boolean shared) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        int frames = dis.readUnsignedByte();
        int colours = dis.readUnsignedByte();
        int count = dis.readUnsignedByte();

        palettes = new int[count][colours];

        for (int p = 0; p < count; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = dis.readInt() & 0xFFFFFF;
            }
        }

        if (base instanceof Sprite) {
            image = ((Sprite) base).image;
        } else if (base instanceof Image) {
            image = (Image) base;
        } else {
            byte[] png = GameCanvas.readAll(dis);
            image = Image.createImage(png, 0, png.length);
        }

        width = image.getWidth();
        height = image.getHeight() / Math.max(1, frames);
        paletteImages = new Image[Math.max(1, count)];
        paletteImages[0] = image;
    }

    public void setFrame(int f) {
        frame = f;
    }

    public void setPalette(int p) {
        palette = p;
    }

    public void setTransform(int t) {
        transform = t;
    }

    /** The image in palette p, made on first use; p out of range gives palette 0. */
    private Image imageFor(int p) {
        if (p <= 0 || p >= palettes.length) {
            return image;
        }

        if (paletteImages[p] == null) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);

            int[] from = palettes[0];
            int[] to = palettes[p];

            for (int i = 0; i < rgb.length; i++) {
                int colour = rgb[i] & 0xFFFFFF;

                for (int c = 0; c < from.length; c++) {
                    if (from[c] == colour) {
                        rgb[i] = (rgb[i] & 0xFF000000) | to[c];
                        break;
                    }
                }
            }

            paletteImages[p] = Image.createRGBImage(rgb, w, h, true);
        }

        return paletteImages[p];
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        drawRegion(g, x, y, 0, 0, width, height, anchor);
    }

    public void drawAt(Graphics g, int x, int y) {
        drawRegion(g, x, y, 0, 0, width, height, Graphics.TOP | Graphics.LEFT);
    }

    public void drawRegion(Graphics g, int x, int y, int sx, int sy, int w, int h) {
        drawRegion(g, x, y, sx, sy, w, h, Graphics.TOP | Graphics.LEFT);
    }

    /** sx, sy are relative to the current frame; (x, y) is the anchor point of the region. */
    public void drawRegion(Graphics g, int x, int y, int sx, int sy, int w, int h, int anchor) {
        Image img = imageFor(palette);
        int left = sx;
        int top = frame * height + sy;

        // MIDP throws for a region outside the image, so the region is cut to the image.
        if (left < 0) {
            w += left;
            left = 0;
        }

        if (top < 0) {
            h += top;
            top = 0;
        }

        w = Math.min(w, img.getWidth() - left);
        h = Math.min(h, img.getHeight() - top);

        if (w <= 0 || h <= 0) {
            return;
        }

        int t = transform >= 0 && transform < 4 ? TRANSFORMS[transform] : 0;
        g.drawRegion(img, left, top, w, h, t, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void fill(Graphics g, int x, int y, int w, int h) {
        fillRegion(g, x, y, w, h, 0, 0, width, height);
    }

    /** Tiles the source region (sx, sy, sw, sh) of the current frame over the area from its top left. */
    public void fillRegion(Graphics g, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        if (sw <= 0 || sh <= 0) {
            return;
        }

        for (int ty = 0; ty < h; ty += sh) {
            int th = Math.min(sh, h - ty);

            for (int tx = 0; tx < w; tx += sw) {
                int tw = Math.min(sw, w - tx);
                // A tile cut at the area's edge keeps the part that shows first after the mirror.
                int ox = (transform & 1) != 0 ? sw - tw : 0;
                int oy = (transform & 2) != 0 ? sh - th : 0;
                drawRegion(g, x + tx, y + ty, sx + ox, sy + oy, tw, th, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}

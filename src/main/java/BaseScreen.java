import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A small retained-mode menu toolkit. A screen is a tree of elements addressed by int handles
 * (the element's index; the root is handle 0), placed by alignment and stacking rules, navigated
 * with keys. Events go back to the subclass through onAction(event, value):
 * 20 item chosen (item id), 21/22 left/right on an item, 30 build screen (screen id),
 * 31 left soft key, 32 right soft key (back), 38 focus moved (new item id).
 */
public abstract class BaseScreen {
    // Built-in element types. RollMenuScreen's own types are 13, 16, 17 and 18.
    private static final int CONTAINER = 0;
    private static final int TEXT = 1;
    private static final int IMAGE = 2;
    private static final int TILED_IMAGE = 3;
    private static final int IMAGE_REGION = 4;
    private static final int IMAGE_CLIP = 5;
    private static final int RECT = 6;
    private static final int MENU_ITEM = 7;
    private static final int SCROLL_TEXT = 8;

    // Element flags (addCustom's flags argument): 11 = shown, enabled, ticked; 15 also takes keys.
    private static final int VISIBLE = 1;
    private static final int ENABLED = 2;
    private static final int KEYS = 4;
    private static final int TICKS = 8;

    // How an element is placed on one axis.
    private static final int FREE = 0;
    private static final int RULE = 1;
    private static final int FIXED = 2;

    // Alignment is a fraction of 256: 0 against the first reference, 128 centred, 256 against
    // the second.
    private static final int FULL = 256;

    private static final int LEFT_SOFTKEY = -6;

    public int screenId = -1;
    public int focused = -1;
    public int root;
    // A style is {sprite, frame, font, palette, leftW, middleW, rightW}; see paintStyle.
    public int[][] styles = new int[0][];

    protected GameScreen gameScreen;

    private Element[] elements;
    private int count;
    private Vector history = new Vector();
    private boolean layoutDirty;
    // Counts rebuilt trees, so a loop over elements can tell that an event replaced the screen.
    private int generation;

    private static final class Element {
        int type;
        int parent;
        int flags = VISIBLE | ENABLED;
        // Index 0 is the horizontal axis, 1 the vertical one. pos is on the screen.
        int[] pos = new int[2];
        int[] size = new int[2];
        boolean[] auto = new boolean[2];
        // left, top, right, bottom
        int[] pad = new int[4];
        int[] kids = new int[4];
        int kidCount;
        // setLayout stacks the children the container has at that call, the first 'stacked'.
        int stacked;
        int[] gap = new int[2];
        boolean horizontal;
        // FREE, RULE or FIXED per axis
        int[] place = new int[2];
        // RULE: refA, refB, marginA, marginB, align
        int[][] rule = new int[2][];
        // FIXED: position relative to the parent, and the room kept in the parent's stack
        int[] offset = new int[2];
        int[] slot = new int[2];

        String text;
        String[] lines;
        int font;
        int palette;
        int wrapWidth = -1;
        int[] textAlign = new int[2];
        int sprite = -1;
        int transform;
        int[] source;
        int color;
        int id = -1;
        Object data;

        // Scroll text
        int lineHeight;
        int step;
        int repeat;
        int arrowGap;
        int top;
        int holdDir;
        int holdCount;
    }

    public BaseScreen(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        clearTree();
    }

    public abstract void onAction(int event, int value);

    /** Draws the background of a style at x, y over width (the subclass knows the art). */
    public abstract void paintStyle(Graphics graphics, int style, int x, int y, int width);

    /** Per-frame hook, called by update before the frame's command 3. */
    public void tick() {
    }

    // ---- styles and elements ----

    public int addStyle(int sprite, int frame, int font, int palette, int leftW, int middleW, int rightW) {
        int[][] grown = new int[styles.length + 1][];
        System.arraycopy(styles, 0, grown, 0, styles.length);
        grown[styles.length] = new int[]{sprite, frame, font, palette, leftW, middleW, rightW};
        styles = grown;
        return styles.length - 1;
    }

    /** A width or height of 0 makes the container take its children's size plus padding. */
    public int addContainer(int parent, int width, int height) {
        int handle = add(CONTAINER, parent, width, height);
        Element e = elements[handle];
        e.auto[0] = width == 0;
        e.auto[1] = height == 0;
        return handle;
    }

    /** width -1 keeps the text on its own lines at its natural size; otherwise it wraps to width. */
    public int addText(int parent, String text, int font, int palette, int width) {
        int handle = add(TEXT, parent, 0, 0);
        Element e = elements[handle];
        e.text = text;
        e.font = font;
        e.palette = palette;
        e.wrapWidth = width;
        measureText(e, false);
        return handle;
    }

    public int addImage(int parent, int sprite) {
        Sprite image = gameScreen.getSprite(sprite);
        int handle = add(IMAGE, parent, image != null ? image.width : 0, image != null ? image.height : 0);
        elements[handle].sprite = sprite;
        return handle;
    }

    /** The sprite's frame tiled over width x height. */
    public int addTiledImage(int parent, int sprite, int width, int height) {
        int handle = add(TILED_IMAGE, parent, width, height);
        elements[handle].sprite = sprite;
        return handle;
    }

    /** The source region sx, sy, sw, sh of the sprite tiled over width x height. */
    public int addImageRegion(int parent, int sprite, int width, int height, int sx, int sy, int sw, int sh) {
        int handle = add(IMAGE_REGION, parent, width, height);
        Element e = elements[handle];
        e.sprite = sprite;
        e.source = new int[]{sx, sy, sw, sh};
        return handle;
    }

    /** The source region sx, sy, sw, sh of the sprite drawn once; the element is sw x sh. */
    public int addImageClip(int parent, int sprite, int sx, int sy, int sw, int sh) {
        int handle = add(IMAGE_CLIP, parent, sw, sh);
        Element e = elements[handle];
        e.sprite = sprite;
        e.source = new int[]{sx, sy, sw, sh};
        return handle;
    }

    public int addRect(int parent, int width, int height, int rgb) {
        int handle = add(RECT, parent, width, height);
        elements[handle].color = rgb;
        return handle;
    }

    /**
     * getData of an item is {label, focus style, normal style, disabled style}. The item is as high
     * as the tallest of its styles' sprites and fonts.
     */
    public int addMenuItem(int parent, int id, int width, String label, int normalStyle, int focusStyle,
            int disabledStyle) {
        int handle = add(MENU_ITEM, parent, width, 0);
        Element e = elements[handle];
        e.id = id;
        e.data = new Object[]{label, new Integer(focusStyle), new Integer(normalStyle), new Integer(disabledStyle)};
        int height = 0;
        for (int i = 1; i <= 3; i++) {
            int style = ((Integer) ((Object[]) e.data)[i]).intValue();
            if (style < 0 || style >= styles.length) {
                continue;
            }
            int[] def = styles[style];
            Sprite image = def[0] != -1 ? gameScreen.getSprite(def[0]) : null;
            if (image != null && image.height > height) {
                height = image.height;
            }
            BitmapFont font = gameScreen.getFont(def[2]);
            if (font != null && font.lineHeight > height) {
                height = font.lineHeight;
            }
        }
        e.size[1] = height;
        return handle;
    }

    /**
     * A box of lines that scrolls with up/down by stepPx (whole lines, at least one), again every
     * 'repeat' frames while the key is held. The text is inset by padX left and right and padY top
     * and bottom. The arrow sprite is drawn centred arrowGap px below the box while lines are hidden
     * below, and flipped top-bottom arrowGap px above it while lines are hidden above.
     */
    public int addScrollText(int parent, int width, int height, String[] lines, int lineHeight, int stepPx,
            int font, int palette, int arrowSprite, int padX, int padY, int repeat, int arrowGap) {
        int handle = add(SCROLL_TEXT, parent, width, height);
        Element e = elements[handle];
        e.flags = VISIBLE | ENABLED | KEYS | TICKS;
        e.lines = lines != null ? lines : new String[0];
        e.data = e.lines;
        e.lineHeight = lineHeight > 0 ? lineHeight : 1;
        e.step = stepPx > e.lineHeight ? stepPx / e.lineHeight : 1;
        e.sprite = arrowSprite;
        e.font = font;
        e.palette = palette;
        e.pad[0] = padX;
        e.pad[1] = padY;
        e.pad[2] = padX;
        e.pad[3] = padY;
        e.repeat = repeat > 0 ? repeat : 1;
        e.arrowGap = arrowGap;
        return handle;
    }

    /** An element the subclass paints (paintElement) and handles (handleKey); flags as above. */
    public int addCustom(int type, int parent, int width, int height, int flags, Object data) {
        int handle = add(type, parent, width, height);
        Element e = elements[handle];
        e.flags = flags;
        e.data = data;
        return handle;
    }

    private int add(int type, int parent, int width, int height) {
        if (count == elements.length) {
            Element[] grown = new Element[count * 2];
            System.arraycopy(elements, 0, grown, 0, count);
            elements = grown;
        }
        Element e = new Element();
        e.type = type;
        e.size[0] = width;
        e.size[1] = height;
        int handle = count++;
        elements[handle] = e;
        if (handle == 0) {
            e.parent = -1;
        } else {
            if (parent < 0 || parent >= handle) {
                parent = root;
            }
            e.parent = parent;
            Element p = elements[parent];
            if (p.kidCount == p.kids.length) {
                int[] grown = new int[p.kidCount * 2];
                System.arraycopy(p.kids, 0, grown, 0, p.kidCount);
                p.kids = grown;
            }
            p.kids[p.kidCount++] = handle;
        }
        layoutDirty = true;
        return handle;
    }

    private void clearTree() {
        elements = new Element[64];
        count = 0;
        focused = -1;
        generation++;
        root = add(CONTAINER, -1, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Element e = elements[root];
        e.place[0] = FIXED;
        e.place[1] = FIXED;
    }

    private Element get(int handle) {
        if (handle < 0 || handle >= count) {
            return null;
        }
        return elements[handle];
    }

    private void measureText(Element e, boolean keepRoom) {
        BitmapFont font = gameScreen.getFont(e.font);
        String s = e.text != null ? e.text : "";
        if (font == null) {
            e.lines = new String[]{s};
            return;
        }
        if (e.wrapWidth < 0) {
            e.lines = splitLines(s);
            int width = 0;
            for (int i = 0; i < e.lines.length; i++) {
                int w = font.stringWidth(e.lines[i]);
                if (w > width) {
                    width = w;
                }
            }
            e.size[0] = width;
        } else {
            e.lines = font.wrap(s, e.wrapWidth);
            e.size[0] = e.wrapWidth;
        }
        int height = e.lines.length * font.lineHeight;
        // A wrapped text keeps the room it was given when a shorter text replaces it.
        if (!keepRoom || height > e.size[1]) {
            e.size[1] = height;
        }
    }

    private static String[] splitLines(String s) {
        Vector lines = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf('\n', start)) != -1) {
            lines.addElement(s.substring(start, end));
            start = end + 1;
        }
        lines.addElement(s.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---- layout rules ----

    /**
     * Places el between refA (its left side) and refB (its right side); -1 = no reference. The
     * parent counts with its inner edge, any other element with its far edge (refA's right,
     * refB's left). marginA moves the left bound right, marginB the right bound left. With both
     * references align 0..256 places el between them (128 centres it; -1 means against refA);
     * with one reference el sits against it. 'reserved' is 0 in every call and not used.
     */
    public void alignHorizontal(int el, int refA, int refB, int reserved, int marginA, int marginB, int align) {
        setRule(el, 0, refA, refB, marginA, marginB, align);
    }

    /** As alignHorizontal, with refA above and refB below. */
    public void alignVertical(int el, int refA, int refB, int reserved, int marginA, int marginB, int align) {
        setRule(el, 1, refA, refB, marginA, marginB, align);
    }

    private void setRule(int el, int axis, int refA, int refB, int marginA, int marginB, int align) {
        Element e = get(el);
        if (e == null || el == root) {
            return;
        }
        e.place[axis] = RULE;
        e.rule[axis] = new int[]{refA, refB, marginA, marginB, align};
        layoutDirty = true;
    }

    /**
     * Stacks the children the container has now, in order: left to right when horizontal, else top
     * to bottom, hgap or vgap apart (negative gaps overlap). A gap of -1 spreads them evenly over
     * the container. With a fixed gap the container shrinks or grows to the stack on that axis.
     * Stacked children without a rule across the stack are centred across it.
     */
    public void setLayout(int container, int hgap, int vgap, boolean horizontal) {
        Element e = get(container);
        if (e == null) {
            return;
        }
        e.stacked = e.kidCount;
        e.gap[0] = hgap;
        e.gap[1] = vgap;
        e.horizontal = horizontal;
        layoutDirty = true;
    }

    public void setPadding(int el, int left, int top, int right, int bottom) {
        Element e = get(el);
        if (e == null) {
            return;
        }
        e.pad[0] = left;
        e.pad[1] = top;
        e.pad[2] = right;
        e.pad[3] = bottom;
        layoutDirty = true;
    }

    /** Same as setScreenPosition. */
    public void setPosition(int el, int x, int y) {
        setScreenPosition(el, x, y);
    }

    /**
     * Pins el at screen x, y. It keeps that place relative to its parent (it moves when the parent
     * moves) until an align call takes over an axis. It no longer counts for the parent's size; in
     * a stack it keeps the room it had when pinned.
     */
    public void setScreenPosition(int el, int x, int y) {
        Element e = get(el);
        if (e == null) {
            return;
        }
        ensureLayout();
        Element p = get(e.parent);
        int[] at = {x, y};
        for (int axis = 0; axis < 2; axis++) {
            if (e.place[axis] != FIXED) {
                e.slot[axis] = e.size[axis];
            }
            e.place[axis] = FIXED;
            e.offset[axis] = at[axis] - (p != null ? p.pos[axis] : 0);
            e.pos[axis] = at[axis];
        }
        layoutDirty = true;
    }

    public void setSize(int el, int width, int height) {
        Element e = get(el);
        if (e == null) {
            return;
        }
        e.size[0] = width;
        e.size[1] = height;
        e.auto[0] = false;
        e.auto[1] = false;
        layoutDirty = true;
    }

    /** Where a text's lines sit in its box, 0..256 per axis (128 centres). */
    public void setAlignment(int el, int horizontal, int vertical) {
        Element e = get(el);
        if (e == null) {
            return;
        }
        e.textAlign[0] = horizontal;
        e.textAlign[1] = vertical;
    }

    public void relayout() {
        layoutDirty = true;
        ensureLayout();
    }

    private void ensureLayout() {
        if (!layoutDirty) {
            return;
        }
        layoutDirty = false;
        measure(root);
        Element r = elements[root];
        r.pos[0] = r.offset[0];
        r.pos[1] = r.offset[1];
        arrange(root);
    }

    /** Sizes bottom-up: containers take their children's extent where auto or stacked. */
    private void measure(int handle) {
        Element e = elements[handle];
        for (int i = 0; i < e.kidCount; i++) {
            measure(e.kids[i]);
        }
        if (e.type != CONTAINER) {
            return;
        }
        for (int axis = 0; axis < 2; axis++) {
            boolean along = e.stacked > 0 && e.horizontal == (axis == 0);
            int extent = along ? stackLength(e, axis) : 0;
            for (int i = 0; i < e.kidCount; i++) {
                if (along && i < e.stacked) {
                    continue;
                }
                int need = extentOf(handle, e.kids[i], axis);
                if (need > extent) {
                    extent = need;
                }
            }
            if (e.auto[axis] || along && e.gap[axis] != -1) {
                e.size[axis] = extent + e.pad[axis] + e.pad[axis + 2];
            }
        }
    }

    private int stackLength(Element e, int axis) {
        int n = Math.min(e.stacked, e.kidCount);
        int gap = e.gap[axis] == -1 ? 0 : e.gap[axis];
        int length = 0;
        for (int i = 0; i < n; i++) {
            Element c = elements[e.kids[i]];
            length += c.place[axis] == FIXED ? c.slot[axis] : c.size[axis];
        }
        if (n > 1) {
            length += (n - 1) * gap;
        }
        return length;
    }

    /** How far a child reaches from its parent's inner edge, for the parent's size. */
    private int extentOf(int parent, int kid, int axis) {
        Element c = elements[kid];
        if (c.place[axis] == FIXED) {
            return 0;
        }
        if (c.place[axis] == RULE) {
            int[] r = c.rule[axis];
            boolean a = isFrame(r[0], parent);
            boolean b = isFrame(r[1], parent);
            if (a || b) {
                c.pos[axis] = a ? r[2] : 0;
                return c.size[axis] + (a ? r[2] : 0) + (b ? r[3] : 0);
            }
            // Only sibling references: place it relative to an inner edge at 0.
            c.pos[axis] = placeByRule(c, axis, parent, 0, 0);
            return c.pos[axis] + c.size[axis];
        }
        c.pos[axis] = 0;
        return c.size[axis];
    }

    /** Positions top-down; e's own position and size are already known. */
    private void arrange(int handle) {
        Element e = elements[handle];
        int[] inner0 = new int[2];
        int[] inner1 = new int[2];
        for (int axis = 0; axis < 2; axis++) {
            inner0[axis] = e.pos[axis] + e.pad[axis];
            inner1[axis] = e.pos[axis] + e.size[axis] - e.pad[axis + 2];
        }
        int alongAxis = e.horizontal ? 0 : 1;
        int n = Math.min(e.stacked, e.kidCount);
        if (n > 0) {
            int gap = e.gap[alongAxis];
            int cursor = inner0[alongAxis];
            if (gap == -1) {
                int free = inner1[alongAxis] - inner0[alongAxis] - stackLength(e, alongAxis);
                gap = free > 0 ? free / (n + 1) : 0;
                cursor += gap;
            }
            for (int i = 0; i < n; i++) {
                Element c = elements[e.kids[i]];
                if (c.place[alongAxis] == FIXED) {
                    cursor += c.slot[alongAxis] + gap;
                } else {
                    c.pos[alongAxis] = cursor;
                    cursor += c.size[alongAxis] + gap;
                }
            }
        }
        for (int i = 0; i < e.kidCount; i++) {
            Element c = elements[e.kids[i]];
            for (int axis = 0; axis < 2; axis++) {
                if (c.place[axis] == FIXED) {
                    c.pos[axis] = e.pos[axis] + c.offset[axis];
                } else if (i < n && axis == alongAxis) {
                    continue;
                } else if (c.place[axis] == RULE) {
                    c.pos[axis] = placeByRule(c, axis, handle, inner0[axis], inner1[axis]);
                } else if (i < n) {
                    c.pos[axis] = inner0[axis] + (inner1[axis] - inner0[axis] - c.size[axis]) / 2;
                } else {
                    c.pos[axis] = inner0[axis];
                }
            }
        }
        for (int i = 0; i < e.kidCount; i++) {
            arrange(e.kids[i]);
        }
    }

    private int placeByRule(Element c, int axis, int parent, int inner0, int inner1) {
        int[] r = c.rule[axis];
        int size = c.size[axis];
        boolean hasA = get(r[0]) != null;
        boolean hasB = get(r[1]) != null;
        int a = hasA ? edge(r[0], axis, parent, inner0, true) + r[2] : 0;
        int b = hasB ? edge(r[1], axis, parent, inner1, false) - r[3] : 0;
        if (hasA && hasB) {
            if (r[4] < 0) {
                return a;
            }
            return a + (b - a - size) * r[4] / FULL;
        }
        if (hasA) {
            return a;
        }
        if (hasB) {
            return b - size;
        }
        return inner0 + r[2];
    }

    private int edge(int ref, int axis, int parent, int innerEdge, boolean first) {
        if (ref == parent) {
            return innerEdge;
        }
        Element r = elements[ref];
        if (isFrame(ref, parent)) {
            return first ? r.pos[axis] + r.pad[axis] : r.pos[axis] + r.size[axis] - r.pad[axis + 2];
        }
        return first ? r.pos[axis] + r.size[axis] : r.pos[axis];
    }

    /** True when ref is the parent or one of its ancestors (an edge to align inside of). */
    private boolean isFrame(int ref, int parent) {
        if (ref < 0) {
            return false;
        }
        for (int p = parent; p >= 0; p = elements[p].parent) {
            if (p == ref) {
                return true;
            }
        }
        return false;
    }

    // ---- state ----

    public void setVisible(int el, boolean visible) {
        Element e = get(el);
        if (e != null) {
            e.flags = visible ? e.flags | VISIBLE : e.flags & ~VISIBLE;
        }
    }

    public void setEnabled(int el, boolean enabled) {
        Element e = get(el);
        if (e != null) {
            e.flags = enabled ? e.flags | ENABLED : e.flags & ~ENABLED;
        }
    }

    public void setText(int el, String text) {
        Element e = get(el);
        if (e == null) {
            return;
        }
        if (e.type == TEXT) {
            e.text = text;
            measureText(e, e.wrapWidth >= 0);
            layoutDirty = true;
        } else if (e.type == MENU_ITEM) {
            setItemLabel(el, text);
        }
    }

    public void setItemLabel(int item, String label) {
        Element e = get(item);
        if (e != null && e.type == MENU_ITEM) {
            ((Object[]) e.data)[0] = label;
        }
    }

    /** 0 none, 1 mirrored left-right, 2 top-bottom, 3 both (Sprite.setTransform). */
    public void setImageTransform(int el, int transform) {
        Element e = get(el);
        if (e != null) {
            e.transform = transform;
        }
    }

    /** Focuses an item; anything that is not an item (such as -1 from findItem) is ignored. */
    public void setFocus(int item) {
        Element e = get(item);
        if (e != null && e.type == MENU_ITEM) {
            focused = item;
        }
    }

    public int findItem(int id) {
        for (int i = 0; i < count; i++) {
            if (elements[i].type == MENU_ITEM && elements[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    public int itemId(int item) {
        Element e = get(item);
        if (e == null || e.type != MENU_ITEM) {
            return -1;
        }
        return e.id;
    }

    public int getType(int el) {
        Element e = get(el);
        return e != null ? e.type : -1;
    }

    /** Items: {label, focus style, normal style, disabled style}; text: its string; others: data. */
    public Object getData(int el) {
        Element e = get(el);
        if (e == null) {
            return null;
        }
        if (e.type == TEXT) {
            return e.text;
        }
        return e.data;
    }

    // getX/getLeft and getY/getTop are the same: the element's top-left corner on the screen.
    public int getX(int el) {
        return coordinate(el, 0);
    }

    public int getY(int el) {
        return coordinate(el, 1);
    }

    public int getLeft(int el) {
        return coordinate(el, 0);
    }

    public int getTop(int el) {
        return coordinate(el, 1);
    }

    public int getWidth(int el) {
        Element e = get(el);
        if (e == null) {
            return 0;
        }
        ensureLayout();
        return e.size[0];
    }

    public int getHeight(int el) {
        Element e = get(el);
        if (e == null) {
            return 0;
        }
        ensureLayout();
        return e.size[1];
    }

    private int coordinate(int el, int axis) {
        Element e = get(el);
        if (e == null) {
            return 0;
        }
        ensureLayout();
        return e.pos[axis];
    }

    private boolean isShown(int el) {
        for (int p = el; p >= 0; p = elements[p].parent) {
            if ((elements[p].flags & VISIBLE) == 0) {
                return false;
            }
        }
        return true;
    }

    private boolean isFocusable(int el) {
        Element e = elements[el];
        return e.type == MENU_ITEM && (e.flags & ENABLED) != 0 && isShown(el);
    }

    // ---- screens ----

    /**
     * Clears the tree and has the subclass build screen id (event 30). The first enabled item gets
     * the focus unless the builder focused one.
     */
    public void setScreen(int id) {
        clearTree();
        screenId = id;
        onAction(30, id);
        if (focused == -1) {
            for (int i = 0; i < count; i++) {
                if (isFocusable(i)) {
                    focused = i;
                    break;
                }
            }
        }
    }

    /** Remembers the current screen and its focused item for goBack. */
    public void pushScreen() {
        history.addElement(new int[]{screenId, focused});
    }

    public void goBack() {
        if (history.isEmpty()) {
            return;
        }
        int[] last = (int[]) history.lastElement();
        history.removeElementAt(history.size() - 1);
        setScreen(last[0]);
        if (get(last[1]) != null && isFocusable(last[1])) {
            focused = last[1];
        }
    }

    public void clearHistory() {
        history.removeAllElements();
    }

    // ---- input ----

    /**
     * Command 0: key pressed, 1: key released (value is the key code), 3: the frame tick that
     * update sends. Other commands are ignored.
     */
    public void handleCommand(int command, int value, Object data) {
        if (command == 0) {
            keyPressed(value);
        } else if (command == 1) {
            sendToElements(KEYS, 1, value, data);
        } else if (command == 3) {
            sendToElements(TICKS, 3, value, data);
        }
    }

    /**
     * Soft keys become events 31 and 32 at once. Other keys go first to the shown elements that
     * take keys, then move the focus or act on the focused item.
     */
    private void keyPressed(int key) {
        int built = generation;
        if (key == LEFT_SOFTKEY) {
            onAction(31, itemId(focused));
            // The left soft key also chooses the focused item, unless event 31 changed the screen.
            if (built == generation && focused != -1) {
                onAction(20, itemId(focused));
            }
            return;
        }
        if (key == GameCanvas.backKey) {
            onAction(32, itemId(focused));
            return;
        }
        if (sendToElements(KEYS, 0, key, null) || built != generation) {
            return;
        }
        switch (gameAction(key)) {
            case Canvas.UP:
                moveFocus(-1);
                break;
            case Canvas.DOWN:
                moveFocus(1);
                break;
            case Canvas.LEFT:
                if (focused != -1) {
                    onAction(21, itemId(focused));
                }
                break;
            case Canvas.RIGHT:
                if (focused != -1) {
                    onAction(22, itemId(focused));
                }
                break;
            case Canvas.FIRE:
                // Without an item (dialogs, text pages) fire acts as the left soft key.
                if (focused != -1) {
                    onAction(20, itemId(focused));
                } else {
                    onAction(31, -1);
                }
                break;
            default:
                break;
        }
    }

    /** Dispatches to every element with the flag (keys: shown ones only) until one takes it. */
    private boolean sendToElements(int flag, int action, int key, Object data) {
        int built = generation;
        for (int i = 0; i < count && built == generation; i++) {
            if ((elements[i].flags & flag) == 0 || flag == KEYS && !isShown(i)) {
                continue;
            }
            if (dispatch(i, action, key, data) && flag == KEYS) {
                return true;
            }
        }
        return false;
    }

    /** Moves the focus to the next (dir 1) or previous (dir -1) enabled item, wrapping round. */
    private void moveFocus(int dir) {
        if (count == 0) {
            return;
        }
        int start = focused;
        if (get(start) == null) {
            start = dir > 0 ? count - 1 : 0;
        }
        for (int step = 1; step <= count; step++) {
            int i = ((start + dir * step) % count + count) % count;
            if (isFocusable(i)) {
                if (i != focused) {
                    focused = i;
                    onAction(38, itemId(i));
                }
                return;
            }
        }
    }

    private int gameAction(int key) {
        try {
            return gameScreen.getGameAction(key);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Hands an action (0 press, 1 release, 3 frame tick) to an element; true when it took it. */
    public boolean dispatch(int element, int action, int key, Object data) {
        if (get(element) == null) {
            return false;
        }
        return handleKey(element, action, key, data);
    }

    /** Built-in handling: the scroll text. The subclass handles its custom types first. */
    public boolean handleKey(int element, int action, int key, Object data) {
        Element e = get(element);
        if (e == null || e.type != SCROLL_TEXT) {
            return false;
        }
        if (action == 0) {
            int game = gameAction(key);
            if (game == Canvas.UP || game == Canvas.DOWN) {
                e.holdDir = game == Canvas.UP ? -1 : 1;
                e.holdCount = 0;
                scroll(e, e.holdDir * e.step);
                return true;
            }
        } else if (action == 1) {
            if (e.holdDir != 0) {
                e.holdDir = 0;
                return true;
            }
        } else if (action == 3 && e.holdDir != 0) {
            if (++e.holdCount >= e.repeat) {
                e.holdCount = 0;
                scroll(e, e.holdDir * e.step);
            }
            return true;
        }
        return false;
    }

    private int visibleRows(Element e) {
        int rows = (e.size[1] - e.pad[1] - e.pad[3]) / e.lineHeight;
        return rows > 0 ? rows : 1;
    }

    private void scroll(Element e, int lines) {
        int last = e.lines.length - visibleRows(e);
        e.top += lines;
        if (e.top > last) {
            e.top = last;
        }
        if (e.top < 0) {
            e.top = 0;
        }
    }

    /** Per frame: the subclass's tick, then command 3 (action 3 to the ticked elements). */
    public void update() {
        tick();
        handleCommand(3, GameCanvas.frameCount, null);
    }

    // ---- drawing ----

    /** Paints the whole tree; hidden elements and their children are skipped. */
    public void paint(Graphics graphics) {
        ensureLayout();
        paintTree(graphics, root);
    }

    private void paintTree(Graphics graphics, int handle) {
        Element e = elements[handle];
        if ((e.flags & VISIBLE) == 0) {
            return;
        }
        paintElement(graphics, handle);
        for (int i = 0; i < e.kidCount; i++) {
            paintTree(graphics, e.kids[i]);
        }
    }

    public void paintElement(Graphics graphics, int el) {
        Element e = get(el);
        if (e == null) {
            return;
        }
        int x = e.pos[0];
        int y = e.pos[1];
        int width = e.size[0];
        int height = e.size[1];
        switch (e.type) {
            case TEXT:
                paintText(graphics, e);
                break;
            case IMAGE:
            case TILED_IMAGE:
            case IMAGE_REGION:
            case IMAGE_CLIP:
                {
                    Sprite image = gameScreen.getSprite(e.sprite);
                    if (image == null) {
                        break;
                    }
                    image.setFrame(0);
                    image.setTransform(e.transform);
                    if (e.type == IMAGE) {
                        image.draw(graphics, x, y, Graphics.TOP | Graphics.LEFT);
                    } else if (e.type == TILED_IMAGE) {
                        image.fill(graphics, x, y, width, height);
                    } else if (e.type == IMAGE_REGION) {
                        int[] s = e.source;
                        image.fillRegion(graphics, x, y, width, height, s[0], s[1], s[2], s[3]);
                    } else {
                        int[] s = e.source;
                        image.drawRegion(graphics, x, y, s[0], s[1], s[2], s[3]);
                    }
                    image.setTransform(0);
                    break;
                }
            case RECT:
                graphics.setColor(e.color);
                graphics.fillRect(x, y, width, height);
                break;
            case MENU_ITEM:
                paintItem(graphics, el);
                break;
            case SCROLL_TEXT:
                paintScrollText(graphics, e);
                break;
            default:
                break;
        }
    }

    private void paintText(Graphics graphics, Element e) {
        BitmapFont font = gameScreen.getFont(e.font);
        if (font == null || e.lines == null) {
            return;
        }
        font.setPalette(e.palette);
        int lineHeight = font.lineHeight;
        int y = e.pos[1] + (e.size[1] - e.lines.length * lineHeight) * e.textAlign[1] / FULL;
        for (int i = 0; i < e.lines.length; i++) {
            int x = e.pos[0] + (e.size[0] - font.stringWidth(e.lines[i])) * e.textAlign[0] / FULL;
            font.drawString(graphics, e.lines[i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintScrollText(Graphics graphics, Element e) {
        int rows = visibleRows(e);
        BitmapFont font = gameScreen.getFont(e.font);
        if (font != null) {
            font.setPalette(e.palette);
            int x = e.pos[0] + e.pad[0];
            int y = e.pos[1] + e.pad[1];
            for (int i = 0; i < rows && e.top + i < e.lines.length; i++) {
                font.drawString(graphics, e.lines[e.top + i], x, y + i * e.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        int centerX = e.pos[0] + e.size[0] / 2;
        Sprite arrow = gameScreen.getSprite(e.sprite);
        if (arrow == null) {
            return;
        }
        arrow.setFrame(0);
        if (e.top > 0) {
            arrow.setTransform(2);
            arrow.draw(graphics, centerX, e.pos[1] - e.arrowGap, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (e.top + rows < e.lines.length) {
            arrow.setTransform(0);
            arrow.draw(graphics, centerX, e.pos[1] + e.size[1] + e.arrowGap, Graphics.TOP | Graphics.HCENTER);
        }
        arrow.setTransform(0);
    }

    /**
     * An item: its style's background through paintStyle, then the label centred in the style's
     * font and palette. Data slot 1 is used while focused, 2 otherwise, 3 while disabled.
     */
    public void paintItem(Graphics graphics, int item) {
        Element e = get(item);
        if (e == null || e.type != MENU_ITEM) {
            return;
        }
        Object[] data = (Object[]) e.data;
        int slot = (e.flags & ENABLED) == 0 ? 3 : item == focused ? 1 : 2;
        int style = ((Integer) data[slot]).intValue();
        if (style < 0 || style >= styles.length) {
            return;
        }
        int x = e.pos[0];
        int y = e.pos[1];
        paintStyle(graphics, style, x, y, e.size[0]);
        BitmapFont font = gameScreen.getFont(styles[style][2]);
        if (font != null && data[0] != null) {
            font.setPalette(styles[style][3]);
            font.drawString(graphics, (String) data[0], x + e.size[0] / 2, y + (e.size[1] - font.lineHeight) / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The whole tree is painted every frame, so there is nothing to mark. */
    public void invalidate(int el) {
    }

    /** See invalidate. */
    public void refresh() {
    }
}

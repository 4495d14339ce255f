import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The engine base: the game loop, commands, soft key labels, the resource store and records.
 * GameHost is a GameCanvas too but is never shown or started, so the constructor does nothing
 * and everything the two share (resources, clock, commands, labels) is static.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth;
    public static int screenHeight;
    /** The right soft key's code (MicroEmulator: -7; the left soft key is -6). */
    public static int backKey = -7;
    /** The time of the current frame. */
    public static long now;
    public static int frameCount;
    /** The off-screen image each frame is rendered into before the view shows it. */
    private static Image frame;

    // Queue entries for the view's hide and show, delivered to onPause/onResume by the loop.
    private static final int PAUSE = Integer.MIN_VALUE;
    private static final int RESUME = Integer.MIN_VALUE + 1;

    private static final Object renderLock = new Object();
    private static Vector commands = new Vector();
    private static String leftLabel;
    private static String rightLabel;
    // The canvas that start() shows; it runs the loop and its loadResource loads every resource.
    private static GameCanvas running;

    private static Hashtable resources = new Hashtable();
    // Parsed /r/index: group -> {index, type, index, type, ...}, and index -> type.
    private static Hashtable groupIndex;
    private static Hashtable typeIndex;

    private static final Object loadLock = new Object();
    private static Vector loadQueue = new Vector();
    private static Loader loader;
    private static Loader lastLoader;
    private static int loadTotal;
    private static int loadDone;
    private static int loadGeneration;

    private View view;
    private Thread thread;
    private int frameDelay = 50;
    private boolean hidden;

    // ---------------------------------------------------------------- hooks

    public void initialize() {
    }

    public void update() {
    }

    public void onCommand(int cmd, int value, Object data) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onExit() {
    }

    // ---------------------------------------------------------------- loop

    /** Shows the view full screen and starts the loop (only the first time). */
    public final void start(Display display) {
        running = this;

        if (view == null) {
            view = new View();
        }

        display.setCurrent(view);

        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void setFrameRate(int fps) {
        frameDelay = 1000 / Math.max(1, fps);
    }

    public void run() {
        screenWidth = view.getWidth();
        screenHeight = view.getHeight();
        frame = Image.createImage(screenWidth, screenHeight);
        now = System.currentTimeMillis();

        try {
            initialize();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        while (true) {
            long start = System.currentTimeMillis();
            now = start;
            frameCount++;
            deliverCommands();

            try {
                // A hidden game (a call, another app) stands still until it is shown again.
                if (!hidden) {
                    update();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            render();

            long wait = frameDelay - (System.currentTimeMillis() - start);

            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Delivers the commands queued before this frame; those they launch wait for the next one. */
    private void deliverCommands() {
        Object[] batch;

        synchronized (commands) {
            batch = new Object[commands.size()];
            commands.copyInto(batch);
            commands.removeAllElements();
        }

        for (int i = 0; i < batch.length; i++) {
            Object[] c = (Object[]) batch[i];
            int cmd = ((Integer) c[0]).intValue();

            try {
                if (cmd == PAUSE) {
                    onPause();
                } else if (cmd == RESUME) {
                    onResume();
                } else {
                    onCommand(cmd, ((Integer) c[1]).intValue(), c[2]);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** Queues a command for onCommand on the loop's thread; any thread may call it. */
    public void launch(int cmd, int value, Object data) {
        post(cmd, value, data);
    }

    private static void post(int cmd, int value, Object data) {
        synchronized (commands) {
            commands.addElement(new Object[] {new Integer(cmd), new Integer(value), data});
        }
    }

    /** Renders one frame now (used while initialize loads). */
    public void repaintNow() {
        GameCanvas c = running != null ? running : this;

        if (c.view != null && frame != null) {
            c.render();
        }
    }

    private void render() {
        synchronized (renderLock) {
            Graphics g = frame.getGraphics();

            try {
                paint(g);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
            drawSoftkeys(g);
        }

        view.repaint();
        view.serviceRepaints();
    }

    public void setLeftSoftkey(String label) {
        leftLabel = label;
    }

    public void setRightSoftkey(String label) {
        rightLabel = label;
    }

    /** The labels in font 1, bottom corners; null or "" draws nothing. */
    private void drawSoftkeys(Graphics g) {
        BitmapFont font = getFont(1);

        if (font == null) {
            return;
        }

        // Palette 0 where font 1 has it (the first built one otherwise); the caller's is kept.
        int old = font.palette;
        font.setPalette(0);

        if (leftLabel != null && leftLabel.length() > 0) {
            font.drawString(g, leftLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (rightLabel != null && rightLabel.length() > 0) {
            font.drawString(g, rightLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }

        font.setPalette(old);
    }

    /** The Displayable actually shown: it shows the last frame and passes keys on as commands. */
    private class View extends Canvas {

        View() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            if (frame != null) {
                g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        protected void keyPressed(int code) {
            post(0, code, null);
        }

        protected void keyReleased(int code) {
            post(1, code, null);
        }

        protected void hideNotify() {
            GameCanvas.this.hideNotify();
        }

        protected void showNotify() {
            GameCanvas.this.showNotify();
        }
    }

    // The view's hide and the MIDlet's pause take this path; a second hide before a show does nothing.
    protected synchronized void hideNotify() {
        if (!hidden) {
            hidden = true;
            post(PAUSE, 0, null);
        }
    }

    // The first show is the start, not a resume; so is a show after another one.
    protected synchronized void showNotify() {
        if (hidden) {
            hidden = false;
            post(RESUME, 0, null);
        }
    }

    // ---------------------------------------------------------------- resources

    public Object getResource(int index) {
        return resources.get(new Integer(index));
    }

    public Sprite getSprite(int index) {
        return (Sprite) getResource(index);
    }

    public BitmapFont getFont(int index) {
        return (BitmapFont) getResource(index);
    }

    public StringTable texts(int index) {
        return (StringTable) getResource(index);
    }

    /** The base loader that GameScreen's override falls back to. */
    public Object loadResource(InputStream in, int index, int offset, int type) {
        try {
            switch (type) {
                case 2:
                    return new Sprite(in, offset, 0, null, false);
                case 3:
                    return new BitmapFont(in, getResource(0));
                case 4:
                    return new StringTable(in);
                case 5:
                    return Image.createImage(in);
                default:
                    break;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /** Loads one resource now, its type taken from the index. */
    public void preload(int index) {
        readIndex();
        Integer type = (Integer) typeIndex.get(new Integer(index));

        if (type != null) {
            loadOne(index, type.intValue());
        }
    }

    /**
     * Loads a group now, or queues it for the background loader, which launches command 4 with
     * the percent done over all queued groups after each resource and command 6 when the queue
     * is empty.
     */
    public void loadGroup(int group, boolean blocking) {
        int[] list = groupList(group);

        if (blocking) {
            for (int i = 0; i < list.length; i += 2) {
                loadOne(list[i], list[i + 1]);
            }

            return;
        }

        synchronized (loadLock) {
            loadQueue.addElement(list);
            loadTotal += list.length / 2;

            if (loader == null) {
                loader = new Loader(running != null ? running : this, loadGeneration, lastLoader);
                lastLoader = loader;
                loader.start();
            }
        }
    }

    /** Drops the queue; the loader stops after the resource it is loading and launches nothing more. */
    public void abortLoading() {
        synchronized (loadLock) {
            loadQueue.removeAllElements();
            loadGeneration++;
            loader = null;
            loadTotal = 0;
            loadDone = 0;
        }
    }

    /** Called on command 6: clears the counts if no loader runs and frees the loading garbage. */
    public void finishLoading() {
        synchronized (loadLock) {
            if (loader == null) {
                loadTotal = 0;
                loadDone = 0;
            }
        }

        System.gc();
    }

    public void cancelStartup() {
        abortLoading();
        RollIt.instance.exit();
    }

    public void unloadGroup(int group) {
        int[] list = groupList(group);

        for (int i = 0; i < list.length; i += 2) {
            resources.remove(new Integer(list[i]));
        }
    }

    private int[] groupList(int group) {
        readIndex();
        int[] list = (int[]) groupIndex.get(new Integer(group));
        return list != null ? list : new int[0];
    }

    /** Reads /r/index once: lines "group: index/type index/type ...", '#' lines are comments. */
    private void readIndex() {
        synchronized (loadLock) {
            if (groupIndex != null) {
                return;
            }

            groupIndex = new Hashtable();
            typeIndex = new Hashtable();
            String[] lines = new String[0];

            try {
                InputStream in = getClass().getResourceAsStream("/r/index");
                lines = readLines(in);
                in.close();
            } catch (Exception e) {
            }

            for (int i = 0; i < lines.length; i++) {
                parseIndexLine(lines[i]);
            }
        }
    }

    private static void parseIndexLine(String line) {
        int colon = line.indexOf(':');

        if (line.startsWith("#") || colon < 0) {
            return;
        }

        try {
            Vector pairs = new Vector();
            int pos = colon + 1;

            while (pos < line.length()) {
                char c = line.charAt(pos);

                if (c == ' ' || c == '\t') {
                    pos++;
                    continue;
                }

                int end = pos;

                while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
                    end++;
                }

                String token = line.substring(pos, end);
                int slash = token.indexOf('/');
                Integer index = Integer.valueOf(token.substring(0, slash));
                Integer type = Integer.valueOf(token.substring(slash + 1));
                pairs.addElement(index);
                pairs.addElement(type);
                typeIndex.put(index, type);
                pos = end;
            }

            int[] list = new int[pairs.size()];

            for (int i = 0; i < list.length; i++) {
                list[i] = ((Integer) pairs.elementAt(i)).intValue();
            }

            groupIndex.put(Integer.valueOf(line.substring(0, colon).trim()), list);
        } catch (RuntimeException e) {
            // A line that does not parse is skipped.
        }
    }

    /** All the bytes left in a stream. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int n;

        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }

        return bytes.toByteArray();
    }

    /** The lines of a UTF-8 text, each trimmed. */
    static String[] readLines(InputStream in) throws IOException {
        String text = new String(readAll(in), "UTF-8");
        Vector lines = new Vector();
        int start = 0;

        while (start < text.length()) {
            int end = text.indexOf('\n', start);

            if (end < 0) {
                end = text.length();
            }

            lines.addElement(text.substring(start, end).trim());
            start = end + 1;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Loads /r/<index> through the started canvas's loadResource (GameScreen routes level data to
     * its GameHost). The resource number is also the offset. A null result stores nothing.
     */
    private void loadOne(int index, int type) {
        GameCanvas c = running != null ? running : this;
        InputStream in = c.getClass().getResourceAsStream(new StringBuffer("/r/").append(index).toString());
        Object value = null;

        if (in != null) {
            value = c.loadResource(in, index, index, type);

            try {
                in.close();
            } catch (IOException e) {
            }
        }

        if (value != null) {
            resources.put(new Integer(index), value);
        } else {
            resources.remove(new Integer(index));
        }
    }

    /** The background loader; one runs at a time (a new one first waits for the one before). */
    private static class Loader extends Thread {

        private GameCanvas owner;
        private int generation;
        private Thread previous;

        Loader(GameCanvas owner, int generation, Thread previous) {
            this.owner = owner;
            this.generation = generation;
            this.previous = previous;
        }

        public void run() {
            if (previous != null) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                }
            }

            previous = null;

            while (true) {
                int[] list;

                synchronized (loadLock) {
                    if (generation != loadGeneration) {
                        return;
                    }

                    if (loadQueue.isEmpty()) {
                        loader = null;
                        loadTotal = 0;
                        loadDone = 0;
                        post(6, 0, null);
                        return;
                    }

                    list = (int[]) loadQueue.elementAt(0);
                    loadQueue.removeElementAt(0);
                }

                for (int i = 0; i < list.length; i += 2) {
                    owner.loadOne(list[i], list[i + 1]);

                    synchronized (loadLock) {
                        if (generation != loadGeneration) {
                            return;
                        }

                        loadDone++;
                        post(4, loadDone * 100 / loadTotal, null);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- records

    /** Writes data as the only record of the store name. Failures are ignored. */
    public static synchronized void saveRecord(String name, byte[] data) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);

            if (e.hasNextElement()) {
                store.setRecord(e.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            e.destroy();
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** The record of the store name, or null when there is none. */
    public static synchronized byte[] loadRecord(String name) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            byte[] data = e.hasNextElement() ? e.nextRecord() : null;
            e.destroy();
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}

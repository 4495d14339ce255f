import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the WAV clips of the sound resources (type 7), one at a time. The bookkeeping
 * (currentSound, isPlaying, the end of a clip, which tick() finds from the clip's length) does
 * not depend on the player, so it is the same on a machine that cannot play sound; any failure
 * of the player is swallowed and the clip is just not heard.
 */
public class SoundManager {

    /** The handle that play() started; -1 when nothing plays. */
    public int currentSound = -1;

    private Hashtable clips = new Hashtable();
    private Player player;
    private boolean looping;
    private boolean paused;
    private long startTime;
    private long length;

    /** Keeps the clip under the handle offset and returns the handle. */
    public Integer loadSound(InputStream in, int offset) throws IOException {
        Integer handle = new Integer(offset);
        clips.put(handle, GameCanvas.readAll(in));
        return handle;
    }

    public synchronized void play(int id, boolean loop) {
        stop();
        byte[] wav = (byte[]) clips.get(new Integer(id));

        if (wav == null) {
            return;
        }

        currentSound = id;
        looping = loop;
        startTime = System.currentTimeMillis();
        length = duration(wav);
        startPlayer(wav);
    }

    private void startPlayer(byte[] wav) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
            player.realize();
            player.prefetch();

            // Only a loop sets the count: MicroEmulator plays a clip count + 1 times.
            if (looping) {
                player.setLoopCount(-1);
            }

            player.start();
        } catch (Throwable t) {
            closePlayer();
        }
    }

    private void closePlayer() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }

            player = null;
        }
    }

    public synchronized boolean isPlaying() {
        return currentSound != -1 && !paused;
    }

    /** Called each frame: ends a clip (not a loop) whose length has passed. */
    public synchronized void tick() {
        if (currentSound != -1 && !paused && !looping && System.currentTimeMillis() - startTime >= length) {
            stop();
        }
    }

    public synchronized void pause() {
        if (currentSound != -1 && !paused) {
            paused = true;
            closePlayer();
        }
    }

    /**
     * A paused loop starts again from its beginning (MicroEmulator closes a player that is
     * stopped); a paused single clip is short and is dropped.
     */
    public synchronized void resume() {
        if (!paused) {
            return;
        }

        paused = false;

        if (looping) {
            startTime = System.currentTimeMillis();
            startPlayer((byte[]) clips.get(new Integer(currentSound)));
        } else {
            stop();
        }
    }

    public synchronized void stop() {
        closePlayer();
        currentSound = -1;
        paused = false;
    }

    /** Only one clip plays at a time, so this is stop(). */
    public synchronized void stopAll() {
        stop();
    }

    /** Length in ms of a WAV clip from its "fmt " and "data" chunks; 0 when they are not found. */
    private static long duration(byte[] wav) {
        long byteRate = 0;
        int pos = 12;

        while (pos + 8 <= wav.length) {
            int size = littleEndian(wav, pos + 4);

            if (isChunk(wav, pos, "fmt ") && pos + 20 <= wav.length) {
                byteRate = littleEndian(wav, pos + 16);
            } else if (isChunk(wav, pos, "data")) {
                long bytes = Math.min(size & 0xFFFFFFFFL, wav.length - pos - 8);
                return byteRate > 0 ? bytes * 1000 / byteRate : 0;
            }

            if (size < 0) {
                break;
            }

            pos += 8 + size + (size & 1);
        }

        return 0;
    }

    private static boolean isChunk(byte[] b, int pos, String id) {
        for (int i = 0; i < 4; i++) {
            if (b[pos + i] != id.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    private static int littleEndian(byte[] b, int pos) {
        return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
    }
}

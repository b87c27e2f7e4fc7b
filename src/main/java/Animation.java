import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * One animation sheet: the animations of one (id, variant) pair, read from the resource
 * /sheets/&lt;id&gt;_&lt;variant&gt;.txt. The art is a placeholder: each frame is drawn as a plain
 * rectangle of its size.
 *
 * Sheet format: plain text, one directive per line, tokens separated by spaces; a line starting
 * with '#' is a comment and blank lines are ignored. Numbers are decimal ints (may be negative),
 * except colours, which are hex RGB.
 * <pre>
 * color &lt;rgb0&gt; &lt;rgb1&gt; &lt;rgb2&gt; &lt;fill&gt;   colours for draw slots 0, 1, 2; fill 1 = filled, 0 = outline only
 * anim &lt;id&gt; &lt;sound&gt; &lt;offset&gt;          starts animation id; sound id (-1 = none); offset (ticks)
 * frame &lt;x&gt; &lt;y&gt; &lt;w&gt; &lt;h&gt; &lt;ticks&gt;      appends a frame to the last anim: rectangle relative to the
 *                                      bottom-centre anchor, and its duration (0 = hold)
 * </pre>
 * An anim id that has no "anim" line has no frames.
 */
public final class Animation {
    /**
     * Each entry holds 5 shorts per frame (x, y, w, h, ticks), packed back to back. A frame's data
     * starts at frame * 5, and the frame count is length / 5.
     */
    private short[][] frames = new short[0][];
    private int[] sounds = new int[0];
    private int[] offsets = new int[0];
    /**
     * All three slots stay grey until a color line sets them.
     */
    private int[] colors = {0x808080, 0x808080, 0x808080};
    private boolean fill = true;
    private int slot;

    static Animation load(int id, int variant) {
        String[] lines = Engine.readLines("/sheets/" + id + "_" + variant + ".txt");
        if (lines == null) {
            return null;
        }
        Animation a = new Animation();
        Vector anims = new Vector();
        Vector cur = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] t = Engine.split(line);
            if (t[0].equals("color")) {
                for (int s = 0; s < 3; s++) {
                    a.colors[s] = Integer.parseInt(t[1 + s], 16);
                }
                a.fill = Integer.parseInt(t[4]) != 0;
            } else if (t[0].equals("anim")) {
                int anim = Integer.parseInt(t[1]);
                // A higher anim id grows both arrays. The new sound entries start at -1 (none) and
                // offsets at 0. Padding the Vector leaves skipped ids null, and null becomes an
                // empty frame list below.
                if (anim >= a.sounds.length) {
                    int[] s = new int[anim + 1];
                    int[] o = new int[anim + 1];
                    System.arraycopy(a.sounds, 0, s, 0, a.sounds.length);
                    System.arraycopy(a.offsets, 0, o, 0, a.offsets.length);
                    for (int k = a.sounds.length; k <= anim; k++) {
                        s[k] = -1;
                    }
                    a.sounds = s;
                    a.offsets = o;
                    anims.setSize(anim + 1);
                }
                a.sounds[anim] = Integer.parseInt(t[2]);
                a.offsets[anim] = Integer.parseInt(t[3]);
                // A repeated anim id starts a fresh frame list that replaces the earlier one.
                cur = new Vector();
                anims.setElementAt(cur, anim);
            } else if (t[0].equals("frame")) {
                short[] f = new short[5];
                for (int k = 0; k < 5; k++) {
                    // Values are narrowed to short, so each number must lie in -32768..32767.
                    f[k] = (short) Integer.parseInt(t[1 + k]);
                }
                // A frame line must come after some anim line, since cur stays null until then.
                cur.addElement(f);
            }
        }
        a.frames = new short[anims.size()][];
        for (int k = 0; k < a.frames.length; k++) {
            Vector v = (Vector) anims.elementAt(k);
            // Ids with no anim line become length-0 arrays, which framesOf reports as null.
            a.frames[k] = new short[v == null ? 0 : v.size() * 5];
            for (int f = 0; v != null && f < v.size(); f++) {
                System.arraycopy((short[]) v.elementAt(f), 0, a.frames[k], f * 5, 5);
            }
        }
        return a;
    }

    /** The frames of anim, or null when the sheet has none. */
    private short[] framesOf(int anim) {
        if (anim < 0 || anim >= frames.length || frames[anim].length == 0) {
            return null;
        }
        return frames[anim];
    }

    int frameCount(int anim) {
        short[] f = framesOf(anim);
        return f == null ? 0 : f.length / 5;
    }

    int getFrameCount(int anim) {
        return frameCount(anim);
    }

    /** Ticks the frame is shown; 0 = hold forever (also for an unknown anim or frame). */
    int frameDuration(int anim, int frame) {
        short[] f = framesOf(anim);
        if (f == null || frame < 0 || frame * 5 >= f.length) {
            return 0;
        }
        return f[frame * 5 + 4];
    }

    /** out = [x, y, w, h] of the frame relative to the anchor, not mirrored; zeros if unknown. */
    void getFrameRect(int anim, int frame, short[] out) {
        short[] f = framesOf(anim);
        if (f == null || frame < 0 || frame * 5 >= f.length) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        System.arraycopy(f, frame * 5, out, 0, 4);
    }

    /** Ticks to add to a countdown that waits for the anim (its total length). */
    int getOffset(int anim) {
        return anim < 0 || anim >= offsets.length ? 0 : offsets[anim];
    }

    /** Sound id of the anim; -1 = none. */
    int getSound(int anim) {
        return anim < 0 || anim >= sounds.length ? -1 : sounds[anim];
    }

    /** Colour slot 0..2 for the next draws; -1 leaves it unchanged. */
    void selectSlot(int slot) {
        // Out-of-range slots are ignored. The slot is per sheet and persists across draw calls.
        if (slot >= 0 && slot < 3) {
            this.slot = slot;
        }
    }

    void selectFrame(int slot) {
        selectSlot(slot);
    }

    /**
     * Draws the frame with its anchor at screen (x, y), mirrored about x when flags &amp; 1.
     * a and b are unused.
     */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
        short[] f = framesOf(anim);
        if (g == null || f == null || frame < 0 || frame * 5 >= f.length) {
            return;
        }
        int i = frame * 5;
        int w = f[i + 2];
        int h = f[i + 3];
        // Mirroring reflects the span about x. With offset -4, w 10 and x 100, the normal span is
        // 96..105 and the mirrored span is 94..103.
        int left = (flags & 1) != 0 ? x - (f[i] + w) : x + f[i];
        int top = y + f[i + 1];
        int c = colors[slot];
        g.setColor(c);
        if (fill) {
            g.fillRect(left, top, w, h);
            // The outline uses half the fill colour per channel, so 0x808080 becomes 0x404040. The
            // mask drops the bit each channel receives from the one above it.
            g.setColor((c >> 1) & 0x7f7f7f);
        }
        // The width and height are reduced by 1 so the outline covers the same w x h pixels as
        // fillRect.
        g.drawRect(left, top, w - 1, h - 1);
    }
}

/*
 * Checks the smaller parts the menus and levels are built from: ScrollBar animation timing and hit
 * boxes, Gfx text wrapping, text labels with the version filled in, FadeLayer blending and Fixed
 * arithmetic. Every check except the Fixed one runs its static body through Emu.inside, because
 * fonts and images need the emulator's device. The wrap and labels bodies first wait for
 * GameCanvas to exist, since they load texts through it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Rules of the menu parts, run inside the emulator (fonts and images need its device). */
public class MenuPartsTest {

    @Test
    public void animationPlaysOnceOrLoopsAndMirrorsItsAttackBox() throws Throwable {
        Emu.inside(MenuPartsTest.class, "animation");
    }

    @Test
    public void wrapBreaksAtTheBarAndAtTheWidth() throws Throwable {
        Emu.inside(MenuPartsTest.class, "wrap");
    }

    @Test
    public void labelsKeepTheirNameAndTheVersionFillsItsPlace() throws Throwable {
        Emu.inside(MenuPartsTest.class, "labels");
    }

    @Test
    public void fadeCoversTheScreenByItsAlpha() throws Throwable {
        Emu.inside(MenuPartsTest.class, "fade");
    }

    @Test
    public void fixedPointKeepsSignAndScale() {
        // In 16.16 fixed point, -3.0 times 0.5 gives -1.5, which is -(3 << 15). 1.0 divided by
        // 64.0 gives 1/64, which is 1024. -1.0 divided by 2.0 gives -0.5, which is -32768.
        assertEquals(-(3 << 15), Fixed.multiply(-3 << 16, 1 << 15));
        assertEquals(1024, Fixed.divide(65536, 4194304));
        assertEquals(-32768, Fixed.divide(-1 << 16, 2 << 16));
    }

    public static void animation() throws Exception {
        Renderer renderer = new Renderer();
        // readSprite is private, so reflection feeds it one sprite line to register animation 250
        // without any resource files.
        Method line = Renderer.class.getDeclaredMethod("readSprite", new Class[]{String.class});
        line.setAccessible(true);
        line.invoke(renderer, new Object[]{"250 3 10 10 100 5 5 1:4,-8,6,2"});
        ScrollBar bar = new ScrollBar(renderer);
        int[] box = new int[4];
        bar.playAnim(250, false);
        // 150 ms into the one-shot animation, frame 1 is showing, and its hit box comes back as it
        // was defined.
        bar.update(150);
        assertEquals(1, bar.frame);
        assertTrue(bar.getHitPoint(box));
        assertEquals("4 -8 6 2", box[0] + " " + box[1] + " " + box[2] + " " + box[3]);
        // 200 more ms, 350 ms in all, run past the end. A one-shot animation stops on its last
        // frame (2), which has no hit box.
        bar.update(200);
        assertFalse(bar.playing);
        assertEquals(2, bar.frame);
        assertFalse(bar.getHitPoint(box));

        bar.setAnimation(250, true, true, Renderer.TRANS_LEFT);
        // When looping, 350 ms into an animation that getDuration reports as 300 ms wraps around
        // to position 50 on frame 0.
        bar.update(350);
        assertTrue(bar.playing);
        assertEquals(0, bar.frame);
        assertEquals(50, bar.getPosition());
        bar.setFrame(1);
        assertTrue(bar.getHitPoint(box));
        // With TRANS_LEFT the box's x becomes -10, which matches x 4 plus width 6 reflected about
        // zero.
        assertEquals(-10, box[0]);
        assertEquals(300, bar.getDuration(250));
    }

    /**
     * Waits up to ten seconds for GameCanvas to exist, because Gfx text needs the canvas's fonts
     * and loaded texts.
     */
    static void started() {
        Emu.waitFor("the canvas", 10000L, new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance() != null;
            }
        });
    }

    public static void wrap() {
        started();
        short[] lines = new short[20];
        Gfx.wrapText(new MenuItem("one two|three"), lines, 1000, (short) '|');
        // lines[0] holds the line count and the entries after it hold start offsets. "one
        // two|three" breaks at the bar into two lines starting at 0 and 8.
        assertEquals("2 0 8", lines[0] + " " + lines[1] + " " + lines[2]);

        int width = Gfx.measureItem(new MenuItem("one two"));
        // With a width that just fits "one two", the same break is forced at the space.
        Gfx.wrapText(new MenuItem("one two three"), lines, width, (short) '|');
        assertEquals("2 0 8", lines[0] + " " + lines[1] + " " + lines[2]);

        Gfx.wrapText(new MenuItem("abcdefghijkl"), lines, width / 3, (short) '|');
        assertTrue(lines[0] > 1);
        // The loop also reads the entry after the last line's start, so the array holds one more
        // offset than there are lines, and each offset must be larger than the one before.
        for (int i = 1; i <= lines[0]; i++) {
            assertTrue(lines[i + 1] > lines[i]);
        }
    }

    public static void labels() {
        started();
        MenuItem label = GameCanvas.getTextItem(135);
        // A second setText replaces the first suffix rather than adding to it, so the label reads
        // text 135 followed by " : 3" only.
        label.setText(" : 1");
        label.setText(" : 3");
        assertEquals(Gfx.loadText(135, null) + " : 3", label.toString());
        GameCanvas canvas = GameCanvas.getInstance();
        // Text 56 is loaded with "%" in it. The canvas's wrapped copy must show the version string
        // in its place.
        canvas.wrapText(56, 200);
        assertTrue(Emu.field(GameCanvas.class, "currentText").toString().startsWith("Version 1.0.0|"));
        assertTrue(Gfx.loadText(56, null).toString().startsWith("Version %|"));
    }

    public static void fade() {
        FadeLayer fade = new FadeLayer();
        // Over a white square, alpha 0 must leave the pixel white, 0x808080 must give a grey
        // between 0x70 and 0x90, and 0xFFFFFF must give black.
        fade.setColor(0, 4, 4);
        assertEquals(0xFFFFFF, pixelAfter(fade, 0));
        int half = pixelAfter(fade, 0x808080) & 0xFF;
        assertTrue("half " + half, half > 0x70 && half < 0x90);
        assertEquals(0, pixelAfter(fade, 0xFFFFFF));
    }

    static int pixelAfter(FadeLayer fade, int alpha) {
        // Fills a 4 by 4 white image, paints the fade over it and returns the middle pixel (2, 2)
        // without its alpha byte.
        Image image = Image.createImage(4, 4);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 4, 4);
        fade.alpha = alpha;
        fade.paint(g);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }
}

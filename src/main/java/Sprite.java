/*
 * A sheet of equal cells, one row an animation and one column a frame, with each frame's
 * duration in ticks. SoundManager steps through it and drawFrame draws one cell on the Graphics
 * that Game is painting with.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    private Image sheet;
    private int[][] durations;
    private int cellWidth;
    private int cellHeight;
    private int layer;

    Sprite(Image sheet, int[][] durations) {
        this.sheet = sheet;
        this.durations = durations;
        cellWidth = sheet.getWidth() / durations[0].length;
        cellHeight = sheet.getHeight() / durations.length;
    }

    final int getFrameCount(int anim) {
        return durations[anim].length;
    }

    final int getFrameDuration(int anim, int frame) {
        return durations[anim][frame];
    }

    final int getLayer() {
        return layer;
    }

    final void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Draws cell (frame, anim) with its top-left at x, y. In Game's draw mode 13 the cell is
     * blended at Game.alpha percent. The first and the last three parameters are not used.
     */
    final void drawFrame(int speed, int anim, int frame, int x, int y, int a, int b, int c) {
        Graphics g = Game.graphics;
        if (Game.drawMode == 13) {
            int[] rgb = new int[cellWidth * cellHeight];
            sheet.getRGB(rgb, 0, cellWidth, frame * cellWidth, anim * cellHeight, cellWidth, cellHeight);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = ((rgb[i] >>> 24) * Game.alpha / 100) << 24 | (rgb[i] & 0xffffff);
            }
            g.drawRGB(rgb, 0, cellWidth, x, y, cellWidth, cellHeight, true);
        } else {
            // Transform 0 draws the region as it is in the sheet.
            g.drawRegion(sheet, frame * cellWidth, anim * cellHeight, cellWidth, cellHeight, 0, x, y,
                Graphics.TOP | Graphics.LEFT);
        }
    }
}

/*
 * Draws a track map centred on the car. beginFrame stores the car's position and a rotation taken
 * from its heading, draws the translucent backdrop and clips to a 57 by 58 box. drawTrack,
 * drawWorldLine and drawMarker then map world points into that box, and restoreClip puts back the
 * clip saved at the start. Each world point is offset by the car's position, rotated by the stored
 * sin/cos matrix and divided by scale (1500 world units per pixel) before the box centre is added.
 * The graphics handle, matrix and centre are shared state, so beginFrame must run first in each
 * frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Minimap {

    private int[] matrix;
    private Graphics graphics;
    private Vec2 modelPosition;
    private int[] pixels;
    private int scale = 0, centreX, centreY;
    private int clipX, clipY, clipWidth, clipHeight;
    private int yAdd = 0;

    public Minimap() {
        modelPosition = new Vec2();
        this.matrix = new int[4];
        // Top edge of the map box, 64 pixels above the content bottom.
        yAdd = Game2.contentBottom - 79 + 15;

        // A 57 by 58 ARGB backdrop in which each pixel is white with alpha 0x4F, so the scene
        // shows through when it is drawn with alpha processing.
        pixels = new int[57 * 58];
        for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0x4FFFFFFF;
        }
        this.scale = 1500;
    }

    /**
     * Draws the backdrop and the car arrow at (xpos, ypos). Only centreY is recomputed here, so
     * the arrow's x comes from the last beginFrame. The current clip is saved over the one
     * beginFrame saved.
     */
    public final void drawBuffer(Graphics g, int xpos, int ypos) {
        centreY = (ypos + ypos + 58) >> 1;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        g.drawRGB(pixels, 0, 57, xpos, ypos, 57, 58, true);
        g.setColor(0, 0, 255);
        g.drawLine(centreX, centreY - 1, centreX, centreY - 1);
        g.drawLine(centreX - 1, centreY, centreX + 1, centreY);
        g.drawLine(centreX - 1, centreY + 1, centreX + 1, centreY + 1);
        g.drawLine(centreX - 2, centreY + 2, centreX + 2, centreY + 2);
        g.drawLine(centreX - 2, centreY + 3, centreX + 2, centreY + 3);
    }

    public final void beginFrame(Graphics g, Car context) {
        this.graphics = g;
        int top = this.yAdd;
        int viewYaw = context.car.getHeading();
        // The heading is the lateral axis's angle, a quarter turn from the forward axis; turning
        // the map back by it puts the car's forward axis at screen up.
        Game2.sinCos(this.matrix, -viewYaw);
        this.modelPosition.set(context.car.position.x, context.car.position.z);
        
        centreX = 5 + (57 >> 1);
        // With top = yAdd, the centre is (33, top + 29): 5 plus half of 57, and top plus half of
        // 58.
        centreY = (top + top + 58) >> 1;

        Game2.drawImageAt(AssetCache.getImage(28), centreX, centreY, 3);

        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        g.drawRGB(this.pixels, 0, 57, 5, top, 57, 58, true);
        g.setClip(5, top, 57, 58);
        this.graphics.setColor(255, 255, 255);
        this.scale = 1500;
    }

    public final void restoreClip() {
        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawSegment(SplineNode from, SplineNode to, boolean hideLine, boolean drawLine) {
        Vec2 start = Game2.obtainBlankPoint(), end = Game2.obtainBlankPoint();
        start.copyFrom(from.point);
        start.subtract(this.modelPosition);
        Game2.rotatePoint(this.matrix, start);
        end.copyFrom(to.point);
        end.subtract(this.modelPosition);
        Game2.rotatePoint(this.matrix, end);
        // hideLine wins over drawLine, so the segment line is drawn only when hideLine is false
        // and drawLine is true. The cross at the end is drawn whenever the end node is active.
        if (!hideLine && drawLine) {
            this.graphics.setColor(255, 255, 255);
            this.drawScreenLine(start.x / this.scale + centreX, start.y / this.scale + centreY, end.x / this.scale + centreX, end.y / this.scale + centreY);
        }

        if (to.isActive()) {
            this.graphics.setColor(255, 255, 255);
            // short cross line through the segment end, in 12-bit fixed point
            Vec2 normal = Game2.copyOfPoint(end);
            normal.subtract(start);
            normal.normalize();
            normal.rotate90();
            // Dividing by scale/2 doubles the normal's offset compared with a plain divide by
            // scale. The shifts into 12-bit keep the fraction until the final >> 12.
            this.drawScreenLine(
                    (end.x << 12) / this.scale + (centreX << 12) - (normal.x << 12) / (this.scale / 2) >> 12,
                    (end.y << 12) / this.scale + (centreY << 12) - (normal.y << 12) / (this.scale / 2) >> 12,
                    (end.x << 12) / this.scale + (centreX << 12) + (normal.x << 12) / (this.scale / 2) >> 12,
                    (end.y << 12) / this.scale + (centreY << 12) + (normal.y << 12) / (this.scale / 2) >> 12);
            Game2.releasePoint(normal);
        }

        Game2.releasePoint(end);
        Game2.releasePoint(start);
    }

    public final void drawWorldLine(Vec2 from, Vec2 to) {
        Vec2 start = Game2.obtainBlankPoint(), end = Game2.obtainBlankPoint();
        start.copyFrom(from);
        start.subtract(this.modelPosition);
        Game2.rotatePoint(this.matrix, start);
        end.copyFrom(to);
        end.subtract(this.modelPosition);
        Game2.rotatePoint(this.matrix, end);
        // Unlike in drawSegment, the rotated point is shifted by yAdd world units before the
        // divide by scale.
        start.add(0, this.yAdd);
        end.add(0, this.yAdd);
        this.graphics.setColor(255, 255, 255);
        this.drawScreenLine(start.x / this.scale + centreX, start.y / this.scale + centreY, end.x / this.scale + centreX, end.y / this.scale + centreY);
        Game2.releasePoint(end);
        Game2.releasePoint(start);
    }

    private void drawScreenLine(int x1, int y1, int x2, int y2) {
        // A line is dropped whole, not clipped, if any of its coordinates falls outside -199..499.
        if (x1 > -200 && x1 < 500) {
            if (x2 > -200 && x2 < 500) {
                if (y1 > -200 && y1 < 500) {
                    if (y2 > -200 && y2 < 500) {
                        this.graphics.drawLine(x1, y1, x2, y2);
                    }
                }
            }
        }
    }

    /**
     * Uses the marker's x and z as the map plane, the same axes beginFrame takes from the car.
     */
    public final void drawMarker(Vector3 marker) {
        Vec2 point;
        (point = Game2.obtainBlankPoint()).set(marker.x, marker.z);
        point.subtract(this.modelPosition);
        Game2.rotatePoint(this.matrix, point);
        point.add(0, this.yAdd);
        this.graphics.setColor(0, 255, 0);
        int px = point.x / this.scale + centreX;
        int py = point.y / this.scale + centreY;
        // A green plus-shaped dot: a 2 by 2 fill, one pixel above, one pixel below and a
        // three-pixel row through the centre.
        this.graphics.fillRect(px - 1, py - 1, 2, 2);
        this.graphics.drawLine(px, py - 1, px, py - 1);
        this.graphics.drawLine(px, py + 1, px, py + 1);
        this.graphics.drawLine(px - 1, py, px + 1, py);
        Game2.releasePoint(point);
    }

    public final void drawTrack(SplinePath path, SplineNode current, boolean hideLines) {
        // A positive focusIndex treats the path as a loop: reads go through get, and the indices
        // passed may be negative. Otherwise the start is clamped to 0, getSafe is used, and a null
        // node ends the walk.
        boolean looping = path.focusIndex > 0;
        int index = path.indexOf(current);
        int start = looping ? index - 10 : Math.max(0, index - 10);
        // Covers up to 20 segments, from 10 nodes behind the current one to 10 ahead. For index 3
        // on an open path, the segments start at nodes 0 through 12.
        int end = index + 10;

        int i = start;
        while (i < end) {
            SplineNode from = looping ? path.get(i) : path.getSafe(i);
            SplineNode to = looping ? path.get(i + 1) : path.getSafe(i + 1);
            if (from == null) {
                break;
            }

            if (to == null) {
                break;
            }

            // The first segment's line is skipped only when focusIndex is exactly 0; its end cross
            // can still be drawn.
            this.drawSegment(from, to, hideLines, i != start || path.focusIndex != 0);
            ++i;
        }

        // The car arrow at the box centre is drawn last, so the track passes under it.
        this.graphics.setColor(0, 0, 255);
        this.graphics.fillRect(centreX - 1, centreY - 1, 2, 2);
        this.graphics.drawLine(centreX, centreY - 1, centreX, centreY - 1);
        this.graphics.drawLine(centreX - 1, centreY, centreX + 1, centreY);
        this.graphics.drawLine(centreX - 1, centreY + 1, centreX + 1, centreY + 1);
        this.graphics.drawLine(centreX - 2, centreY + 2, centreX + 2, centreY + 2);
        this.graphics.drawLine(centreX - 2, centreY + 3, centreX + 2, centreY + 3);
    }
}

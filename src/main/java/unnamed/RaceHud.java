/*
 * Draws the race overlay for each frame. render takes the current graphics and paints, in order:
 * the boost bar and grey boost arc, the dial image with the rev needle and three-digit speed, the
 * lap count, the elapsed time, two corner icons, and two counters beside badge image 31. needle
 * and boostLevel carry over between frames, and each call moves them a fixed step toward a target,
 * so they glide instead of jumping. boost is written by other code and read as the boost bar's
 * target.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceHud {
   
    /**
     * Holds the first RaceHud built; later instances do not replace it.
     */
    public static RaceHud instance;
    
    public Minimap minimap;
    private Graphics graphics;
    private int needle = 0;
    
    /**
     * The target level. boostTarget multiplies it by 10, so a boost of 10 fills the bar.
     */
    public int boost = 0;
    private int boostLevel = 0;
    
    private int leftIcon, rightIcon;
    
    public RaceHud() {
        if (instance == null) instance = this;
        minimap = new Minimap();
        boost = 0;
        boostLevel = boostTarget();
    }

    public final void render(int velocity, int revs, int maxRevs, long time, int lap, int laps, int p1, int p2,
        boolean noMinMap, boolean rev1, boolean rev2) {
        graphics = Game2.getGraphics();
        // Always called with false, so the bar keeps the full-screen clip and the grey arc is
        // drawn.
        drawGaugeFrame(false);
        drawHud(velocity, revs, maxRevs, noMinMap, rev1, rev2);
        drawLaps(lap, laps);
        // The long time is cast to int here, before drawTime clamps negatives.
        drawTime((int)time);
        drawIcons();
        drawCounters(p1, p2);
    }
    
    public final void resetBoost()
    {
        boostLevel = 0;
    }

    private void drawHud(int velocity, int revs, int maxRevs, boolean noMinMap, boolean rev1, boolean rev2) {
        int yAdd = 15;
        Game2.drawImageAt(AssetCache.getImage(8),
                Game2.getWidth() - 47, Game2.contentBottom - 59 + yAdd, 3);  
        // The minimap flag is for the caller's minimap; only the rev flags move the needle.
        drawNeedle(revs, maxRevs, false, rev1, rev2);
        drawNumber(velocity);
    }

    private void drawGaugeFrame(boolean rev1) {
        drawBoostBar(rev1);
        if (!rev1) {
            graphics.setClip(0, 0, Game2.getWidth(), Game2.getHeight());
            Game2.getGraphics().setColor(0xff636363);
            int yAdd = 15;
            // The arc starts at -3 degrees and shrinks as boost fills: an angle of 233 at level 0,
            // 233 - 116 = 117 at level 50, and 0 at level 100.
            Game2.getGraphics().fillArc(Game2.getWidth() - 89, Game2.contentBottom - 97 + yAdd, 82, 82, -3, 233 - ((boostLevel*233)/100));
        }

    }

    /**
     * The hundreds, tens and units of the speed each pick one of 10 frames of image 27, so 187
     * gives frames 1, 8 and 7. A speed of 1000 or more asks for a hundreds frame past 9.
     */
    private static void drawNumber(int velocity) {
        int digitWidth = AssetCache.getImage(27).getWidth() + 1;
        int yAdd = 15;
        Game2.drawImageFrame(AssetCache.getImage(27),
                Game2.getWidth() - 48 + (digitWidth * 0), Game2.contentBottom - 42 + yAdd,
                0, velocity / 100, 10);
        velocity -= (velocity / 100) * 100;
        Game2.drawImageFrame(AssetCache.getImage(27),
                Game2.getWidth() - 48 + (digitWidth * 1), Game2.contentBottom - 42 + yAdd,
                0, velocity / 10, 10);
        velocity -= (velocity / 10) * 10;
        Game2.drawImageFrame(AssetCache.getImage(27),
                Game2.getWidth() - 48 + (digitWidth * 2), Game2.contentBottom - 42 + yAdd,
                0, velocity, 10);
    }

    private static int computeNeedleTarget(int revs, int maxRevs, boolean rev1, boolean rev2, boolean rev3) {
        revs = Math.min(revs < 0 ? -revs : revs, maxRevs);
        // 3276 / 4096 is roughly 0.8 in 12-bit fixed point
        int needle0 = (revs % ((maxRevs / 3) + 1)) * 3 * 3276 >> 12;
        if (needle0 == 0) needle0 = 1;
        if (revs > maxRevs / 3) needle0 = (maxRevs / 3) + needle0 / 2;
        // Overrides come after the scaling. rev1 or rev3 pins the target to maxRevs, and rev2,
        // checked last, wins with 25. drawHud's rev1 reaches this method as rev2, and its rev2 as
        // rev3.
        if (rev1 || rev3) needle0 = maxRevs;
        if (rev2) needle0 = 25;
        int low;
        int high;
        // Within 50 of maxRevs the needle jitters, because the random range widens from 30 below
        // the target to 30 above it. Elsewhere both bounds equal the target.
        if (revs >= maxRevs - 50) {
            low = needle0 - 30;
            high = needle0;
            needle0 = 30;
        } else {
            low = needle0 - 0;
            high = needle0;
            needle0 = 0;
        }

        return Game2.randomRange(low, high + needle0);
    }

    /**
     * Moves the shown needle at most 50 toward the new target each frame; going from 0 to a target
     * of 1598 takes 32 frames.
     */
    private void drawNeedle(int revs, int maxRevs, boolean r1, boolean r2, boolean r3) {
        int needle0 = computeNeedleTarget(revs, maxRevs, r1, r2, r3);
        if (this.needle > needle0) {
            this.needle = Math.max(this.needle - 50, needle0);
        } else if (this.needle < needle0) {
            this.needle = Math.min(this.needle + 50, needle0);
        }

        // The sweep angle, in the units of sinFixed and cosFixed: 1592 at rest, 1592 + 2504 = 4096
        // at maxRevs, and 2844 at half.
        int angle = 1592 + this.needle * 2504 / maxRevs;
        int dx = Game2.sinFixed(angle);
        int dy = Game2.cosFixed(angle);
        
        int yAdd = 15;
        int centreX = Game2.getWidth() - 48 + 1;
        int centreY = Game2.contentBottom - 42 - 12 + yAdd;
        // The tip sits sin >> 8 and cos >> 8 pixels from the hub, so the fixed-point scale of
        // sinFixed sets the needle's length.
        int tipX = centreX + (dx >> 8);
        int tipY = centreY + (dy >> 8);
        graphics.setColor(0xffff0000);
        graphics.drawLine(centreX, centreY, tipX, tipY);
    }
    
    private int boostTarget()
    {
        return (boost * 100) / 10;
    }

    private void drawBoostBar(boolean isScreenOn) {
        int target = boostTarget();
        // Eases boostLevel 3 points per frame toward boost * 10, then clamps it to 0..100. At
        // level 0 nothing is drawn.
        if (boostLevel > target)
        {
            boostLevel = Math.max(boostLevel - 3, target);
        } else if (boostLevel < target)
        {
            boostLevel = Math.min(boostLevel + 3, target);
        }
        
        if (boostLevel > 100) boostLevel = 100; else if (boostLevel < 0) boostLevel = 0;
        
        if (boostLevel == 0) return;

        int frame = 0;
        // Cycles through 3 animation frames with the repaint count.
        frame = Game2.repaintCount % 3;
        // When isScreenOn is true, the clip is narrowed so that only boostLevel percent of image
        // 26's width shows, measured from its left edge.
        if (isScreenOn) {
            int width = AssetCache.getImage(26).getWidth(); 
            graphics.setClip(Game2.getWidth() - 47 - (width >> 1), 0, (boostLevel * width) / 100, Game2.getHeight());
        }
         int yAdd = 15;
        Game2.drawImageFrame(AssetCache.getImage(26), Game2.getWidth() - 47,
                Game2.contentBottom - 61 + yAdd, 3, frame, 3);
        // Resets the clip to the full screen so later HUD drawing is not cut.
        graphics.setClip(0, 0, Game2.getWidth(), Game2.getHeight());

    }

    /**
     * p1 and p2 are each drawn as a single frame of image 27, so values above 9 are not split into
     * digits.
     */
    private static void drawCounters(int p1, int p2) {
        int width = AssetCache.getImage(27).getWidth();
        int borderX = Game2.getWidth() >> 1;
        int yAdd = 0;
        Game2.drawImageAt(AssetCache.getImage(31),
                borderX - (AssetCache.getImage(31).getWidth() >> 1) + 91, 32,
                0);
        Game2.drawImageFrame(AssetCache.getImage(27), borderX + 93 - width, 37 + yAdd,
                0, p1, 10);
        Game2.drawImageFrame(AssetCache.getImage(27), borderX + 93 + (width >> 1), 37 + yAdd,
                0, p2, 10);
    }

    private static void drawTime(int time) {
        // For example, 83456 ms gives 83 seconds and hundredths of (83456 - 83000) / 10 = 45. That
        // becomes 1 minute and 23 seconds, shown as 01 23 45. Minutes stop at 99.
        long millis = time < 0 ? 0L : time;
        int seconds = (int)(millis / 1000L);
        int hundredths = (int)(millis - seconds * 1000) / 10;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        if (minutes > 99) {
            minutes = 99;
        }

        int width = AssetCache.getImage(27).getWidth();
        int centreX = Game2.getWidth() >> 1;
        Game2.drawImageAt(AssetCache.getImage(30),
                centreX - (AssetCache.getImage(30).getWidth() >> 1), 0, 0);
        Game2.drawImageFrame(AssetCache.getImage(27), centreX - 40 - (width >> 1), 3,
                0, minutes / 10, 10);
        Game2.drawImageFrame(AssetCache.getImage(27), centreX - 40 + (width >> 1), 3,
                0, minutes - ((minutes / 10) * 10), 10);
        Game2.drawImageFrame(AssetCache.getImage(27), centreX - 7 - (width >> 1), 3,
                0, seconds / 10, 10);
        Game2.drawImageFrame(AssetCache.getImage(27), centreX - 7 + (width >> 1), 3,
                0, seconds - ((seconds / 10) * 10), 10);
        Game2.drawImageFrame(AssetCache.getImage(27), centreX + 26 - (width >> 1), 3,
                0, hundredths / 10, 10);
        Game2.drawImageFrame(AssetCache.getImage(27), centreX + 26 + (width >> 1), 3,
                0, hundredths - ((hundredths / 10) * 10), 10);
    }

    private static void drawLaps(int lap, int laps) {
        // No laps means nothing is drawn. More than 9 throws, because each value is drawn as one
        // digit frame. A lap of 0 is shown as 1.
        if (laps == 0) 
            return;
        else if (laps > 9) {
            throw new IllegalArgumentException("More than 9 laps not supported.");
        } else {
            if (lap == 0) 
                lap = 1;

            Image image = AssetCache.getImage(27);
            int width = image.getWidth();
            int borderX = Game2.getWidth() >> 1;
            Game2.drawImageAt(AssetCache.getImage(29),
                borderX - (AssetCache.getImage(29).getWidth() >> 1) - 91, 32,
                0);
            Game2.drawImageFrame(image, borderX - 89 - width, 37,
                0, lap, 10);
            Game2.drawImageFrame(image, borderX - 89 + (width >> 1), 37,
                0, laps, 10);
        }
    }
    
    public final void clearIcons()
    {
        // Puts image 23 in the left slot and empties the right one.
        setIcons(23, -1);
    }
    
    public final void setIcons(int icon1, int icon2)
    {
        leftIcon = icon1; rightIcon = icon2;
    }

        
    private void drawIcons()
    {
        Image img;
        // Non-positive ids mean the slot is empty. When Game2.isOnscreen() is false, the two
        // sides swap.
        if (leftIcon > 0) {
            img = AssetCache.getImage(leftIcon);
            Game2.drawImageAt(img, Game2.isOnscreen() ? 1 : Game2.getWidth() - img.getWidth() - 1, Game2.getHeight() - img.getHeight() - 1, 20);
        }
        if (rightIcon > 0) {
            img = AssetCache.getImage(rightIcon);
            Game2.drawImageAt(img, Game2.isOnscreen() ? Game2.getWidth() - img.getWidth() - 1 : 1, Game2.getHeight() - img.getHeight() - 1, 20);
        }
    }
}

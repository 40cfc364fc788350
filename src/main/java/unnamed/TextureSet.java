/*
 * Builds an M3G Appearance from one PNG resource. The image, named by adding .png to file, becomes
 * an RGBA or RGB Image2D depending on hasAlpha. That image feeds a Texture2D that replaces
 * fragment colour, repeats in both directions, and samples only the base level with nearest
 * filtering. Flat shading, no culling, no perspective correction, and colour and alpha writes
 * complete the appearance. Image loading failures propagate as exceptions.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class TextureSet {
    public Appearance appearance;

    public TextureSet(String file, boolean hasAlpha) throws Exception
    {
        Image image = Image.createImage(file + ".png");
        Texture2D texture = new Texture2D(
                new Image2D(hasAlpha ? Image2D.RGBA : Image2D.RGB, image));
        texture.setBlending(Texture2D.FUNC_REPLACE);
        texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);

        PolygonMode polyMode = new PolygonMode();
        polyMode.setShading(PolygonMode.SHADE_FLAT);
        polyMode.setCulling(PolygonMode.CULL_NONE);
        polyMode.setPerspectiveCorrectionEnable(false);

        CompositingMode compositing = new CompositingMode();
        polyMode.setTwoSidedLightingEnable(false);
        compositing.setAlphaWriteEnable(true);
        compositing.setColorWriteEnable(true);

        appearance = new Appearance();
        appearance.setCompositingMode(compositing);
        appearance.setPolygonMode(polyMode);
        appearance.setTexture(0, texture);
    }
}

package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class TextureSet {
    public Appearance appearance;

    public TextureSet(String file, boolean twoSided) throws Exception
    {
        Image image = Image.createImage(file + ".png");
        Texture2D texture = new Texture2D(
                new Image2D(twoSided ? 100 : 99, image));
        // FUNC_REPLACE, WRAP_REPEAT on both axes, base-level mip with nearest filtering.
        texture.setBlending(228);
        texture.setWrapping(241, 241);
        texture.setFiltering(208, 210);

        PolygonMode polyMode = new PolygonMode();
        // Flat shading with CULL_NONE, so both faces are always drawn.
        polyMode.setShading(164);
        polyMode.setCulling(162);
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

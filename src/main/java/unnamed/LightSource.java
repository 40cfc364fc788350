/*
 * Pairs an M3G directional light with a transform aimed along a given direction; intensities are
 * 12-bit fixed point, so 4096 gives 1.0.
 */
package unnamed;

import javax.microedition.m3g.Light;

public final class LightSource {
    public SceneTransform transform;
    public Light light;

    public LightSource(Vector3 lightDir, int intensity) {
        light = new Light();
        light.setIntensity(intensity * 0.00024414063f);
        light.setColor(-1);
        light.setMode(Light.DIRECTIONAL);
        transform = new SceneTransform();
        aimAt(lightDir);
    }

    /**
     * Places the light at Game2.origin facing lightDir through lookAt.
     */
    private void aimAt(Vector3 lightDir) {
        transform.lookAt(Game2.origin, lightDir);
    }

    public final void setIntensity(int intensity) {
        light.setIntensity(intensity * 0.00024414063f);
    }
}

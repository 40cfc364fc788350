/*
 * Renders one selected car in a horizontal screen band, with a camera that swings back and forth
 * around it. rotation.x oscillates between about -1460 and 1460 with eased steps. updateRotation
 * turns that into an orientation for carNode, and cameraGroup, the camera's transform, copies
 * carNode. select must set cars and a valid index before draw. draw first advances the swing and
 * the car's idle animation, then paints the sky and the car clipped to the band.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    private PerspectiveCamera camera;
    private SceneTransform cameraGroup;
    private SceneTransform carNode;
    private LightSource spotlight;
    public Car[] cars;
    /**
     * -1 swings backward and 1 forward; update flips it at each end.
     */
    private int spinState;
    private static final Vector3 startPosition = new Vector3(550, 1000, 100);

    private Vector3 rotation;
    private Vector3 baseRotation;
    private Vector3 tempRotation;
    public int selectedIndex;

    public MenuPanel()
    {
        spinState = -1;
        rotation = new Vector3(500, 1700, 500 * 11);
        baseRotation = new Vector3(0, -5000 / 4, -4096);
        tempRotation = new Vector3();

        new SceneTransform();
        // tempRotation becomes a fixed offset, the base plus 8192 on x minus the start rotation,
        // which updateRotation keeps between the two vectors.
        tempRotation.add(baseRotation);
        tempRotation.addX(8192);
        tempRotation.subtract(rotation);

        carNode = new SceneTransform();

        updateRotation();
        
        camera = new PerspectiveCamera(
                Game2.getWidth(), Game2.getHeight(), 0, false);
        cameraGroup = new SceneTransform();
        camera.transform = cameraGroup;

        spotlight = new LightSource(new Vector3(0, 0, 4096), 4096);

        baseRotation.normalize();
        // cars and a valid selectedIndex must be set by select before draw, or
        // cars[-1] throws.
        selectedIndex = -1;
    }

    private void updateRotation()
    {
        baseRotation.copyFrom(tempRotation);
        baseRotation.add(rotation);
        
        baseRotation.normalize();
        rotation.copyFrom(baseRotation);
        rotation.addX(-8192);
        rotation.subtract(tempRotation);
        
        carNode.lookAt(rotation, baseRotation);
    }

    // eased step: slower near the ends of the swing
    private int computeSpinStep()
    {
        int angle = rotation.x * 5745 >> 12;
        // With cosFixed between -4096 and 4096, the bracket runs 1024..4096, so each step is 5 to
        // 20 units. At x = 0 with cosine 4096: 4096*3/4+1024 = 4096, times 20, shifted by 12,
        // gives 20.
        return ((((Game2.cosFixed(angle) + 4096) >> 1) * 3 / 4 + 1024) * 20) >> 12;
    }

    private boolean spinForward()
    {
        if (rotation.x < 1460)
        {
            rotation.x += computeSpinStep();
            return true;
        }
        return false;
    }

    private boolean spinBackward()
    {
        if (rotation.x > -1460)
        {
            rotation.x -= computeSpinStep();
            return true;
        }
        return false;
    }

    public final void setViewport(int x, int y, int width, int height)
    {
        camera.resize(x, y, width, height);
    }

    public final void draw(int frameCount, Graphics g, int vpY, int vpH)
    {
        update(frameCount);
        paint(g, vpY, vpH);
    }

    private void update(int frameCount)
    {
        // Swings backward until x passes -1460, then forward. On reaching 1460, one step back is
        // taken in the same frame and the direction resets.
        if (spinState < 0 && !spinBackward())
        {
            spinState = 1;
        }
        if (spinState > 0 && !spinForward())
        {
            spinBackward();
            spinState = -1;
        }
        
        cars[selectedIndex].updateIdle(frameCount);
        
        updateRotation();
        cameraGroup.copyFrom(carNode);
    }
    
    private void paint(Graphics g, int vpY, int vpH)
    {
        g.setClip(0, vpY, Game2.getWidth(), vpH);
        setViewport(0, vpY, Game2.getWidth(), vpH);
        Vector3 viewDir = Game2.copyOfVector(baseRotation);
        // The sky uses the view direction with y forced to 300 before normalizing. The pooled copy
        // is released after drawing.
        viewDir.y = 300;
        viewDir.normalize();

        RaceCanvas.drawSky(g, viewDir, 0);
        Game2.releaseVector(viewDir);


        spotlight.setIntensity(4096);
        SceneRenderer.beginRender(g);

        SceneRenderer.setActiveCamera(camera);
        cameraGroup.copyFrom(carNode);
        SceneRenderer.acquireCarMesh(29, null, 0, 0);
        SceneRenderer.acquireCarMesh(30, null, 0, 0);
        cars[selectedIndex].drawFrame(true); // Draw the car
        SceneRenderer.endRender();

        // Restores the full-screen clip that was narrowed at the start.
        g.setClip(0, 0, Game2.getWidth(), Game2.getHeight());
    }

    private void focusCar(Car car)
    {
        rotation.set(500, 1700, 500 * 11);
        // Each selection restarts the swing from its start rotation and places the car at
        // startPosition. spinState keeps its current direction.
        car.reset(startPosition, -1024);
        cameraGroup.copyFrom(carNode);
    }

    public final void select(int carIndex)
    {
        selectedIndex = carIndex;
        Car car = cars[selectedIndex];
        Effects.clearAll();
        Effects.refresh();
        focusCar(car);
    }
}

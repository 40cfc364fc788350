/*
 * Sets up a perspective camera sized to the screen. Each frame it tests whether a fixed point,
 * rotated by the active chase camera's orientation, lies in front of the camera and near the
 * screen area. Static tables of sprite sizes and source rectangles are shared by every instance:
 * the first constructor fills their rectangles from entry 1, and every constructor resizes them
 * from the screen height. update borrows a transform and vectors from Game2's pools and returns
 * them before it exits.
 */
package unnamed;

public final class Camera {

    // Camera state
    private static final int[] locals = {-4096, 0, 0};
    private static boolean initialized = false;

    // Sprite data: size in [0] and [1], source rectangle in [3..6]
    private static final int[] opacityParams = {0, 0, 0, 0, 0, 0, 0, 64};
    private static final int[][] opacityTable = {
            {0, 0, 0, 0, 0, 0, 0, 64},
            {0, 0, 0, 0, 0, 0, 0, 64},
            {0, 0, 0, 0, 0, 0, 0, 64}};

    // Instance state
    private PerspectiveCamera camera;
    private Vector3 cameraPos;
    private Vector3 tempVec;

    // Reads the source rectangle of the given row of array 1 into [3..6]
    private static void loadSourceRect(int[] params, int row) {
        params[3] = AssetCache.getElement(1, row, 0);
        params[4] = AssetCache.getElement(1, row, 1);
        // Rectangle ends are inclusive: a start of 10 with a width of 20 gives a right edge of 29.
        params[5] = params[3] + AssetCache.getElement(1, row, 2) - 1;
        params[6] = params[4] + AssetCache.getElement(1, row, 3) - 1;
    }

    private void initTables() {
        // The tables are static, so only the first Camera reads their rectangles from entry 1.
        // Later constructors only change the sizes.
        if (initialized) {
            return;
        }
        loadSourceRect(opacityParams, 0);
        loadSourceRect(opacityTable[0], 1);
        loadSourceRect(opacityTable[1], 1);
        loadSourceRect(opacityTable[2], 2);
        initialized = true;
    }

    public Camera(int screenWidth, int screenHeight) {
        initTables();
        locals[1] = -(screenHeight >> 1);
        // The base size is 7/10 of the screen height. A height of 320 gives 224, and the three
        // rows then get 44, 149 and 74.
        opacityParams[0] = (screenHeight * 7) / 10;
        opacityParams[1] = opacityParams[0];
        opacityTable[0][0] = opacityTable[0][1] = opacityParams[0] / 5;
        opacityTable[1][1] = opacityTable[1][0] = (opacityParams[0] * 2) / 3;
        opacityTable[2][1] = opacityTable[2][0] = opacityParams[0] / 3;
        // creating the camera
        camera = new PerspectiveCamera(screenWidth, screenHeight, 1, true);

        cameraPos = new Vector3(screenWidth * -1, screenHeight >> 1, 0);

        tempVec = new Vector3();
        new ShadowQuad();
    }

    public final void update() {
        ChaseCamera camera1 = (ChaseCamera)SceneRenderer.getActiveCamera();
        SceneTransform pooledTransform = Game2.copyOfTransform(camera1.getTransform());
        Vector3 theVector = Game2.obtainBlankVector();
        Vector3 originalTranslation = Game2.copyOfVector(camera1.getCameraPosition());
        pooledTransform.getTranslation(theVector);
        // The translation is cleared so that cameraPos is only rotated by the chase camera's
        // orientation, not moved by its position.
        pooledTransform.setTranslation(0, 0, 0);
        Vector3 theVector2 = Game2.obtainBlankVector();
        pooledTransform.transformPointInto(cameraPos, theVector2);
        locals[0] = theVector2.x;
        locals[1] = theVector2.y;
        locals[2] = theVector2.z;
        Game2.releaseVector(theVector2);
        int halfSize = opacityParams[0] >> 1;
        int xPos = Math.abs(locals[0]);
        boolean visible = false;
        // The point counts as visible when it is in front (positive z), its horizontal distance
        // minus half the sprite size is inside centerX, and its y plus half the size is above
        // -centerY.
        if ((locals[2] > 0 && (xPos - halfSize) < camera.centerX && ((locals[1] + halfSize) > (-camera.centerY)))) {
            visible = true;
        }
        if (visible) {
            // The camera swap is undone straight away, so the chase camera is active again when
            // update returns.
            SceneRenderer.setActiveCamera(camera);
            tempVec.set(locals[0], locals[1], locals[2]);
            Math.min(235, Math.abs(tempVec.x) + Math.abs(tempVec.y));
            SceneRenderer.setActiveCamera(camera1);
        }

        Game2.releaseTransform(pooledTransform);
        // The copy is released only when copyOfVector returned one.
        if (originalTranslation != null) {
            Game2.releaseVector(originalTranslation);
        }
        Game2.releaseVector(theVector);
    }
}

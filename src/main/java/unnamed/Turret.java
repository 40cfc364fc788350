/*
 * Each frame, places model 28 at a point offset from the chase camera's target along the camera's
 * view axes, and turns it toward a target angle. Tracking starts when the cosine of the traversal
 * angle is negative or when forced, unless the camera is drifting, and stops on a reported key
 * press. While neither tracking nor drifting, aim draws nothing. aimAngle closes a third of its
 * remaining difference on each call.
 */
package unnamed;

/**
 * Model 28 drawn relative to the chase camera, turning toward a target angle.
 */
public final class Turret {

    private Vector3 position;
    private SceneTransform transform;
    private int aimAngle;
    public boolean active;
    private int yawRate;
    private int pitchRate;

    private static final Vector3 defaultOffset = new Vector3(4096, 0, 4096);
    private static final LightSource shadowLight = new LightSource(defaultOffset, 0x01000000);

    private boolean tracking = false;

    public Turret() {
        position = new Vector3();
        yawRate = 409;
        yawRate -= (0
                * yawRate);
        pitchRate = 1228;
        // When offscreen, both offset rates are raised.
        if (Game2.isOffscreen()) {
            yawRate += 1000;
            pitchRate += 4096;
           }
        transform = new SceneTransform();
        // Loads model 28 into the cache ahead of its first draw.
        AssetCache.getModel(28);
        aimAngle = 0;
        active  = true;
    }

    public final void setPosition(int x, int y, int z) {
        position.set(x, y, z);
     }

    /**
     * Aims the turret toward the target angle based on camera orientation.
     */
    public final void aim(int targetAngle, ChaseCamera chaseCamera, boolean force,
            boolean keyWasPressed) {
        if (keyWasPressed) {
            tracking = false;
        }
        if (!active) {
            return;
        }
       // position is normalized in place, and its angle is then taken away from the target angle.
       position.normalize();
        int traversalAngle = targetAngle
                - Game2.angleOf(position.x, -position.z);
        if (Game2.cosFixed(traversalAngle) < 0 || force) {
            if (!chaseCamera.drifting) {
                tracking = true;
            }
         }
        if (!tracking && !chaseCamera.drifting) {
            return;
        }
        // With a traversal of 900 and an aim of 0, the aim moves 300 on this call and 200 on the
        // next.
        int angleDiff = Game2.wrapAngle(traversalAngle - aimAngle, -2048, 2048);
        aimAngle += angleDiff / 3;
        aimAngle = Game2.wrapAngle(aimAngle, -2048, 2048);
         Vector3 result = Game2.copyOfVector(chaseCamera.target);
          Vector3 outViewPoint = Game2.obtainBlankVector();
        Vector3 worldVec = Game2.obtainBlankVector();
        Vector3 rotated = Game2.copyOfVector(chaseCamera.viewAxes(worldVec, outViewPoint));
        int targetYaw = Game2.asinFixed(rotated.y);
        outViewPoint.scale(yawRate);
        result.add(outViewPoint);
        int tempPitchRate = pitchRate;
        // A percent other than 100 scales the pitch offset: 50 turns 1228 into 614.
        int tiltPercent = chaseCamera.scaleDistance(72);
        if (tiltPercent != 100) {
            tempPitchRate = pitchRate * tiltPercent / 100;
        }
        rotated.scale(tempPitchRate);
        result.add(rotated);
         transform.reset();
        transform.translate(result.x, result.y, result.z);
        // The shared instance is reset once. After the pitch rotation has been multiplied in, its
        // second rotate replaces that pitch with the aim rotation, so each is applied once.
        SceneTransform.instance.reset();
        SceneTransform.instance.rotate(3072 + targetYaw, 0, 0);
        transform.rotate(0, 2048 - targetAngle, 0);
        transform.multiplyBy(SceneTransform.instance);
        SceneTransform.instance.rotate(0, aimAngle, 0);
        transform.multiplyBy(SceneTransform.instance);
        Game2.releaseVector(rotated);
        Game2.releaseVector(worldVec);
        Game2.releaseVector(outViewPoint);
        Game2.releaseVector(result);
        // The transform built above is submitted with model 28 for drawing.
        SceneRenderer.acquireCarMesh(28, transform, 0, 0);
    }
}

/*
 * Simulates a car as 13 Limb points held together by 22 constraints, and renders it. Each step,
 * updatePose stores the current anchorPoint in rootPosition, then solveLimbs adds gravity,
 * surface-scaled drive force and friction to points 0-7. satisfyConstraints then pushes those
 * points above the ground and relaxes the constraints in two passes. updateMatrices turns the body
 * corners into unit axes, tempMatrix (rotation only) and poseMatrix (rotation plus anchorPoint),
 * which drawing, heading and speed read. The static scratch objects tempVector, worldMatrix and
 * viewOffsetMatrix are shared by every instance.
 */
package unnamed;

public final class Ragdoll {
    public Limb[] segments;
    private Constraint[] constraints;
    private SceneTransform bodyMatrix = new SceneTransform();
    private SceneTransform tempMatrix = new SceneTransform();
    public SceneTransform poseMatrix = new SceneTransform();
    public Vector3 rootPosition = new Vector3();
    public Vector3 anchorPoint = new Vector3();
    public Vector3 axisX = new Vector3();
    public Vector3 axisY = new Vector3();
    public Vector3 axisZ = new Vector3();
    /**
     * These are references to the same objects as anchorPoint, axisX and axisZ. They follow every
     * in-place update, but not reassignment of those fields.
     */
    public Vector3 position = anchorPoint, chasePoint = axisX, lookPoint = axisZ;
    private static Vector3 tempVector = new Vector3();
    private SceneTransform offsetMatrix = new SceneTransform();
    public static SceneTransform viewOffsetMatrix = new SceneTransform();
    /**
     * Angle about the X axis applied to the body mesh in drawLimbs and in getWorldMatrix.
     */
    public int xOffset = 0;
    private int renderId;
    private static SceneTransform worldMatrix = new SceneTransform();
    public boolean overturned;
    public boolean onWheels;
    public boolean airborne;
    /**
     * Sum of the clearances of wheel points 4-7, shifted right by 3, so it is half their average.
     * For example, clearances 10, 10, 20 and 0 give 40 >> 3 = 5.
     */
    public int wheelClearance;
    private int size;
    private int variant;
    /**
     * Last value returned by getSmoothedSpeed; each call averages the new reading with it.
     */
    private int smoothedSpeed;

    // Indexed by surface variant: [0] scales the applied force, [1] sets the friction
    private static final int[][] SURFACE_TABLE = new int[][]{{2925, 6144}, {1950, 9420}, {1170, 12697}, {3413, 6144}};
    // Indexed by variant: force scale for segments 6-7 ([0]) and 4-5 ([1])
    public static final int[][] WHEEL_FORCE_TABLE = new int[][]{{7104, 2048}, {3072, 6144}, {4992, 5120}};

    /**
     * With size 4096, scaledRadius is 256 and scaledSpread is 180. With height 200 and
     * groundClearance 20, the body points start at y = 100 + 256 + 20 = 376.
     */
    public Ragdoll(int renderId, int width, int height, int length, int stiffness, int groundClearance, int size, int variant) {
        int scaledRadius = 256 * size >> 12;
        int scaledSpread = 180 * size >> 12;
        this.size = size;
        this.variant = variant;
        int halfHeight = height >> 1;
        // The body corners get radius halfHeight. The wheel points sit at y = scaledRadius with
        // that same radius, so they start resting on flat ground at zero height.
        this.createSegments(length >> 1, halfHeight + scaledRadius + groundClearance, width >> 1, halfHeight, length >> 1, scaledRadius, (width >> 1) + scaledSpread, scaledRadius);
        this.createConstraints(stiffness);
        // anchorPoint must be computed before rootPosition copies it; otherwise the first hasMoved
        // would compare against the origin.
        this.updateMatrices();
        this.rootPosition.set(this.anchorPoint);
        this.renderId = renderId;
        // Preloads the two wheel meshes and the body mesh used by drawLimbs. Any exception here is
        // swallowed.
        try {
            AssetCache.getModel(26);
            AssetCache.getModel(27);
            AssetCache.getModel(renderId);
        } catch (Exception e) {
        }

        this.xOffset = 0;
    }

    /**
     * Points 0-3 are body corners at (±x, y, ±z) and 4-7 are wheels. Point 8 sits above the body
     * centre at bodyY + bodyRadius. Points 9-12 have zero radius and sit at the wheel positions.
     * Wheel indices run opposite to the corners, so corner 0 pairs with 7, 1 with 6, 2 with 5 and
     * 3 with 4.
     */
    private void createSegments(int bodyX, int bodyY, int bodyZ, int bodyRadius, int wheelX, int wheelY, int wheelZ, int wheelRadius) {
        this.segments = new Limb[13];
        this.segments[0] = new Limb(1, bodyX, bodyY, bodyZ, bodyRadius);
        this.segments[1] = new Limb(1, bodyX, bodyY, -bodyZ, bodyRadius);
        this.segments[2] = new Limb(1, -bodyX, bodyY, bodyZ, bodyRadius);
        this.segments[3] = new Limb(1, -bodyX, bodyY, -bodyZ, bodyRadius);
        this.segments[7] = new Limb(1, wheelX, wheelY, wheelZ, wheelRadius);
        this.segments[6] = new Limb(1, wheelX, wheelY, -wheelZ, wheelRadius);
        this.segments[5] = new Limb(1, -wheelX, wheelY, wheelZ, wheelRadius);
        this.segments[4] = new Limb(1, -wheelX, wheelY, -wheelZ, wheelRadius);
        this.segments[8] = new Limb(1, 0, bodyY + bodyRadius, 0, 0);
        this.segments[12] = new Limb(0, wheelX, wheelY, wheelZ, 0);
        this.segments[11] = new Limb(0, wheelX, wheelY, -wheelZ, 0);
        this.segments[10] = new Limb(0, -wheelX, wheelY, wheelZ, 0);
        this.segments[9] = new Limb(0, -wheelX, wheelY, -wheelZ, 0);
    }

    /**
     * Indices 0-5 link the four corners along the sides and both diagonals. Indices 6-9 are
     * springs from corner to wheel using the caller's stiffness. Indices 10-13 are hinges joining
     * corner, wheel and the zero-radius point. Indices 14-17 are fixed links from corner to
     * zero-radius point. Indices 18-21 link each corner to the top point 8.
     */
    private void createConstraints(int stiffness) {
        this.constraints = new Constraint[22];
        this.constraints[0] = Constraint.createSpring(this.segments[0], this.segments[1], 4096);
        this.constraints[1] = Constraint.createSpring(this.segments[2], this.segments[3], 4096);
        this.constraints[2] = Constraint.createSpring(this.segments[0], this.segments[2], 4096);
        this.constraints[3] = Constraint.createSpring(this.segments[1], this.segments[3], 4096);
        this.constraints[4] = Constraint.createSpring(this.segments[0], this.segments[3], 4096);
        this.constraints[5] = Constraint.createSpring(this.segments[1], this.segments[2], 4096);
        this.constraints[6] = Constraint.createSpring(this.segments[0], this.segments[7], stiffness);
        this.constraints[8] = Constraint.createSpring(this.segments[2], this.segments[5], stiffness);
        this.constraints[9] = Constraint.createSpring(this.segments[3], this.segments[4], stiffness);
        this.constraints[7] = Constraint.createSpring(this.segments[1], this.segments[6], stiffness);
        this.constraints[10] = Constraint.createHinge(this.segments[0], this.segments[7], this.segments[12], 4096);
        this.constraints[11] = Constraint.createHinge(this.segments[1], this.segments[6], this.segments[11], 4096);
        this.constraints[12] = Constraint.createHinge(this.segments[2], this.segments[5], this.segments[10], 4096);
        this.constraints[13] = Constraint.createHinge(this.segments[3], this.segments[4], this.segments[9], 4096);
        this.constraints[14] = Constraint.createFixedLink(this.segments[0], this.segments[12]);
        this.constraints[15] = Constraint.createFixedLink(this.segments[1], this.segments[11]);
        this.constraints[16] = Constraint.createFixedLink(this.segments[2], this.segments[10]);
        this.constraints[17] = Constraint.createFixedLink(this.segments[3], this.segments[9]);
        this.constraints[18] = Constraint.createSpring(this.segments[0], this.segments[8], 4096);
        this.constraints[19] = Constraint.createSpring(this.segments[1], this.segments[8], 4096);
        this.constraints[20] = Constraint.createSpring(this.segments[2], this.segments[8], 4096);
        this.constraints[21] = Constraint.createSpring(this.segments[3], this.segments[8], 4096);
    }

    /**
     * rootPosition takes anchorPoint before solving, so afterwards it holds the previous step's
     * centre. With a null config, surface 0 is used and the ground is flat at height zero.
     */
    public final void updatePose(int step, ParticleConfig config, Vector3 force, int heading, int speed) {
        this.rootPosition.set(this.anchorPoint);
        int surface = 0;
        if (config != null) {
            surface = config.variant;
        }

        this.solveLimbs(step, force, heading, surface, speed, config);
        this.satisfyConstraints(config);
    }

    /**
     * force is scaled in place, so the caller's vector changes. surface must be 0-3 and variant
     * 0-2, or the table lookups throw. For surface 0 at speed 4096, force.scale receives 2925 *
     * 4096 >> 12 = 2925.
     */
    private void solveLimbs(int step, Vector3 force, int heading, int surface, int speed, ParticleConfig config) {
        this.bodyMatrix.reset();
        this.bodyMatrix.rotate(0, -heading, 0);
        force.scale(SURFACE_TABLE[surface][0] * speed >> 12);

        int index;
        int friction;
        // Only points 0-7 are integrated here; points 8-12 move only through the constraints.
        for(index = 7; index >= 0; --index) {
            Limb limb;
            boolean touching = (limb = this.segments[index]).hasContact;
            // Points not touching the ground use this fixed friction.
            friction = 4032;
            if (touching) {
                // A speed of 0 gives 0 and avoids dividing by zero. For surface 0 at speed 3072,
                // 1024 * 6144 / 3072 = 2048. At speed 1024 the result is 6144, clamped to 4096; a
                // negative speed clamps to 0.
                friction = speed == 0 ? 0 : Game2.clamp(1024 * SURFACE_TABLE[surface][1] / speed, 0, 4096);
                if (index >= 4 && index <= 7) {
                    Vector3 target;
                    int[] scales;
                    int scaleIndex;
                    if (index != 7 && index != 6) {
                        tempVector.set(force);
                        target = tempVector;
                        scales = WHEEL_FORCE_TABLE[this.variant];
                        scaleIndex = 1;
                    } else {
                        this.bodyMatrix.transformPointInto(force, tempVector);
                        target = tempVector;
                        scales = WHEEL_FORCE_TABLE[this.variant];
                        scaleIndex = 0;
                    }

                    target.scale(scales[scaleIndex]);
                    limb.velocity.add(tempVector);
                }
            }

            // Gravity of 40 is applied to every point 0-7 each step, whether or not it touches the
            // ground.
            limb.velocity.subtractXYZ(0, 40, 0);
            limb.update(step, friction, config);
        }
    }

    /**
     * The order within each pass matters. The body springs run first, then updateMatrices rebuilds
     * tempMatrix from the corrected corners. The fixed links apply that fresh tempMatrix, and the
     * hinges run after the wheel springs.
     */
    private void satisfyConstraints(ParticleConfig config) {
        for (int pass = 0; pass < 2; ++pass) {
            // Keep the segments above the ground and record whether they touch it
            for (int index = 0; index <= 7; ++index) {
                Limb limb;
                int groundLevel = (limb = this.segments[index]).radius;
                if (config != null) {
                    groundLevel += config.heightAt(limb.position.x, limb.position.z);
                }

                // Ground level includes the point's radius, so contact means the sphere's surface
                // reached the terrain.
                if (limb.position.y < groundLevel) {
                    limb.position.y = groundLevel;
                    limb.hasContact = true;
                    limb.clearance = 0;
                } else {
                    limb.hasContact = false;
                    limb.clearance = limb.position.y - groundLevel;
                }
            }

            for (int index = 0; index <= 5; ++index) {
                this.constraints[index].solve();
            }

            this.updateMatrices();

            for (int index = 6; index <= 9; ++index) {
                this.constraints[index].solve();
            }

            for (int index = 14; index <= 17; ++index) {
                this.constraints[index].apply(this.tempMatrix);
            }

            for (int index = 10; index <= 13; ++index) {
                this.constraints[index].solve();
            }
        }
    }

    /**
     * True when anchorPoint moved at all since the last updatePose stored it in rootPosition.
     * Translations shift both points equally and do not count.
     */
    public final boolean hasMoved() {
        return this.isDisplaced(0);
    }

    /**
     * Takes the largest of the three per-axis differences and compares it with the threshold.
     */
    private boolean isDisplaced(int threshold) {
        if (Math.max(Math.max(Math.abs(this.rootPosition.x - this.anchorPoint.x), Math.abs(this.rootPosition.y - this.anchorPoint.y)), Math.abs(this.rootPosition.z - this.anchorPoint.z)) > threshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * axisZ is flattened onto the XZ plane before the arcsine. Arcsine alone cannot tell the sign
     * of x, so a negative x mirrors the angle about 2048.
     */
    public final int getHeading() {
        Vector3 direction;
        (direction = new Vector3(this.axisZ)).y = 0;
        direction.normalize();
        direction.normalizePrecise();
        int heading = Game2.asinFixed(direction.z);
        if (direction.x < 0) {
            heading = 2048 - heading;
        }

        return heading;
    }

    /**
     * overturned and onWheels can both be true. For example, two body contacts with two wheel
     * contacts sets both flags.
     */
    public final void updateBalanceFlags() {
        int bodyContacts = 0;

        for(int index = 0; index < 4; ++index) {
            if (this.segments[index].hasContact) {
                ++bodyContacts;
            }
        }

        this.wheelClearance = 0;
        int wheelContacts = 0;

        for(int index = 4; index < 8; ++index) {
            if (this.segments[index].hasContact) {
                ++wheelContacts;
            }

            this.wheelClearance += this.segments[index].clearance;
        }

        this.overturned = wheelContacts < 3 && bodyContacts > 1;
        this.onWheels = bodyContacts < 3 && wheelContacts > 1;
        this.airborne = bodyContacts == 0 && wheelContacts == 0;
        this.wheelClearance >>= 3;
    }

    /**
     * axisX points from corner 2 to corner 0. A first Z from corner 2 to corner 3 gives Y by cross
     * product, and Z is then rebuilt as X cross Y so all three are perpendicular. Each axis fills
     * one column of the rotation.
     */
    public final void updateMatrices() {
        this.axisX.set(this.segments[0].position);
        this.axisX.subtract(this.segments[2].position);
        this.axisX.normalize();
        this.axisZ.set(this.segments[3].position);
        this.axisZ.subtract(this.segments[2].position);
        this.axisY.cross(this.axisX, this.axisZ);
        this.axisY.normalize();
        this.axisZ.cross(this.axisX, this.axisY);
        int[][] rows;
        (rows = this.tempMatrix.getFixedMatrix())[0][0] = this.axisX.x;
        rows[0][1] = this.axisY.x;
        rows[0][2] = this.axisZ.x;
        rows[1][0] = this.axisX.y;
        rows[1][1] = this.axisY.y;
        rows[1][2] = this.axisZ.y;
        rows[2][0] = this.axisX.z;
        rows[2][1] = this.axisY.z;
        rows[2][2] = this.axisZ.z;
        // The translation column is filled only after tempMatrix takes the rows; poseMatrix then
        // takes them with the translation included.
        this.tempMatrix.setFixedMatrix(rows);
        this.anchorPoint.set(this.segments[0].position);
        this.anchorPoint.add(this.segments[2].position);
        this.anchorPoint.add(this.segments[3].position);
        this.anchorPoint.add(this.segments[1].position);
        // The shifts divide the corner sum by four, rounding toward negative infinity. For
        // example, a sum of -6 gives -2.
        this.anchorPoint.x >>= 2;
        this.anchorPoint.y >>= 2;
        this.anchorPoint.z >>= 2;
        rows[0][3] = this.anchorPoint.x;
        rows[1][3] = this.anchorPoint.y;
        rows[2][3] = this.anchorPoint.z;
        this.poseMatrix.setFixedMatrix(rows);
    }

    /**
     * The world matrix is built as translate, then optional scale, then body rotation, then the
     * optional extra rotation. A scale of 0, 4096 or below 1 leaves the size unchanged.
     */
    private final void drawPart(int meshId, Vector3 position, SceneTransform rotation, int scale) {
        worldMatrix.reset();
        worldMatrix.translate(position.x, position.y, position.z);
        if (scale > 0 && scale != 4096) {
            worldMatrix.scale(scale, scale, scale);
        }

        worldMatrix.multiplyBy(this.tempMatrix);
        if (rotation != null) {
            worldMatrix.multiplyBy(rotation);
        }

        SceneRenderer.acquireCarMesh(meshId, worldMatrix, 0, 0);
    }

    /**
     * Only wheelAngle is used; the other arguments have no effect.
     */
    public final void draw(boolean accelerating, boolean braking, boolean turningLeft, boolean turningRight, int wheelAngle, int tick) {
        this.drawLimbs(wheelAngle);
    }

    /**
     * Only wheels 6 and 7 are turned by wheelAngle. Mesh 26 is drawn on the -z side (points 6 and
     * 4) and mesh 27 on the +z side (points 7 and 5).
     */
    private void drawLimbs(int wheelAngle) {
        this.offsetMatrix.reset();
        this.offsetMatrix.rotate(0, -wheelAngle, 0);
        this.drawPart(26, this.segments[6].position, this.offsetMatrix, this.size);
        this.drawPart(26, this.segments[4].position, null, this.size);
        this.drawPart(27, this.segments[7].position, this.offsetMatrix, this.size);
        this.drawPart(27, this.segments[5].position, null, this.size);
        // Resetting first makes the body tilt exactly xOffset, rather than piling onto an earlier
        // rotation.
        viewOffsetMatrix.reset();
        viewOffsetMatrix.rotate(this.xOffset, 0, 0);
        this.drawPart(this.renderId, this.anchorPoint, viewOffsetMatrix, 0);
    }

    /**
     * Averages the four wheel points 4-7 with arithmetic shifts. The body corners and top point
     * are not included.
     */
    public final void computeCenter(Vector3 center) {
        center.setXYZ(0, 0, 0);

        for(int index = 4; index < 8; ++index) {
            center.add(this.segments[index].position);
        }

        center.x >>= 2;
        center.z >>= 2;
        center.y >>= 2;
    }

    /**
     * Moves every point together with anchorPoint and rootPosition, so the shift does not count as
     * motion for hasMoved or getSmoothedSpeed. The axes and matrices need no update.
     */
    public final void translateHorizontal(int dx, int dz) {
        if (dx != 0 || dz != 0) {
            for(int index = 0; index < this.segments.length; ++index) {
                this.segments[index].shift(dx, 0, dz);
            }

            this.anchorPoint.x += dx;
            this.anchorPoint.z += dz;
            this.rootPosition.x += dx;
            this.rootPosition.z += dz;
        }
    }

    /**
     * The 3D form of translateHorizontal, used by setTransform after the rotation.
     */
    private void translate(int dx, int dy, int dz) {
        if (dx != 0 || dy != 0 || dz != 0) {
            for(int index = 0; index < this.segments.length; ++index) {
                this.segments[index].shift(dx, dy, dz);
            }

            this.anchorPoint.x += dx;
            this.anchorPoint.y += dy;
            this.anchorPoint.z += dz;
            this.rootPosition.x += dx;
            this.rootPosition.y += dy;
            this.rootPosition.z += dz;
        }
    }

    public final SceneTransform getWorldMatrix() {
        // rotate replaces the shared matrix's earlier rotation, so every call turns it by xOffset
        // alone.
        viewOffsetMatrix.rotate(this.xOffset, 0, 0);
        // The returned matrix is the shared static worldMatrix. The next call, or any drawPart,
        // overwrites it, so callers must copy it if they keep it.
        worldMatrix.copyFrom(this.poseMatrix);
        worldMatrix.multiplyBy(viewOffsetMatrix);
        return worldMatrix;
    }

    /**
     * Each limb is reset and then moved to its own position rotated by angle about Y. The whole
     * body is then translated by (x, y, z) and the frame rebuilt. The pooled transform is handed
     * back to Game2 before translating.
     */
    public final void setTransform(int x, int y, int z, int angle) {
        SceneTransform rotation;
        (rotation = Game2.obtainTransform()).reset();
        rotation.rotate(0, angle, 0);
        Limb[] limbs = this.segments;

        for(int index = 0; index < limbs.length; ++index) {
            limbs[index].reset();
            Limb limb = limbs[index];
            Vector3 rotated = rotation.transformPoint(limbs[index].position);
            limb.moveTo(rotated);
        }

        Game2.releaseTransform(rotation);
        this.translate(x, y, z);
        this.updateMatrices();
        this.overturned = false;
    }

    public final void applyOffset(Vector3 position, int angle) {
        this.setTransform(position.x, position.y, position.z, angle);
    }

    /**
     * delta is previous centre minus current centre, and its dot product with axisX is the motion
     * along the body's length. For example, a dot of 700 gives 100, and with a previous value of
     * 60 the average is 80.
     */
    public final int getSmoothedSpeed() {
        if (this.rootPosition == null) {
            return 0;
        } else {
            Vector3 delta;
            (delta = Game2.copyOfVector(this.rootPosition)).subtract(this.anchorPoint);
            int forward = delta.dot(this.axisX);
            Game2.releaseVector(delta);
            int speed = Math.abs(forward) / 7;
            // Each call averages again. Calling twice in one step with a reading of 100 returns 80
            // and then 90.
            int smoothed = (speed + this.smoothedSpeed) >> 1;
            // Results are capped at 999, and anything below 5 becomes 0.
            if (smoothed > 999) {
                smoothed = 999;
            } else if (smoothed < 5) {
                smoothed = 0;
            }

            this.smoothedSpeed = smoothed;
            return smoothed;
        }
    }
}

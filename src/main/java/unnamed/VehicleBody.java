/*
 * Models a terrain-placed prop that sits still until a creature hits it, then flies, spins and
 * bounces under simple gravity until it comes to rest or is destroyed. Model choice comes from
 * asset table 0, indexed by modelId and a column built from the current prop set and a
 * per-instance variant, and per-model physics numbers come from table 3. collide starts motion,
 * simulate advances it each step and counts bounces through tickRespawn, and explode marks the
 * body destroyed so collide and render do nothing. update puts everything back at the start
 * position, clears velocities and rebuilds the orientation.
 */
package unnamed;

public final class VehicleBody
        implements Drivable {
    private SceneTransform transform;
    private Vector3 velocity;
    private Vector3 angularVelocity;
    private short throttle;
    private boolean useTrack;
    private Vector3 startPosition;
    private int modelId;
    private byte variant;
    private MotionState motion;
    private int respawnTimer;
    private int heightOffset;
    private boolean isMoving;
    private boolean isDestroyed;
    private byte renderFlag;
    private byte deferred;

    private static int lookupIndex(int modelId, int slot) {
        return AssetCache.lookupValue(0, modelId, slot);
    }

    /**
     * Walks every cell of table 0 and requests the model for each id other than -1; the returned
     * models are discarded, and the first exception ends the whole walk without a report.
     */
    public static void registerAll() {
        int rows = AssetCache.getHeight(0);
        int cols = AssetCache.getWidth(0);
        try {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    int id;
                    if ((id = lookupIndex(i, j)) == -1) continue;
                    AssetCache.getModel(id);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    public final int resolveModel() {
        int propSet = Game.renderer.propSet;
        int idx;
        // Column is propSet * 2 + variant, two variants per set; if the chosen variant has
        // no model, variant 0 is kept from then on and must exist, or construction fails.
        if ((idx = AssetCache.lookupValue(0, this.modelId, propSet * 2 + this.variant)) == -1) {
            this.variant = 0;
            if ((idx = AssetCache.lookupValue(0, this.modelId, propSet * 2 + this.variant)) == -1) {
                throw new IllegalArgumentException("ERROR> illegal model for model type");
            }
        }

        return idx;
    }

    /**
     * Only the public constructor calls this, with y 0 and snap true, so y always comes from
     * terrain height. For modelIds 1 and 2 the table-3 column-0 value lifts only the live
     * position; startPosition stays on the ground. Other ids get it in both.
     */
    private VehicleBody(int x, int y, int z, int modelId, boolean snap) {
        this.motion = new MotionState();
        this.transform = new SceneTransform();
        this.transform.reset();
        this.velocity = new Vector3();
        this.angularVelocity = new Vector3();
        this.startPosition = new Vector3();

        this.modelId = modelId;
        // Picks one of the two per-set variants for this instance.
        this.variant = (byte) Game2.randomRange(0, 1);

        int yOffset = 0;
        int model = this.resolveModel();

        if (snap) {
            ParticleConfig config = Game.renderer;

            int steerAdj = AssetCache.lookupValue(3, model, 0);
            y = config.heightAt(x, z);

            if (modelId != 1 && modelId != 2) {
                y += steerAdj;
            } else {
                yOffset = steerAdj;
            }
        }

        this.motion.position.set(x, y + yOffset, z);
        this.motion.radius = AssetCache.lookupValue(3, model, 0);
        this.startPosition.set(x, y, z);
        this.isMoving = false;
        this.isDestroyed = false;
        // Despite the name, this counts ground bounces: tickRespawn lowers it once per bounce and
        // explodes at zero, collide explodes at once if it is already zero, and a negative value
        // never reaches an explosion.
        this.respawnTimer = AssetCache.lookupValue(3, model, 1);
        this.useTrack = false;
        this.throttle = 0;
        // A nonzero column 10 makes render draw the body one radius lower than its physics
        // position.
        this.heightOffset = AssetCache.lookupValue(3, model, 10) != 0 ? -this.motion.radius : 0;
    }

    public VehicleBody(int x, int z, int modelId, int throttle, boolean useTrack, ParticleConfig terrain) {
        this(x, 0, z, modelId, true);
        this.useTrack = useTrack;
        this.throttle = (short) throttle;
        updateTransform(useTrack, terrain);
    }

    public final void setThrottle(int throttle) {
        this.throttle = (short) throttle;
        updateTransform(this.useTrack, Game.renderer);
    }

    /**
     * Sets the orientation to a yaw of throttle about the y axis. With useTrack it first builds a
     * basis from the terrain normal, a forward vector and their projection, then multiplies it
     * with the yaw; every pooled vector and transform taken here is released before returning.
     */
    private void updateTransform(boolean useTrack, ParticleConfig terrain) {
        this.transform.reset();
        this.transform.rotate(0, this.throttle, 0);
        Vector3 pos = this.motion.position;

        if (useTrack) {
            // Align the body with the terrain normal under its position
            Vector3 normal = Game2.obtainBlankVector();
            terrain.normalAt(pos.x, pos.z, normal);

            Vector3 forward = Game2.obtainVector(0, 0, 4096);
            Vector3 right = Game2.obtainBlankVector();
            Game2.project(forward, normal, right);

            SceneTransform t = Game2.obtainTransform();
            int[][] m = t.getFixedMatrix();
            m[0][0] = right.x;
            m[0][1] = normal.x;
            m[0][2] = forward.x;
            m[1][0] = right.y;
            m[1][1] = normal.y;
            m[1][2] = forward.y;
            m[2][0] = right.z;
            m[2][1] = normal.z;
            m[2][2] = forward.z;

            t.setFixedMatrix(m);
            t.multiplyBy(this.transform);
            this.transform.copyFrom(t);

            Game2.releaseTransform(t);
            Game2.releaseVector(right);
            Game2.releaseVector(forward);
            Game2.releaseVector(normal);
        }
    }

    /**
     * Shifts only the live position; startPosition is untouched, so update moves the body back.
     */
    public final void move(int dx, int dz) {
        this.motion.position.x += dx;
        this.motion.position.z += dz;
    }

    public final boolean isGrounded() {
        return false;
    }

    /**
     * Returns 8 when the creature touches this body and 0 otherwise, including for a destroyed
     * body. The push-away speed is the creature's velocity sum times 4500 shifted right by 12: a
     * sum of 4096 gives 4096*4500>>12 = 4500.
     */
    public final int collide(Creature creature) {
        if (this.isDestroyed) {
            return 0;
        }

        int deviceFlags = 0;

        if (creature.collideWith(this.motion, false)) {
            Creature.scaleContactTime(204);
            creature.copyTo(this.velocity);

            int incidence = this.velocity.sum() * 4500 >> 12;

            Vector3 newVelocity;
            (newVelocity = Game2.copyOfVector(this.motion.position)).subtract(creature.position);
            newVelocity.normalize();
            newVelocity.scale(incidence);

            Vector3 forceVec;
            (forceVec = Game2.copyOfVector(newVelocity)).negate();
            forceVec.scale(2000);
            applyDrag(forceVec, creature);
            creature.writeTo(forceVec);

            Game2.releaseVector(forceVec);
            deviceFlags = 8;

            if (this.respawnTimer == 0) {
                explode();
            } else {
                this.velocity.set(newVelocity);
                this.angularVelocity.set(Game2.randomRange(0, 50), Game2.randomRange(0, 50), Game2.randomRange(0, 50));
                this.isMoving = true;
            }

            Effects.playImpact(this.motion.position, 1);
            Game2.releaseVector(newVelocity);
        }

        return deviceFlags;
    }

    /**
     * Splits the impulse into forward (against the creature's heading), right and up parts and
     * rescales each by a model coefficient over 4096. For example, a dot product of 1000 with
     * coeffSide 2048 gives 1000*2048>>12 = 500. The impulse is then overwritten with the sum of
     * the three scaled axes.
     */
    private void applyDrag(Vector3 impulse, Creature creature) {
        int model = resolveModel();

        Vector3 forward = Game2.obtainBlankVector();
        creature.copyTo(forward);
        forward.normalize();
        forward.negate();

        Vector3 right = Game2.obtainVector(forward.z, 0, -forward.x);
        right.normalize();

        Vector3 up = Game2.copyOfVector(forward);
        up.setCross(forward, right);

        // Scale each axis component of the impulse by the model's coefficients
        int coeffSide = AssetCache.lookupValue(3, model, 6);
        right.scale(impulse.dot(right) * coeffSide >> 12);

        int coeffUp = AssetCache.lookupValue(3, model, 7);
        up.scale(impulse.dot(up) * coeffUp >> 12);

        int coeffFwd = AssetCache.lookupValue(3, model, 8);
        forward.scale(impulse.dot(forward) * coeffFwd >> 12);

        impulse.set(right);
        impulse.add(up);
        impulse.add(forward);

        Game2.releaseVector(up);
        Game2.releaseVector(right);
        Game2.releaseVector(forward);
    }

    public final Vector3 getPosition() {
        return this.motion.position;
    }

    public final boolean isDeferred() {
        return this.deferred != 0;
    }

    /**
     * Does nothing until collide sets isMoving. Each call subtracts 40 from vertical velocity as
     * gravity, moves the position by the scaled velocity and adds one step of spin to the
     * orientation.
     */
    public final void simulate(ParticleConfig terrain) {
        if (!this.isMoving) {
            return;
        }

        this.velocity.y -= 40;
        Vector3 pos = this.motion.position;
        this.velocity.scale(4000);
        pos.add(this.velocity);
        SceneTransform.instance.reset();

        // Column 9 of the model picks which spin axes apply; values outside 0 to 3 leave the
        // orientation unchanged this step.
        switch (AssetCache.lookupValue(3, resolveModel(), 9)) {
            case 0:
                SceneTransform.instance.rotate(this.angularVelocity.x, 0, 0);
                break;

            case 1:
                SceneTransform.instance.rotate(0, this.angularVelocity.y, 0);
                break;

            case 2:
                SceneTransform.instance.rotate(0, 0, this.angularVelocity.z);
                break;

            case 3:
                SceneTransform.instance.rotate(this.angularVelocity.x, this.angularVelocity.y, this.angularVelocity.z);
                break;
        }

        this.transform.multiplyBy(SceneTransform.instance);

        // Contact happens when the bottom of the body, position minus radius, falls below the
        // terrain height.
        if (pos.y - this.motion.radius < terrain.heightAt(pos.x, pos.z)) {
            int[][] m;
            Vector3 axis1 = Game2.obtainVector((m = this.transform.getFixedMatrix())[0][0], m[0][1], m[0][2]);
            Vector3 slopeNormal = Game2.obtainBlankVector();
            terrain.normalAt(pos.x, pos.z, slopeNormal);
            // The first row of the orientation matrix must be nearly perpendicular to the slope
            // normal, with an absolute dot below 300, for the body to settle.
            boolean atRest = Math.abs(slopeNormal.dot(axis1)) < 300;
            Game2.releaseVector(slopeNormal);
            Game2.releaseVector(axis1);

            // It stops only when it is both slow, with speed below 800, and lying flat. Otherwise
            // it bounces, even when very slow.
            if (this.velocity.length() < 800 && atRest) {
                this.velocity.set(0, 0, 0);
                this.angularVelocity.set(0, 0, 0);
                this.isMoving = false;
                return;
            }

            // Bounce: reflect the velocity off the terrain and damp it
            pos.y = terrain.heightAt(pos.x, pos.z) + this.motion.radius;
            Vector3 bounceNormal = Game2.obtainBlankVector();
            terrain.normalAt(pos.x, pos.z, bounceNormal);
            // Subtracting twice the normal component, v minus 2(v·n)n, mirrors the velocity off
            // the slope before it is damped.
            bounceNormal.scale(this.velocity.dot(bounceNormal) << 1);
            this.velocity.subtract(bounceNormal);
            this.velocity.scale(3000);
            this.angularVelocity.set(Game2.randomRange(0, 50), Game2.randomRange(0, 50), Game2.randomRange(0, 50));
            Game2.releaseVector(bounceNormal);
            tickRespawn();
        }
    }

    private final void tickRespawn() {
        if (this.respawnTimer > 0) {
            this.respawnTimer--;
            if (this.respawnTimer == 0) {
                explode();
            }
        }
    }

    /**
     * Uses the same table-0 column as resolveModel but without its fallback; this relies on the
     * variant resolveModel already corrected during construction. Debris spawns only when the
     * model gives a resource id other than -1 and a positive count.
     */
    private void explode() {
        int effSurface = 0;
        int effVolume = 0;

        effSurface = AssetCache.lookupValue(0, this.modelId, Game.renderer.propSet * 2 + this.variant);

        int effectResId = AssetCache.lookupValue(3, effSurface, 2);
        int effectCount = AssetCache.lookupValue(3, effSurface, 3);

        if (effectResId != -1 && effectCount > 0) {
            Effects.spawnDebris(this.motion.position, this.motion.radius, effectCount, effectResId);
        }

        this.isMoving = false;
        // Once destroyed, collide and render do nothing until update clears this.
        this.isDestroyed = true;
    }

    public final void render(ParticleConfig terrain) {
        if (this.isDestroyed) {
            return;
        }

        // The prop set comes from the terrain argument here but from Game.renderer in resolveModel.
        int index = lookupIndex(this.modelId, terrain.propSet * 2 + this.variant);
        Vector3 pos = this.motion.position;
        SceneTransform.instance.reset();
        SceneTransform.instance.translate(pos.x, pos.y + this.heightOffset, pos.z);
        SceneTransform.instance.multiplyBy(this.transform);
        SceneRenderer.acquireCarMesh(index, SceneTransform.instance, 0, 0);
    }

    /**
     * Full reset for reuse: the body goes back to its start position at rest, gets its original
     * orientation and becomes intact again.
     */
    public final void update(ParticleConfig terrain) {
        this.motion.resetTo(this.startPosition);
        this.velocity.set(0, 0, 0);
        this.angularVelocity.set(0, 0, 0);
        updateTransform(this.useTrack, terrain);
        this.isMoving = false;
        this.isDestroyed = false;
    }

    public final void setReverse(boolean flag) {
        this.renderFlag = (byte) (flag ? 1 : 0);
    }

    /**
     * Stored as a byte of 1 or 0 and read back by isDeferred.
     */
    public final void setDeferred(boolean deferred) {
        this.deferred = (byte) (deferred ? 1 : 0);
    }
}

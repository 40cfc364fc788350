/*
 * Simulates and draws one car. It has a Ragdoll body driven by the attached driver's speed and
 * steering, three Creature collision bodies built from body segments, a Transform2 ground shadow,
 * accumulated heat that sets a damage level, and a timed respawn cooldown. Each frame, update
 * applies drive and steering, then refreshes visibility, brake lights, dust and the shadow.
 * Separate calls test collisions against units, barriers and other cars; each sets contact flags
 * and keeps the largest impact, which flushDamage turns into heat. damageLevel, particleType and
 * the drift and steering state are static, so all cars share them. Grip, traction and force use
 * fixed point where 4096 means full strength.
 */
package unnamed;

/**
 * One car: a physics body, three wheel collision bodies, a ground shadow, heat-based damage and a
 * respawn cooldown. The rows of kindStats allow kind values 0 to 4 only.
 */
public final class Car {
    /**
     * Heat thresholds: below 100 is level 0, 100 to 199 is level 1, 200 to 299 is level 2, and 300
     * or more is level 3. Heat itself is capped at 350.
     */
    private static final int DAMAGE_1 = 100;
    private static final int DAMAGE_2 = 200;
    private static final int DAMAGE_3 = 300;
    private static final int MAX_HEAT = 350;
    /**
     * Each hit that is applied sets cooldownFrames to this value, and update counts it down once
     * per call. addHeat ignores further heat until the count is back to 0.
     */
    private static final int DAMAGE_COOLDOWN_TICKS = 2;

    private static final int PART_TYPE_DUST = 0;
    private static final int PART_TYPE_DUST_SPEED = 3;
    private static final int PART_TYPE_DUST_VELOCITY = 4;
    private static final int PART_TYPE_TIRES = 7;

    /**
     * Static, so it is shared across all cars. Only a player car changes it, because
     * updateDamageLevel returns early for the others.
     */
    private static int damageLevel = 0;

    /**
     * After the constructor, scene, body and car are the same Ragdoll.
     */
    public Ragdoll scene, body, car;
    public BaseEffect driver;

    private Transform2 shadow;
    private Creature[] wheels;
    private int heat;

    public boolean gripping;
    public boolean contact;
    /**
     * CONTACT_ bits collected since the last resetWheels.
     */
    public int contactFlags;
    public boolean isPlayer;
    private boolean pending;

    private Vector3 lastHitPoint;
    private int pendingDamage;
    public boolean active;
    public int state;

    private boolean visible;
    /**
     * -1 while no stall timer is running.
     */
    private long stallStart;

    private int kind;

    public int cooldownFrames = 0;
    /**
     * Start time of the respawn cooldown, or -1 when none is running. This is separate from
     * cooldownFrames, which guards heat.
     */
    private long cooldownStart;

    public static int particleType = PART_TYPE_DUST;
    private byte frameCounter;
    private boolean flipped;

    public static int cooldownMillis = 1500;

    /**
     * Multipliers of wheelSpacing along axisX for the three wheel bodies: one ahead of the anchor,
     * one behind it, and one on it.
     */
    private static final int[] signs = {1, -1, 0};

    /**
     * Per-kind emission offsets along the body's X, Y and Z axes, used by computeSmokePoint.
     */
    private static final int[][] smokeOffsets = {
            {500, 500, 0},
            {500, 500, 0},
            {500, 500, 0},
            {500, 500, 0},
            {500, 500, 0},
            {500, 500, 0},
            {800, 500, 0},
    };

    /**
     * Per-kind brake light offsets. The second light uses the negated Z value, so the pair is
     * mirrored across the body.
     */
    private static final int[][] brakeLightOffsets = {
            {-1300, 70, 300},
            {-1200, -80, 385},
            {-1240, 0, 420},
            {-1200, 100, 300},
            {-1200, 80, 300},
            {-1200, 100, 300},
            {-1200, 100, 300},
    };

    /**
     * One row per kind. Column 0 is the body type and column 1 the name's text id. Columns 2 to
     * 8 go to Ragdoll. Columns 9, 10 and 11 are the max speed, turn rate and force coefficient.
     * The triples after them are chosen by adding getTierOffset().
     */
    private static final int[][] kindStats = {
            {0, 14, 620, 300, 1500, 2200, 160, 3400, 2, 700, 7, 4096*1, 700, 7, 4096, 700, 7, 4096, 700, 7, 4096},
            {1, 15, 620, 300, 1500, 2000, 160, 4200, 1, 780, 10, 4096, 780, 10, 4096, 780, 10, 4096, 780, 10, 4096},
            {4, 16, 620, 300, 1500, 1400, 180, 3800, 0, 700, 10, 4096, 700, 10, 4096, 700, 10, 4096, 700, 10, 4096},
            {2, 17, 663, 60, 1100, 1800, 256, 3400, 0, 670, 10, 4096, 670, 10, 4096, 670, 10, 4096, 670, 10, 4096},
            {3, 18, 620, 300, 1300, 3500, 160, 3400, 2, 650, 10, 4096, 650, 10, 4096, 1000, 10, 5096, 650, 10, 4096}
    };

    private static final int KNAME = 1;
    private static final int KTYPE = 0;

    /**
     * Body segment ids for each wheel body. The third body takes all eight segments of the first
     * two.
     */
    private static final int[][] wheelLayout = {
            {0, 1, 7, 6},
            {2, 3, 5, 4},
            {0, 1, 7, 6, 2, 3, 5, 4},
    };

    public final boolean isFlipped(Event event) {
        return flipped;
    }

    public Car(int kind) {
        this.kind = kind;

        // Column 0 and columns 2 to 8 of the kind's row go to the Ragdoll.
        scene = new Ragdoll(
                kindStats[kind][KTYPE],
                kindStats[kind][2],
                kindStats[kind][3],
                kindStats[kind][4],
                kindStats[kind][5],
                kindStats[kind][6],
                kindStats[kind][7],
                kindStats[kind][8]);

        body = car = scene;
        // Must run after the Ragdoll exists, because the wheel bodies take its segments.
        initWheels(kind);

        // The shadow is 1.5 times columns 4 and 2. For kind 0 that is 2250 by 930.
        shadow = new Transform2(
                kindStats[kind][4] * 3 / 2,
                kindStats[kind][2] * 3 / 2);

        // A new car starts visible and active, with no stall timer and no respawn cooldown.
        visible = true;
        isPlayer = false;
        stallStart = -1;
        active = true;
        contactFlags = 0;

        cooldownStart = -1L;
        flipped = false;

        lastHitPoint = new Vector3(0, 0, 0);
    }

    private void initWheels(int index) {
        wheels = new Creature[3];
        int idx = 0;

        int[] s = kindStats[index];
        // Half of column 4: for kind 0, 1500 gives 750. resetWheels spaces the wheel bodies by
        // this amount.
        wheelSpacing = s[4] >> 1;

        for (int w = 0; w < 3; w++) {
            int n = wheelLayout[w].length;
            wheels[w] = new Creature(n);

            if (w < 2) {
                // With integer division, kind 0 gets a radius of 666 for the first two bodies and
                // 857 for the third.
                wheels[w].radius = s[4] * 4 / 9;
                wheels[w].flags = 3;
            } else {
                wheels[2].radius = s[4] * 4 / 7;
            }

            for (int i = 0; i < n; i++) {
                int segId = wheelLayout[w][i];
                wheels[w].setSegment(i, scene.segments[segId]);
            }

            // Every wheel body shares the same array of all three bodies.
            wheels[w].neighbors = wheels;
        }
    }

    private void showBrakeLights() {
        // Brake lights show only for the player, while touching ground, while key 10 is latched,
        // and while the car is being drawn.
        if (isPlayer && contact && Event.isKeyLatched(10) && isRendering()) {
            SceneTransform transform = scene.getWorldMatrix();
            Vector3 origin = Game2.obtainBlankVector();
            transform.getTranslation(origin);
            // With the translation removed, the offsets are only rotated. The saved origin is then
            // added back to place them in the world.
            transform.setTranslation(0, 0, 0);

            Vector3 pos = Game2.obtainVector(brakeLightOffsets[kind][0], brakeLightOffsets[kind][1], brakeLightOffsets[kind][2]);
            transform.transformPointInto(pos, pos);
            pos.add(origin);


            Effects.emit(pos, BRAKE_LIGHT);

            pos.set(brakeLightOffsets[kind][0], brakeLightOffsets[kind][1], -brakeLightOffsets[kind][2]);
            transform.transformPointInto(pos, pos);
            pos.add(origin);

            Effects.emit(pos, BRAKE_LIGHT);

            // Both pooled vectors go back to Game2.
            Game2.releaseVector(pos);
            Game2.releaseVector(origin);
        }
    }

    public final void updateIdle(int deltaTime) {
        // With zero elapsed time the pose is left alone. Otherwise the body steps with no drive,
        // no particles, no steering and no force.
        if (deltaTime != 0) {
            Vector3 noDrive = Game2.obtainVector(0, 0, 0);
            scene.updatePose(deltaTime, null, noDrive, 0, 0);
            Game2.releaseVector(noDrive);
        }
    }

    public final void update(int deltaTime, ParticleConfig particles, ChaseCamera camera) {
        if (!active) {
            return;
        }

        Vector3 drive = Game2.obtainVector(0, 0, 0);

        // While cooling down, tilted, or at zero speed, drive stays zero and no drive
        // is applied.
        if (!isCoolingDown() && driver.getSpeed() != 0 && !scene.overturned) {
            drive.copyFrom(scene.axisX);

            // Drive points along the body's X axis, scaled by the driver's current speed.
            drive.scale(driver.getSpeed());
        }

        int steering = driver.steering;

        // For the player, steering shrinks once speed passes 292. With steering 100 and speed
        // 500, it becomes 100*496/704 = 70.
        if (isPlayer) {
            steering = steering * Math.min(704, 996 - driver.getSpeed()) / 704;
        }

        if (deltaTime != 0) {
            // A car with no contact, no movement and no speed skips the physics step.
            if (contact || scene.hasMoved() || driver.getSpeed() != 0) {
                // An airborne car gets no steering.
                stepBody(deltaTime, particles, drive, scene.airborne ? 0 : steering);
                updateDrift();
            }
        }

        // Released only after stepBody has used it.
        Game2.releaseVector(drive);
        // Visibility is refreshed before showBrakeLights, which checks isRendering.
        updateVisibility(camera);
        showBrakeLights();

        if (deltaTime > 0 && isPlayer) {
            spawnDust();
            Effects.pulse();
        }

        if (cooldownFrames > 0) {
            // Counts down the heat guard started by addHeat.
            cooldownFrames--;
        }

        updateShadow(particles);
    }

    private void stepBody(int deltaTime, ParticleConfig particles, Vector3 drive, int steering) {
        int maxForce = computeMaxForce();
        // The maximum force comes from the kind's force column, scaled by the current grip.
        scene.updatePose(deltaTime, particles, drive, steering, maxForce);
    }

    private static final int DRIFT_FIXED_SHIFT = 12;
    private static final int DRIFT_SPEED_THRESHOLD = 400;
    private static final int DRIFT_ANGLE_THRESHOLD = 380;
    private static final int DRIFT_INTENSITY_THRESHOLD = 500;
    private static final int MIN_CONSTRAINT = 1000;
    private static final int MAX_CONSTRAINT = 4096;
    private static int boostLevel = 0;
    private static int overdrive = 0;

    private void updateDrift() {
        if (isPlayer && !scene.airborne) {
            int speed = driver.getSpeed();
            int drift = driver.steering;

            // Below speed 300 the shared drift state is reset.
            if (speed < 300) {
                boostLevel = 0;
                overdrive = 0;
            }

            if (speed > DRIFT_SPEED_THRESHOLD) {
                // With speed 600 and steering 400: capacity is 200*32336>>12 = 1578, the excess
                // angle is 20, and intensity is 1578*4080>>12 = 1571. That is above 500, so the
                // car drifts.
                int driftCapacity = (speed - DRIFT_SPEED_THRESHOLD) * 32336 >> DRIFT_FIXED_SHIFT;
                int exceedAngle = Math.max(Math.abs(drift) - DRIFT_ANGLE_THRESHOLD, 0);
                int intensity =  (driftCapacity * (exceedAngle * 204)) >> DRIFT_FIXED_SHIFT;

                if (Math.abs(intensity) > DRIFT_INTENSITY_THRESHOLD) {
                    // boostLevel takes grip away in computeGrip. Without a drift it halves each
                    // call.
                    boostLevel = intensity;
                    triggerSkid();
                    setDrifting(true);
                } else {
                    setDrifting(false);
                    boostLevel /= 2;
                }
            } else {
                setDrifting(false);
                boostLevel /= 2;
            }
        }
    }

    private int computeGrip() {
        if (isPlayer) {
            // Grip is 4096 minus boostLevel, kept within 1000 to 4096. A boost of 1571 gives 2525.
            // Non-player cars always keep full grip.
            return Game2.clamp(MAX_CONSTRAINT - boostLevel, MIN_CONSTRAINT, MAX_CONSTRAINT);
        }

        return MAX_CONSTRAINT;
    }

    private void setDrifting(boolean grip) {
        gripping = grip;
        // overdrive grows by 4096 on each drifting call and falls by 12288 otherwise, never going
        // below 0.
        overdrive += grip ? 4096 : -12288;

        if (overdrive < 0) {
            overdrive = 0;
        }
    }

    private void triggerSkid() {
        // Skid marks are left at the positions of segments 5 and 4.
        Effects.addSkidMark(scene.segments[5].position, 1);
        Effects.addSkidMark(scene.segments[4].position, 1);
    }

    public final int getTraction() {
        int traction = MAX_CONSTRAINT;

        if (isPlayer) {
            // An overdrive of 409600 (100 drifting calls) gives 4096 - 1365 = 2731. Traction
            // reaches 0 at 1228800.
            traction = Math.max(MAX_CONSTRAINT - (int) (((long) overdrive << 12) / 1228800), 0);
        }

        return traction;
    }

    private static final int TURN_FIXED_SHIFT = 12;
    private static final int TURN_OUTPUT_MAX = MAX_CONSTRAINT;
    private static final int TURN_STICK_MAX = MAX_CONSTRAINT;
    private static int steerAngle = 0;
    private static final int STEER_SPEED_MULTIPLIER = 20;
    private static final int STEER_DRIFT_MULTIPLIER = 150;
    private static final int STEER_STICK_MULTIPLIER = 27;
    private static final int STEER_MAX_DELTA_PER_FRAME = 15;

    public final void updateSteering() {
        if (isPlayer && !scene.airborne) {
            int speed = driver.getSpeed();
            int drift = driver.steering;

            // With speed 150 and steering 100: speedFactor is 3000 and the input is 2700. The
            // target is 2700*3000>>12 = 1977, then 1977*150>>12 = 72.
            int speedFactor =  Math.min(STEER_SPEED_MULTIPLIER * speed, TURN_OUTPUT_MAX);

            int steerInput = drift * STEER_STICK_MULTIPLIER;
            steerInput = Game2.clamp(steerInput, -TURN_STICK_MAX, TURN_STICK_MAX);

            int targetSteer = ((steerInput * speedFactor) >> TURN_FIXED_SHIFT);
            targetSteer =  (targetSteer * STEER_DRIFT_MULTIPLIER) >> TURN_FIXED_SHIFT;
            int delta = targetSteer - steerAngle;
            // The angle moves at most 15 per call, so reaching 72 from 0 takes 5 calls. steerAngle
            // is static and shared by all cars.
            delta = targetSteer > steerAngle ? Math.min(delta,  STEER_MAX_DELTA_PER_FRAME) : Math.max(delta, -STEER_MAX_DELTA_PER_FRAME);
            steerAngle += delta;

            scene.xOffset = -steerAngle;
        }
    }

    private int getTierOffset() {
        if (Game.renderer != null && isPlayer) {
            // Each tier moves three columns. For a player at tier 2, speed, turn rate and force
            // come from columns 15, 16 and 17.
            return Game.renderer.statTier * 3;
        }

        return 0;
    }

    private void recordDamage(int intensity) {
        // Only the largest impact since the last flush is kept.
        if (intensity > pendingDamage) {
            pendingDamage = intensity;
        }
    }

    public final void flushDamage() {
        if (pendingDamage > 0) {
            // The pending damage becomes heat once, then is cleared.
            addHeat(pendingDamage);
            pendingDamage = 0;
        }
    }

    private static final int MAX_COEFFICIENT = MAX_CONSTRAINT;

    private int computeMaxForce() {
        // Kind 0 at full grip: 4096*4096>>12 = 4096.
        return (kindStats[kind][11 + getTierOffset()] * computeGrip()) >> TURN_FIXED_SHIFT;
    }


    private static final int MAX_SPEED_DIVISOR = 3;

    public final int getMaxSpeed() {
        int maxspeed = kindStats[kind][9 + getTierOffset()];

        // Non-player cars are scaled by Game.getTimeLeft() over 4096 unless it returns 12. A value
        // of 2048 halves 700 to 350.
        if (!isPlayer && Game.getTimeLeft() != 12) {
            maxspeed = (maxspeed * Game.getTimeLeft()) >> TURN_FIXED_SHIFT;
        }

        return maxspeed;
    }

    public final int getAcceleration() {
        // A third of the max speed, so 700 gives 233. Driver uses it as the limit for reverse
        // speed.
        return getMaxSpeed() / MAX_SPEED_DIVISOR;
    }

    public final int getTurnRate() {
        // Driver adds this value per frame when accelerating forward.
        return kindStats[kind][10 + getTierOffset()];
    }

    public final int getNameId() {
        return getNameId(kind);
    }

    public static final int getNameId(int kindIndex) {
        return kindStats[kindIndex][KNAME];
    }

    public final boolean hasContact() {
        return driver.nitro.isActive();
    }

    private static final int FLIP_OVER_DELAY = 1500;
    private int wheelSpacing;

    /**
     * stallStart of -1 means no timer is running. The first tilted call starts the timer and adds
     * heat. Staying tilted for 1500 ms marks the car flipped.
     */
    public final void checkStall() {
        if (!scene.overturned) {
            stallStart = -1;
            return;
        }

        if (stallStart >= 0) {
            if (System.currentTimeMillis() - stallStart >= FLIP_OVER_DELAY) {
                stallStart = -1;
                flipped = true;
            }

            return;
        }

        stallStart = System.currentTimeMillis();
        addHeat(Game2.randomRange(20, 30));
    }

    private void drawShadow() {
        if (isRendering()) {
            // The shadow shrinks as wheelClearance grows, starting from 4096 at zero clearance.
            shadow.setScale(MAX_CONSTRAINT - scene.wheelClearance);
            shadow.render(SHADOW_ALPHA);
        }
    }

    private static final int SHADOW_ALPHA = 0;
    private static final int BRAKE_LIGHT = 10;

    private void recordFrame(boolean updateTrail, boolean render, boolean hasContact) {
        if (hasContact) {
            drawShadow();
        }

        // frameCounter is a byte, so it wraps from 127 to -128.
        scene.draw(updateTrail,
                render,
                driver.braking, driver.accelerating, driver.steering, frameCounter++);
        driver.nitro.render(scene, driver.camera);
    }

    public final void drawFrame(boolean updateWheels) {
        drawShadow();
        scene.draw(updateWheels, false, false, false, 0, 0);
    }

    public final void drawIfVisible(boolean updateTrail, boolean render, boolean hasContact) {
        if (isRendering()) {
            recordFrame(updateTrail, render, hasContact);
        }
    }

    public final void drawIfNear(boolean updateTrail, boolean render, boolean hasContact, int x, int z, long maxDistance) {
        if (isRendering()) {
            x = scene.anchorPoint.x - x;
            z = scene.anchorPoint.z - z;
            // The squared distance in the horizontal plane, held as a long because the products
            // can exceed the int range.
            long distance = (long) x * x + (long) z * z;

            if (distance < VISIBLE_DISTANCE) {
                // A car whose squared distance beats maxDistance by more than 268435456 is drawn
                // now. Otherwise it is marked for drawIfPending.
                if (distance - 268435456L > maxDistance) {
                    recordFrame(updateTrail, render, hasContact);
                } else {
                    this.pending = true;
                }
            }
        }
    }

    public final void drawIfPending(boolean updateTrail, boolean render, boolean hasContact) {
        if (this.pending) {
            recordFrame(updateTrail, render, hasContact);
        }

        // The flag is cleared on every call, so each mark leads to at most one draw.
        this.pending = false;
    }

    public final boolean isRendering() {
        return visible && active;
    }

    public final void resetWheels() {
        if (active) {
            // Clears the contact state collected since the last reset.
            contactFlags = 0;

            contact = false;
            for (int i = 0; i < 3; i++) {
                Vector3 wheelAxis = Game2.copyOfVector(scene.anchorPoint);
                // Each wheel body is placed at anchor + axisX * sign * wheelSpacing: ahead, behind
                // and at the anchor.
                wheelAxis.addScaled(scene.axisX, signs[i] * wheelSpacing);
                wheels[i].pushState(wheelAxis);
                Game2.releaseVector(wheelAxis);
            }
        }
    }

    public final void checkCollisions(CollisionTest collisions) {
        // While the respawn cooldown runs, no unit collisions are tested.
        if (cooldownStart >= 0) {
            return;
        }

        if (active) {
            for (int i = 0; i < collisions.unitCount; i++) {
                // Only units within 2000 in x of wheels[1] are tested.
                if (Math.abs(wheels[1].position.x - collisions.getUnit(i).getPosition().x) <= 2000) {
                    for (int j = 0; j < 3; j++) {
                        if (wheels[j].isFrozen()) {
                            int collision = collisions.getUnit(i).collide(wheels[j]);
                            // The result is read right after collide, because Creature keeps it in
                            // shared static storage.
                            int[] result = Creature.getResult();
                            contactFlags |= collision;

                            if ((collision & CONTACT_GROUND) != 0) {
                                if (!contact) {
                                    // On first ground contact, speed drops by 1/16, so 320
                                    // becomes 300.
                                    driver.speed = driver.getSpeed() - (driver.getSpeed() >> 4);
                                }

                                contact = true;
                                Creature.loadContactPoint(lastHitPoint);
                            }

                            if ((collision & CONTACT_WALL) != 0 && isPlayer) {
                                Vector3 wallNormal = Game2.copyOfVector(scene.rootPosition);
                                wallNormal.subtract(scene.anchorPoint);
                                wallNormal.scale(MAX_CONSTRAINT * 3);
                                Effects.emitCrashSparks(lastHitPoint, wallNormal);
                                Game2.releaseVector(wallNormal);
                            }

                            if (Creature.hasContact(result)) {
                                // result[2] is the impact size passed on as pending damage.
                                recordDamage(result[2]);
                            }

                            if (isPlayer) {
                                int intensity = 0;

                                // The player's vibration strength is 300 for ground or object
                                // contact and 100 for bit 0x10. It vibrates only if the wall bit
                                // is set or result[2] exceeds 3.
                                if ((collision & (CONTACT_GROUND | CONTACT_OBJECT)) != 0) {
                                    intensity = 300;
                                } else if ((collision & 0x10) != 0) {
                                    intensity = 100;
                                }

                                if (intensity > 0
                                        && (((collision & CONTACT_WALL) != 0) || (result[2] > 3))
                                ) {
                                    Game2.vibrate(intensity);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final void checkBarriers(SplineNode[] barriers) {
        if (!active) {
            return;
        }

        for (int j = 0; j < barriers.length; j++) {
            if (barriers[j] != null) {
                for (int i = 0; i < 3; i++) {
                    if (barriers[j].hitTest(wheels[i])) {
                        int[] result = Creature.getResult();

                        // Only the first contact in a frame cuts speed, because contact stays true
                        // until resetWheels.
                        if (!contact) {
                            // Barriers cut speed by 1/8 on first contact, so 320 becomes
                            // 280.
                            driver.speed = driver.getSpeed() - (driver.getSpeed() >> 3);

                            if (isPlayer) {
                                Game2.vibrate(300);
                            }
                        }

                        contact = true;
                        contactFlags |= CONTACT_TRACK;
                        Creature.loadContactPoint(lastHitPoint);
                        Creature.scaleContactTime(409);
                        recordDamage(result[2]);
                        // Stops at the first hit, so at most one barrier contact counts per call.
                        return;
                    }
                }
            }
        }
    }

    private static final int BOOST_DURATION = 585;

    public final boolean collideWithCar(Car other) {
        boolean hit = false;
        // Only active cars whose anchors are within 4096 by Game2.maxDistance are tested, each
        // wheel body against all three of the other car's.
        if (active && other.active && Game2.maxDistance(scene.anchorPoint, other.scene.anchorPoint) < 4096) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    wheels[i].computeContact(other.wheels[j]);
                    int[] result;

                    if (Creature.hasContact(result = Creature.getResult())) {
                        wheels[i].resolveContact(other.wheels[j], result);
                        Creature.scaleContactTime(BOOST_DURATION);
                        // Damage is recorded only on this car, but both cars get the contact flag
                        // and a contact point.
                        recordDamage(result[2]);
                        contact = hit = true;
                        contactFlags |= CONTACT_LIFT;
                        Creature.loadContactPoint(lastHitPoint);

                        if (isPlayer || other.isPlayer) {
                            Vector3 collisionDir = Game2.copyOfVector(scene.rootPosition);
                            collisionDir.subtract(scene.anchorPoint);
                            collisionDir.scale(MAX_CONSTRAINT * 3);
                            Effects.emitCrashSparks(lastHitPoint, collisionDir);
                            Game2.releaseVector(collisionDir);

                            if (isPlayer || other.isPlayer) {
                                Game2.vibrate(600);
                            }
                        }

                        other.contact = true;
                        other.contactFlags |= CONTACT_LIFT;
                        Creature.loadContactPoint(other.lastHitPoint);
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Bit flags OR-ed into contactFlags. hasImpact tests 0x19, that is, CONTACT_LIFT,
     * CONTACT_OBJECT and 0x10.
     */
    private static final int CONTACT_GROUND = 4;
    private static final int CONTACT_LIFT = 1;
    private static final int CONTACT_WALL = 2;
    private static final int CONTACT_OBJECT = 8;
    private static final int CONTACT_TRACK = 32;

    public final void reset(Vector3 offset, int angle) {
        scene.applyOffset(offset, angle);
        flipped = false;
        // A reset starts the respawn cooldown, which blocks drive and unit collisions and makes
        // the car blink.
        startCooldown(true);

        Effects.clear();
        Effects.clearAll();

        resetWheels();
    }

    public final void respawn(int x, int y, int z, int angle) {
        // Unlike reset, respawn starts no cooldown. It also clears heat to 0 and sets the dust
        // particle type.
        scene.setTransform(x, y, z, angle);
        driver.reset();
        driver.setAutoAccelerate(Game2.getOption(0) == 1);
        visible = true;
        active = true;

        updateDamageLevel(0);
        setParticleType(PART_TYPE_DUST);
        Effects.clear();
        Effects.clearAll();

        resetWheels();
    }

    public final void shift(int x, int z) {
        // The body, the wheel bodies and, for the player, the trail history all move by the same
        // amount, so their relative positions do not change.
        scene.translateHorizontal(x, z);

        for (int i = 0; i < wheels.length; i++) {
            wheels[i].translate(x, z);
        }

        if (isPlayer) {
            Trail.shiftHistory(x, z);
        }
    }

    public final boolean refillNitro() {
        return driver.nitro.tryRefill();

    }

    private void updateDamageLevel(int intensity) {
        // For example, heat 180 plus 30 is 210, which switches level 1 to level 2 and spawns 10
        // sparks. Each level is set only when it changes.
        heat = intensity > MAX_HEAT ? MAX_HEAT : intensity;

        if (!isPlayer) {
            return;
        }

        if (damageLevel != 0 && heat < DAMAGE_1) {
            setDamageLevel(0);
        }

        if (damageLevel != 1 && heat >= DAMAGE_1 && heat < DAMAGE_2) {
            setDamageLevel(1);
        }

        if (damageLevel != 2 && heat >= DAMAGE_2 && heat < DAMAGE_3) {
            setDamageLevel(2);
        }

        if (damageLevel != 3 && heat >= DAMAGE_3) {
            setDamageLevel(3);
        }
    }

    private void addHeat(int amount) {
        // Heat is applied at most once while cooldownFrames is above zero.
        if (cooldownFrames == 0) {
            cooldownFrames = DAMAGE_COOLDOWN_TICKS;
            updateDamageLevel(heat + amount);

            // A player hit with lift, object or 0x10 contact also tries to refill nitro.
            if (isPlayer && hasImpact(contactFlags)) {
                driver.nitro.tryRefill();
            }
        }
    }

    private static boolean hasImpact(int hit) {
        if ((hit & 0x19) != 0) {
            return true;
        }
        return false;
    }

    private void spawnSparks(int count) {
        for (int i = 0; i < count; i++) {
            // Velocity is the body's up axis scaled by 256, plus up to 200 of random jitter on
            // each axis.
            Vector3 velocity = Game2.copyOfVector(scene.axisY);
            velocity.scale(MAX_COEFFICIENT / 16);
            int jitter = 200;
            velocity.add(Game2.randomRange(-jitter, jitter),
                    Game2.randomRange(-jitter, jitter),
                    Game2.randomRange(-jitter, jitter));
            Vector3 emitPos = Game2.obtainBlankVector();
            computeSmokePoint(emitPos);
            int side = Game2.randomRange(0, 3);

            // Game2.randomRange(0, 3) choosing 0 emits type 6; any other value emits type 7.
            if (side == 0) {
                Effects.emitPath(emitPos, velocity, 6);
            } else {
                Effects.emitPath(emitPos, velocity, 7);
            }

            Game2.releaseVector(emitPos);
            Game2.releaseVector(velocity);
        }
    }

    private void setDamageLevel(int level) {
        damageLevel = level;

        // Level 0 changes neither the particle type nor sparks.
        switch (level) {
            case 1:
                setParticleType(PART_TYPE_DUST_SPEED);
                spawnSparks(5);
                break;

            case 2:
                setParticleType(PART_TYPE_DUST_VELOCITY);
                spawnSparks(10);
                break;

            case 3:
                setParticleType(PART_TYPE_TIRES);
                spawnSparks(15);
                break;
        }
    }

    private static int getDamageLevel() {
        return damageLevel;
    }

    private static int getParticleType() {
        return particleType;
    }

    private static void setParticleType(int type) {
        particleType = type;
    }

    private void computeSmokePoint(Vector3 out) {
        // The point is the anchor plus the kind's offsets along the body's three axes.
        out.copyFrom(scene.anchorPoint);

        Vector3 temp = Game2.obtainBlankVector();
        temp.copyFrom(scene.axisX);
        temp.scale(smokeOffsets[kind][0]);
        out.add(temp);

        temp.copyFrom(scene.axisY);
        temp.scale(smokeOffsets[kind][1]);
        out.add(temp);

        temp.copyFrom(scene.axisZ);
        temp.scale(smokeOffsets[kind][2]);
        out.add(temp);

        Game2.releaseVector(temp);
    }

    public final boolean isCoolingDown() {
        if (cooldownStart != -1L) {
            return true;
        }
        return false;
    }

    public final void updateCooldown() {
        if (cooldownStart != -1L) {
            // The cooldown ends only when updateCooldown runs after cooldownMillis has passed.
            // cooldownMillis is static and shared.
            if (System.currentTimeMillis() - cooldownStart >= cooldownMillis) {
                cooldownStart = -1L;
            }
        }
    }

    private void startCooldown(boolean active) {
        cooldownStart = active ? System.currentTimeMillis() : -1L;
    }

    private void spawnDust() {
        int particleType = getParticleType();
        // Heat 0 gives 10, heat 70 gives 8, and from heat 140 the interval stays at 6.
        int interval = 10 - heat / 35;

        if (interval < 6) {
            interval = 6;
        }

        int i = Game2.randomRange(interval - 2, interval + 2);

        if (i <= 2) {
            i = 2;
        }

        // Emits only while the shared damage level is above 0, on repaints whose count divides
        // evenly by the random interval.
        if (getDamageLevel() > 0 && Game2.repaintCount % i == 0) {
            Vector3 emitPos = Game2.obtainBlankVector();
            computeSmokePoint(emitPos);
            Vector3 velocityV = Game2.copyOfVector(Game2.unitY);
            velocityV.scale(MAX_CONSTRAINT / 512);
            int j = 100;
            velocityV.add(Game2.randomRange(-j, j),
                    Game2.randomRange(-j, j),
                    Game2.randomRange(-j, j)
            );
            Effects.emitPath(emitPos, velocityV, particleType);

            // At the highest damage level a second, faster puff of type 6 is added.
            if (getParticleType() == PART_TYPE_TIRES) {
                computeSmokePoint(emitPos);
                velocityV.copyFrom(Game2.unitY);
                velocityV.scale(MAX_CONSTRAINT / 256);
                velocityV.add(Game2.randomRange(-j, j),
                        Game2.randomRange(-j, j),
                        Game2.randomRange(-j, j)
                );
                Effects.emitPath(emitPos, velocityV, 6);
            }

            Game2.releaseVector(velocityV);
            Game2.releaseVector(emitPos);
        }
    }

    private static final long VISIBLE_DISTANCE = 1358954496L;

    private void updateVisibility(ChaseCamera camera) {
        Vector3 cameraPos = camera.target;
        long dx = scene.anchorPoint.x - cameraPos.x;
        long dy = scene.anchorPoint.y - cameraPos.y;
        long dz = scene.anchorPoint.z - cameraPos.z;
        // The squared 3D distance to the camera target, in longs to avoid int overflow. It is
        // compared with VISIBLE_DISTANCE without a square root.
        long dist = dx * dx + dy * dy + dz * dz;
        visible = dist < VISIBLE_DISTANCE;

        // Blink while the respawn cooldown runs
        if (isRendering() && isCoolingDown() && Game2.repaintCount % 4 >= 2) {
            // Hidden on 2 of every 4 repaints.
            visible = false;
        }
    }

    private void updateShadow(ParticleConfig particles) {
        Vector3 u = Game2.obtainBlankVector();
        Vector3 v = Game2.obtainBlankVector();
        u.copyFrom(scene.axisX);
        // Flattened to the horizontal plane before normalizing, so the shadow ignores pitch.
        u.y = 0;
        u.normalize();
        Vector3 pos = scene.anchorPoint;
        // The ground height and normal below the anchor orient the shadow with the body's
        // flattened heading.
        int h = particles.height(pos.x, pos.z);
        particles.normalAt(pos.x, pos.z, v);
        shadow.setTransform(u, scene.poseMatrix, h, v);
        Game2.releaseVector(v);
        Game2.releaseVector(u);
    }
}

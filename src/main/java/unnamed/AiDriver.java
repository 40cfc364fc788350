package unnamed;

public final class AiDriver extends BaseEffect {

    /** Speed factors per lane in 12-bit fixed point; only the first column is used. */
    private static final int[][] SPEED_TABLE = {
        { 2048, 2048 },
        { 3072, 2048 },
        { 3328, 3072 },
        { 3648, 3584 },
        { 4224, 4608 },
    };

    private Vector3 lastTarget = new Vector3();
    private RacerState ownState;
    private RacerState rivalState;
    private int streak;
    private int sideSign;
    private Vector3 heading;
    private static Vector3 tmpA = new Vector3();
    private static Vector3 tmpB = new Vector3();

    public AiDriver(Car context, Config config,
            RacerState ownState, RacerState rivalState, ChaseCamera monitor) {
        super(context, config, monitor);
        this.ownState = ownState;
        this.rivalState = rivalState;
        streak = 0;
        sideSign = 0;
        this.heading = new Vector3();
    }

    /** Streak can never be less than zero */
    private void updateStreak() {
        // While flag 4 is held, the streak grows by 3 per call as long as the car stays within
        // 18000 of the point where the streak began.
        if (context.contact && (context.contactFlags & 4) != 0) {
            int dist = heading.distanceTo(context.car.position);
            if (streak == 0) {
                streak += 3;
                heading.copyFrom(context.car.position);
            } else if (dist < 18000) {
                streak += 3;
            }
        } else {
            streak--;
            if (streak < 0) {
                streak = 0;
                sideSign = 0;
            }
        }
        // Pick a side once the streak passes 20 and keep it;
        // a streak above 60 clears it
        if (streak > 20) {
            if (streak > 60) sideSign = 0;
            else if (sideSign == 0) {
                sideSign = (Game2.nextRandom() & 1) == 0 ? 1 : -1;
            }
        }
    }

    private boolean decayIfOffTrack() {
        if (!config.isFinished() && (!config.isPaused() || !config.isActive())
                || config.getNextCheckpoint(context) == null) {
            // While off the track, speed falls by 24 and steering eases toward zero by 200 per
            // call, neither going past zero.
            braking = true;
            if (speed > 0) {
                speed -= 24;
                if (speed < 0) {
                    speed = 0;
                }
            }
            if (steering > 0) {
                steering -= 200;
                if (steering < 0) {
                    steering = 0;
                }
            } else if (steering < 0) {
                steering += 200;
                if (steering > 0) {
                    steering = 0;
                }
            }
            return true;
        }
        return false;
    }
    /** On track type 9, pushes the target point away from a nearby rival;
     * the closer the rival, the stronger the push */
    private void updateTargetPoint() {
        if (((Config)config).sceneId == 9) {
            Car rival = config.findRival(context);
            if (rival != null) {
                int dx = rival.car.position.x - lastTarget.x;
                int dz = rival.car.position.z - lastTarget.z;
                int distance = Math.abs(dx) + Math.abs(dz);
                // Goes from 4096 when the rival is on the target down to 0 at a Manhattan distance
                // of 15000 or more.
                int degree = (15000 - Math.min(15000, distance)) * 4096 / 15000;
                // Cast to long so degree times dx cannot overflow int before the shift.
                lastTarget.x -= (long) degree * dx >> 12;
                lastTarget.z -= (long) degree * dz >> 12;
            }
        }
    }
    public final void update(int millis, Event events) {
        updateStreak();
        if (decayIfOffTrack()) {
            return;
        }
        // Compute where we're supposed to go
        SplineNode node = config.getNextCheckpoint(context);

        lastTarget.x = node.point.x;
        // A node's 2D point stores the world Z in its y field.
        lastTarget.z = node.point.y;
        updateTargetPoint();
        tmpA.set(lastTarget.x, 0, lastTarget.z);
        tmpA.subtract(context.car.position);
        // Turn the direction sideways while a side is chosen
        if (sideSign != 0) {
            // A quarter-turn of the heading in the XZ plane, to the side that sideSign picks.
            int t = tmpA.x;
            tmpA.x = -tmpA.z * sideSign;
            tmpA.z = t * sideSign;
        }
        int value = computeAngle();
        setSteer(value);
        applySpeed(value);
    }
    /** @return true if far from the camera target and ahead of the rival */
    private boolean isRivalClose() {
        int dist;
        if ((dist = Game2.maxDistance(camera.target,
                context.car.position)) > 50000 && 
                rivalState != null &&
                ownState.progress > rivalState.progress) {
            return true;
        }
        return false;
    }
    /** Normalized vectors, w/o Y component
     * @return the dot product between the direction to the target and
     * the look vector */
    private int computeAngle() {
        tmpA.y = 0;
        tmpA.normalize();
        tmpB.copyFrom(context.car.lookPoint);
        tmpB.y = 0;
        tmpB.normalize();
        // Both vectors are flattened and normalized, and lookPoint is the car's lateral axis, so
        // the result is a sine in 12-bit fixed point: 0 means straight ahead, its sign the side.
        return tmpA.dot(tmpB);
    }
    /** Limits the speed by the lane speed, the turn and the distance
     * to the target */
    private void applySpeed(int turn) {
        int currentDistance = Game2.approxLength(tmpA),
                lane = this.config.getLane();
        int targetSpeed = computeTargetSpeed();
        accelerating = true;
        braking = false;
        speed += context.getTurnRate();

        // Slow down a bit on sharp turns
        boolean laneClear;
        if (laneClear = this.config.isLaneClear(lane)) {
            // The cap is 704 when straight ahead and falls as the turn grows, never below 512.
            targetSpeed = Game2.clamp(targetSpeed, 0,
                Math.max(704 * (4096 - Math.abs(turn)) >> 12,
                512));
        }
        speed = Game2.clamp(speed, 0, targetSpeed);
        if (laneClear && currentDistance < 4000 ) {
            if (speed > 176) {
                speed -= 15;
                speed = Game2.clamp(speed, 0, targetSpeed);
            }
        }
        applyBrake(currentDistance, targetSpeed);
    }
    private int computeTargetSpeed() {
        int lane = config.getLane();
        int value2 = context. getMaxSpeed();
        int s = Config.steerBias();

        // When far ahead, steer the speed by the progress difference
        if (isRivalClose()) {
            int number1 = ownState.progress;
            int number2 = rivalState.progress;
            s = Game2.clamp(number2 - number1, -64, 64);
        }
        int factor;
        if (s > 0) {
            // Speeding up (s > 0) uses a small factor of speed/32, while slowing down uses 9/10 of
            // speed, so the pull to slow down is much stronger.
            factor = value2 >> 5;
        } else {
            factor = value2 * 9 / 10;
        }
        value2 += s * factor >> 9;
        // The lane must be 0 to 4, or the table index throws.
        value2 = value2 * SPEED_TABLE[lane][0] >> 12;
        return value2;
    }
    private void applyBrake(int d, int targetSpeed) {
        if (config.isBraking() && d < 4000) {
            accelerating = false;
            braking = true;
            speed -= 36;
            speed = Game2.clamp(speed, 0, targetSpeed);
        }
    }
    private void setSteer(int s) {
        // Steering is held within plus or minus 400.
        this.steering = Game2.clamp(s, -400, 400);
    }
}

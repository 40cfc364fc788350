/*
 * Positions a chase camera around a car on each call. followTarget picks a horizontal direction
 * from the car and the latched keys, places the eye above the heightfield behind the car, and
 * places a look point ahead of it. It then either snaps both through setTarget and setLookOffset,
 * or blends them through four-sample ring buffers whose averages are target (the eye) and
 * smoothedOffset (the look point). Those setters only raise dirty flags, and getTransform and
 * getCameraPosition rebuild the view direction and look-at transform on demand. zoom steps fov and
 * tilt together, which widens the projection and moves the eye farther back.
 */
package unnamed;

public final class ChaseCamera extends PerspectiveCamera {
    /**
     * Zoom value for the narrowest fov, and the value lastZoom holds until zoom first changes fov.
     */
    public static final int defaultZoom = Game2.cosFixed(623);

    /**
     * Static, so every instance shares it; zoom refreshes it with cosFixed of the new fov whenever
     * fov changes.
     */
    public static int lastZoom = defaultZoom;

    /**
     * Extra eye distance for mode 2 in 12-bit fixed point: each mode 2 call scales it by
     * 3500/4096, so 32768 becomes 28000 then 23925, sinking toward zero until resetLaunch restores
     * it.
     */
    private int launchSpeed;
    /**
     * Height added to the eye in mode 5, growing by 20 per call until resetLaunch clears it.
     */
    private int rise;
    private Vector3 pivotOffset;
    /**
     * Despite the name, holds the normalized direction from target to smoothedOffset, and is stale
     * while positionDirty is set.
     */
    private Vector3 cameraPosition;
    private Vector3 smoothedOffset;
    /**
     * Also stored as the inherited transform, so super.getTransform returns this object after
     * getTransform rebuilds it.
     */
    private SceneTransform cameraTransform;
    private boolean positionDirty;
    private boolean orientationDirty;
    /**
     * Field of view in 4096ths of a turn, kept between 623 and 851.
     */
    private int fov;
    private int previousFov;
    private int nearPlane;
    private int farPlane;

    /**
     * Distance scale in sixteenths, applied by scaleByZoom.
     */
    private int tilt;
    /**
     * The last four eye samples; pushTrail overwrites the one at trailIndex and sets target to
     * their average.
     */
    private Vector3[] trailHistory;
    private int trailIndex;
    /**
     * The last four look-point samples; offsetIndex names the slot that currentOffset returns, and
     * advanceOffset averages all four into smoothedOffset.
     */
    private Vector3[] offsetHistory;
    private int offsetIndex;
    /**
     * Drifting state seen on the previous computeInput call, used to report the call on which
     * drifting starts or stops.
     */
    private boolean wasActive;
    public Vector3 target;
    public boolean drifting;
    /**
     * When set, mode 1 snaps to the new placement on every call instead of blending.
     */
    public boolean lockedView;

    public ChaseCamera(int vpWidth, int vpHeight) {
        super(vpWidth, vpHeight, 0, true);
        lockedView = false;
        rise = 0;
        launchSpeed = 0;
        orientationDirty = true;
        target = new Vector3();
        smoothedOffset = new Vector3();
        pivotOffset = new Vector3(Game2.unitY);
        cameraPosition = new Vector3(Game2.negUnitZ);
        cameraTransform = new SceneTransform();
        transform = cameraTransform;
        fov = 623;
        nearPlane = 64;
        farPlane = 32767;
        tilt = 15;
        trailHistory = new Vector3[4];
        trailIndex = 0;
        offsetHistory = new Vector3[4];
        offsetIndex = 0;
        for (int i = 0; i < 4; i++) {
            trailHistory[i] = new Vector3();
            offsetHistory[i] = new Vector3();
        }
        launchSpeed = 32768;
        wasActive = false;
        drifting = false;
    }

    /**
     * Steps fov by 20 and tilt by 2 in the chosen direction; tilt therefore only takes the values
     * 15 or 17.
     */
    public final void zoom(boolean zoomIn) {
        previousFov = fov;
        if (zoomIn) {
            if (fov < 851) {
                fov += 20;
            }
            if (tilt < 17) {
                tilt += 2;
            }
        } else {
            if (fov > 623) {
                fov -= 20;
            }
            if (tilt > 15) {
                tilt -= 2;
            }
        }
        // The steps of 20 do not land on 851: zooming in from 843 gives 863, which is pulled back
        // to 851, and zooming out from 631 gives 611, which is raised to 623.
        fov = Math.min(851, Math.max(fov, 623));
        tilt = Math.min(17, Math.max(tilt, 15));
        // The projection and the shared lastZoom are only rebuilt when fov actually moved, so a
        // press at a limit changes nothing.
        if (previousFov != fov) {
            setPerspective(nearPlane, farPlane, fov);
            lastZoom = Game2.cosFixed(fov);
        }
    }

    /**
     * Moves the result from 100 toward percent as fov grows: at fov 623 it returns 100, and at 851
     * it returns percent. For example, with percent 40 and fov 737 it returns 70.
     */
    public final int scaleDistance(int percent) {
        if (fov == 623) {
            return 100;
        }
        int residual = 100 - percent;
        // Integer division truncates: with percent 40 and fov 643, 60 * 20 / 228 is 5, giving 40 +
        // 55 = 95.
        return percent + (residual - residual * (fov - 623) / 228);
    }

    /**
     * Multiplies by tilt/16: 3000 becomes 2812 at tilt 15 and 3187 at tilt 17, so zooming in
     * pushes the eye farther from the car and higher.
     */
    private int scaleByZoom(int value) {
        return value * tilt >> 4;
    }

    /**
     * Recomputes the view direction only after setLookOffset or advanceOffset has moved the look
     * point.
     */
    private final void updateCamera() {
        if (positionDirty) {
            positionDirty = false;
            cameraPosition.set(smoothedOffset.x - target.x, smoothedOffset.y - target.y, smoothedOffset.z - target.z);
            cameraPosition.normalize();
        }
    }

    /**
     * Refreshes the direction first, because the look-at rebuild reads it; the transform is
     * rebuilt only after target changed, with its origin at target and its axes along the
     * direction.
     */
    @Override
    public SceneTransform getTransform() {
        updateCamera();
        if (orientationDirty) {
            orientationDirty = false;
            cameraTransform.reset();
            cameraTransform.lookAt(target, cameraPosition);
        }
        return super.getTransform();
    }

    /**
     * Returns the internal vector itself, so a caller that changes it changes the camera's
     * direction until the next recompute.
     */
    public final Vector3 getCameraPosition() {
        updateCamera();
        return cameraPosition;
    }

    public final Vector3 viewAxes(Vector3 outSide, Vector3 outUp) {
        Game2.cross(getCameraPosition(), outUp, outSide);
        return getCameraPosition();
    }

    /**
     * Writes the point into every trail slot, so later pushTrail averages start from it instead of
     * mixing in older samples.
     */
    public final void setTarget(int tx, int ty, int tz) {
        int idx = 0;
        while (idx < 4) {
            trailHistory[idx].set(tx, ty, tz);
            idx++;
        }
        target.set(tx, ty, tz);
        orientationDirty = true;
    }

    private void setTargetFrom(Vector3 v) {
        setTarget(v.x, v.y, v.z);
    }

    /**
     * Same snapping as setTarget, applied to the look-point history and smoothedOffset.
     */
    public final void setLookOffset(int ox, int oy, int oz) {
        int idx = 0;
        while (idx < 4) {
            offsetHistory[idx].set(ox, oy, oz);
            idx++;
        }
        smoothedOffset.set(ox, oy, oz);
        positionDirty = true;
    }

    /**
     * Moves every stored eye and look sample by the same horizontal amount so the averages stay
     * consistent; target and smoothedOffset themselves change only on the next push.
     */
    public final void shiftTrail(int dx, int dz) {
        int idx = 0;
        while (idx < 4) {
            trailHistory[idx].x += dx;
            trailHistory[idx].z += dz;
            offsetHistory[idx].x += dx;
            offsetHistory[idx].z += dz;
            idx++;
        }
    }

    /**
     * Ring-buffer write followed by an average of all four slots: samples with x 100, 200, 300 and
     * 400 sum to 1000, and shifting right by 2 gives 250.
     */
    private void pushTrail(int tx, int ty, int tz) {
        int idx = trailIndex;
        trailIndex = idx + 1;
        trailHistory[idx].set(tx, ty, tz);
        if (trailIndex >= 4) {
            trailIndex = 0;
        }
        target.set(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            target.add(trailHistory[i]);
        }
        target.shiftRight(2);
        orientationDirty = true;
    }

    private final Vector3 currentOffset() {
        return offsetHistory[offsetIndex];
    }

    /**
     * Moves to the next slot before averaging, so the value just written through currentOffset
     * stays in the history while the next slot becomes the one returned.
     */
    private final void advanceOffset() {
        offsetIndex++;
        if (offsetIndex >= 4) {
            offsetIndex = 0;
        }
        smoothedOffset.set(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            smoothedOffset.add(offsetHistory[i]);
        }
        smoothedOffset.shiftRight(2);
        positionDirty = true;
    }

    /**
     * Same write-then-advance order that mode 1 follows by hand when it edits currentOffset
     * directly.
     */
    private void pushOffset(int ox, int oy, int oz) {
        currentOffset().set(ox, oy, oz);
        advanceOffset();
    }

    /**
     * Keys 17 or 18 give a side view taken from the car's look point, with 17 flipping it.
     * Otherwise the direction comes from the chase point, and key 16 reverses it and also counts
     * as drifting. Both side branches and key 16 scale the unit vector by 12000, while the plain
     * chase case leaves it normalized. Because drifting always sets hasInput, the result is true
     * on every drifting call and on the single call after drifting ends.
     */
    private boolean computeInput(Car context, Vector3 outVelocityScaled) {
        boolean hasInput = false;
        drifting = Event.isKeyLatched(17) || Event.isKeyLatched(18);
        if (!drifting) {
            outVelocityScaled.copyFrom(context.car.chasePoint);
            outVelocityScaled.y = 0;
            outVelocityScaled.normalize();
            if (Event.isKeyLatched(16)) {
                outVelocityScaled.negate();
                outVelocityScaled.scale(12000);
                hasInput = true;
                drifting = true;
            }
        } else {
            outVelocityScaled.copyFrom(context.car.lookPoint);
            outVelocityScaled.y = 0;
            outVelocityScaled.normalize();
            outVelocityScaled.scale(12000);
            if (Event.isKeyLatched(17)) {
                outVelocityScaled.negate();
            }
            hasInput = true;
            drifting = true;
        }
        if (drifting) {
            if (!wasActive) {
                wasActive = true;
                return true;
            }
        } else if (wasActive) {
            wasActive = false;
            return true;
        }
        return hasInput;
    }

    /**
     * Restarts the mode 2 pullback and the mode 5 rise.
     */
    public final void resetLaunch() {
        rise = 0;
        launchSpeed = 32768;
    }

    /**
     * Mode 1 snaps eye and look point when the view is locked, forced or driven by keys, and
     * otherwise blends them. Mode 2 always snaps, with a shrinking extra distance, and mode 5
     * blends while the eye climbs. Other modes move nothing but still return the yaw. The three
     * pooled vectors are released in every case.
     */
    public final int followTarget(Car context, ParticleConfig heightfield, boolean forceRecompute) {
        AutoWin gameState = (AutoWin) Game.race;
        int mode = gameState.settings.mode;
        Vector3 carPos = Game2.obtainBlankVector();
        context.car.computeCenter(carPos);
        Vector3 velocityScaled = Game2.obtainBlankVector();
        Vector3 placed = Game2.obtainBlankVector();
        boolean hasInput = computeInput(context, velocityScaled);
        boolean active = lockedView || forceRecompute || hasInput;
        switch (mode) {
            case 1:
                placeCamera(placed, carPos, velocityScaled, heightfield);
                if (Game2.isOffscreen()) {
                    placed.y -= 1024;
                }
                // Scales the direction again to put the look point ahead of the car, whereas
                // placeCamera subtracts it to put the eye behind.
                velocityScaled.scale(3000);
                if (active) {
                    setTargetFrom(placed);
                    int targetX = carPos.x + velocityScaled.x;
                    int targetY = heightfield.heightAt(targetX, carPos.z + velocityScaled.z);
                    setLookOffset(targetX, targetY, carPos.z + velocityScaled.z);
                } else {
                    pushTrail(placed.x, placed.y, placed.z);
                    int offsetX = 0;
                    int offsetZ = 0;
                    // Twice the driver's steering shifts the look point sideways along (-z, x),
                    // the perpendicular of the direction: with velocityScaled.z 4096, x 0 and
                    // steering 400, offsetX is -4096 * 800 >> 12 = -800.
                    int wave = ((BaseEffect) context.driver).steering << 1;
                    if (wave != 0) {
                        offsetX = (-velocityScaled.z * wave) >> 12;
                        offsetZ = (velocityScaled.x * wave) >> 12;
                    }
                    currentOffset().set(carPos.x + velocityScaled.x + offsetX, carPos.y, carPos.z + velocityScaled.z + offsetZ);
                    heightfield.applyTo(currentOffset(), 0);
                    // Pulls the look point back toward the car when, seen from the eye, it would
                    // lie more than arcAngle 256 away from the car.
                    solveLookAhead(target, currentOffset(), carPos, 256);
                    advanceOffset();
                }
                break;
            case 2:
                // Geometric decay keeps the first calls after resetLaunch far back: the distance
                // factor starts at 4096 + 28000 and approaches 4096.
                launchSpeed = (launchSpeed * 3500) >> 12;
                velocityScaled.scale(4096 + launchSpeed);
                placeCamera(placed, carPos, velocityScaled, heightfield);
                if (Game2.isOffscreen()) {
                    placed.y -= 1024;
                }
                setTargetFrom(placed);
                velocityScaled.scale(3000);
                setLookOffset(carPos.x + velocityScaled.x, heightfield.heightAt(carPos.x + velocityScaled.x, carPos.z + velocityScaled.z), carPos.z + velocityScaled.z);
                break;
            case 5:
                rise += 20;
                placeCamera(placed, carPos, velocityScaled, heightfield);
                placed.y += rise;
                if (Game2.isOffscreen()) {
                    placed.y -= 1024;
                }
                pushTrail(placed.x, placed.y, placed.z);
                pushOffset(carPos.x, heightfield.heightAt(carPos.x, carPos.z), carPos.z);
                break;
            default:
                break;
        }
        Game2.releaseVector(placed);
        Game2.releaseVector(velocityScaled);
        Game2.releaseVector(carPos);
        return getViewYaw();
    }

    /**
     * Limits the distance of {@code out} from {@code lookAt}, using the angle
     * {@code arcAngle} and the point {@code lookFrom}.
     */
    private static void solveLookAhead(Vector3 lookFrom, Vector3 out, Vector3 lookAt, int arcAngle) {
        // Works on the triangle formed by the eye (lookFrom), the car (lookAt) and the look point
        // (out); cosTheta is the fixed-point cosine of the angle at the car between eye and look
        // point, which is why the dot product is negated.
        Vector3 fromDelta = Game2.copyOfVector(lookAt);
        fromDelta.subtract(lookFrom);
        int fromDist = fromDelta.length();
        Vector3 toDelta = Game2.copyOfVector(out);
        toDelta.subtract(lookAt);
        int toDist = toDelta.length();
        int cosTheta = -(toDelta.dot(fromDelta) << 12) / ((fromDist * toDist) >> 12);
        int cosThetaSq = (cosTheta * cosTheta) >> 12;
        // Rounding can push the squared cosine above one, and the clamp keeps the square-root
        // argument non-negative.
        if (cosThetaSq > 4096) {
            cosThetaSq = 4096;
        }
        int sinTheta = Game2.sqrtFixed(((4096 - cosThetaSq) << 12));
        // By the angle-difference identity this is sin(arcAngle + theta), the sine of the
        // triangle's angle at the look point when the angle at the eye is arcAngle.
        int mixed = (Game2.sinFixed(2048 - arcAngle) * cosTheta - sinTheta * Game2.cosFixed(2048 - arcAngle)) >> 12;
        // Small values would make the computed distance huge, so at or below 100 the point is left
        // as it is.
        if (mixed > 100) {
            // By the law of sines, this is the car-to-look-point distance at which the eye's angle
            // between car and point equals arcAngle; a longer toDist is cut back to it along the
            // same direction.
            int scale = (((Game2.sinFixed(arcAngle) * fromDist) >> 12) << 12) / mixed;
            if (toDist > scale) {
                out.copyFrom(toDelta);
                out.normalize();
                out.scale(scale);
                out.add(lookAt);
            }
        }
        Game2.releaseVector(toDelta);
        Game2.releaseVector(fromDelta);
    }

    /**
     * Eye position: behind the car by the zoom-scaled horizontal offset, at the heightfield's
     * height there plus scaleByZoom(3000), which is 2812 at tilt 15.
     */
    private final void placeCamera(Vector3 out, Vector3 carPos, Vector3 horizOffset, ParticleConfig heightfield) {
        int x = carPos.x - scaleByZoom(horizOffset.x);
        int z = carPos.z - scaleByZoom(horizOffset.z);
        int h = scaleByZoom(3000);
        out.set(x, heightfield.heightAt(x, z) + h, z);
    }

    /**
     * Flattens and normalizes the view direction, then converts it into a yaw in the trig helpers'
     * angle units.
     */
    private final int getViewYaw() {
        Vector3 horiz = Game2.obtainBlankVector();
        horiz.copyFrom(getCameraPosition());
        horiz.y = 0;
        horiz.normalize();
        int trigVal = -horiz.z;
        // With X negative the heading is a half turn minus the arcsine, covering the full circle.
        int result = (horiz.x < 0) ? 2048 - Game2.asinFixed(trigVal) : Game2.asinFixed(trigVal);
        Game2.releaseVector(horiz);
        return result;
    }
}

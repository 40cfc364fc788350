/*
 * Turns key input into speed and steering for the car it belongs to, each frame through update.
 * Speed first passes the car's traction limit, then goes through auto-acceleration, braking on key
 * 10 or easing toward the last set speed, then nitro and its drag. Steering changes by 80 per
 * frame on keys 11 and 12, returns toward zero by 200 when they are released, and is clamped to
 * ±400. With option 4 on, getSpeed reports a lower speed while turning at high speed.
 */
package unnamed;

/**
 * Extended driving effect with speed tracking and braking.
 */
public final class Driver extends BaseEffect {

    public Ragdoll body;
    private boolean autoAccelerate = false;
    /**
     * The speed last set by accelerate, brake or the traction cut. approachTarget eases toward it.
     */
    private int lastSpeed = 0;

    public Driver(Car context, Config config, ChaseCamera chaseCamera) {
        super(context, config, chaseCamera);
    }

    public final void setAutoAccelerate(boolean autoAccelerate) {
        this.autoAccelerate = autoAccelerate;
    }

    private boolean applyLimit() {
        // Traction is fixed point with 4096 meaning 1.0. For example, traction 2048 halves a speed
        // of 1000 to 500. When not auto-accelerating, the reduced speed is kept and normal speed
        // control is skipped.
        if (context.getTraction() < 4096) {
            super.speed = (super.speed * context.getTraction()) >> 12;
            if (!autoAccelerate) {
                lastSpeed = super.speed;
                return true;
            }
        }
        return false;
    }

    private void updateSpeed(int elapsed, Event events) {
        if (!applyLimit()) {
            // Auto-accelerate without key 10 accelerates. Key 10 brakes. Both also require
            // body.onWheels.
            if (autoAccelerate && !Event.isKeyLatched(10) && this.body.onWheels) {
                accelerate();
            } else if (Event.isKeyLatched(10) && this.body.onWheels) {
                brake();
            } else {
                approachTarget();
            }
        }
        if (nitro.update(events.isKeyPressed(0), Event.isKeyLatched(0), elapsed, this.body)) {
            // Firing a nitro charge raises speed to at least two thirds of the maximum.
            super.speed = Math.max(super.speed, (context.getMaxSpeed() << 1) / 3);
        }
        // Drag is applied after any nitro boost, using the car's max speed.
        super.speed = nitro.applyDrag(super.speed, context.getMaxSpeed());
    }

    private void approachTarget() {
        int speed;
        // With option 1 set, speed eases toward lastSpeed: up by the turn rate, down by 36, never
        // past it. Otherwise it decays to zero, by 12 going forward and by 36 in reverse.
        if (Game2.getOption(1) != 0) {
            if (super.speed < lastSpeed) {
                speed = super.speed += context.getTurnRate();
                super.speed = Math.min(speed, lastSpeed);
            } else if (super.speed > lastSpeed) {
                speed = super.speed -= 36;
                super.speed = Math.max(speed, lastSpeed);
            }
        } else {
            if (super.speed > 0) {
                if ((super.speed -= 12) < 0) {
                    super.speed = 0;
                }
            } else if ((super.speed += 36) > 0) {
                super.speed = 0;
            }
        }
    }

    private void accelerate() {
        // Going forward adds the turn rate (7 for kind 0), and reversing adds 36. Either way speed
        // is capped at the max.
        super.speed += super.speed >= 0 ? context.getTurnRate() : 36;
        if (super.speed > context.getMaxSpeed()) {
            super.speed = context.getMaxSpeed();
        }
        lastSpeed = super.speed;
    }

    private void brake() {
        if (super.speed > 0) {
            if ((super.speed -= 36) < 0) {
                super.speed = 0;
            }
        } else if ((super.speed -= context.getTurnRate()) < -context.getAcceleration()) {
            super.speed = -context.getAcceleration();
        }
        lastSpeed = super.speed;
    }

    public final void update(int elapsed, Event events) {
        // Zero elapsed time or no body leaves speed, steering and the flags from the previous
        // frame.
        if (elapsed == 0) {
            return;
        }
        if (body == null) {
            return;
        }
        if (Game2.getOption(0) == 0) {
            autoAccelerate = false;
        }
        this.accelerating  = false;
        this.braking = false;
        if (config.isFinished()) {
            updateSpeed(elapsed, events);
            if (autoAccelerate && !Event.isKeyLatched(10)) {
                // The accelerating flag is set only below 3/5 of max speed, which is 420 for 700.
                if (super.speed < (context.getMaxSpeed() * 3) / 5) {
                    this.accelerating  = true;
                }
            } else if (Event.isKeyLatched(10)) {
                this.braking = true;
            }
            updateSteering( events);
        } else {
            // An unfinished config coasts, dropping speed by 36 and steering by 200 toward zero.
            coast();
        }
        this.steering = Game2.clamp(this.steering, -400, 400);
    }

    private void updateSteering(   Event events) {
        if (Event.isKeyLatched(11)) {
            this.steering -= 80;
        } else if (Event.isKeyLatched(12)) {
            this.steering += 80;
        } else {
            if (steering > 0) {
                if ((this.steering -= 200) < 0) {
                    this.steering = 0;
                }
            } else if (steering < 0) {
                if ((this.steering += 200) > 0) {
                    this.steering = 0;
                }
            }
        }
    }

    private void coast() {
        this.braking = true;
        if ((super.speed -= 36) < 0) {
            super.speed = 0;
        }
        if (steering > 0) {
            if ((this.steering -= 200) < 0) {
                this.steering = 0;
            }
        } else {
            if (steering < 0) {
                if ((this.steering += 200) > 0) {
                    this.steering = 0;
                }
            }
        }
    }

    public final int getSpeed() {
        if (Game2.getOption(4) == 1) {
            if (super.speed > 492) {
                // Steering 0 gives a factor of 4096 and leaves speed unchanged. Steering 400 gives
                // a factor of 2867, turning 1000 into 699. The result never drops below 492.
                int turnUsage = ((400 - Math.abs(this.steering)) << 12) / 400;
                int scaleTemp = (turnUsage * 1229) >> 12;
                int scaleFactor = scaleTemp + 2867;
                int result = (super.speed * scaleFactor) >> 12;
                result = Math.max(result, 492);
                return result;
            }
        }
        return super.speed;
    }
}

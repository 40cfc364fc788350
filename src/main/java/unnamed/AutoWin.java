package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race mode registered for every scene id. A race is a countdown, then the player and the
 * level's AI opponents drive the track's checkpoints lap after lap; the player's finish decides
 * the medal (by place in scenes 0 and 6, by time against the level's thresholds in 1, 2, 5, 7
 * (best lap) and 9, by hits on the opponents in 8, none in 3 and 4, which are a timed free ride
 * without a track), applies the level's unlocks, saves and shows the results.
 */
public final class AutoWin extends Config {

    /** Cheat: the player finishes first whatever happens. */
    public static boolean enabled;

    public final Settings settings = new Settings();

    public static final class Settings {
        /** Camera mode read by ChaseCamera.followTarget: 1 chase, 2 launch, 5 rising. */
        public int mode = 1;
    }

    /**
     * The phases run in this order through update; restart returns to COUNTDOWN, and OVER holds
     * until then.
     */
    private static final int COUNTDOWN = 0, RACING = 1, FINISHING = 2, OVER = 3;
    /**
     * Times are in milliseconds, the unit of update's step. The countdown gives drawHud three
     * seconds of frames 2, 1 and 0.
     */
    private static final int COUNTDOWN_MS = 3000;
    /**
     * After the player's finish the opponents drive on for this long, and their finish times keep
     * counting on from raceTime.
     */
    private static final int FINISH_MS = 2000;
    /**
     * Without a track the run ends when raceTime reaches 90 s; the HUD counts this down.
     */
    private static final int FREE_RIDE_MS = 90000;
    /** Ground clearance of a car put on the grid or respawned. */
    private static final int CLEARANCE = 400;
    /**
     * Counted in update calls with a nonzero step, not in milliseconds.
     */
    private static final int HIT_PAUSE = 10;

    private final RaceHud hud;
    private final GameMenu menu;
    private final ParticleConfig terrain;
    private final ChaseCamera camera;
    private final Turret turret;
    private final SplinePath path = new SplinePath();
    private boolean hasPath;

    private Game level;
    private int laps;
    private int phase;
    private int clock;
    private int raceTime;

    /**
     * Slot 0 is always the player. There are four slots, so level.car_types must not exceed 4.
     */
    private final Car[] racers = new Car[4];
    private final int[] kinds = new int[4];
    private final RacerState[] states = new RacerState[4];
    /**
     * finishTime and bestLap hold -1 until set; lapStart is the raceTime at which the current lap
     * began.
     */
    private final int[] finishTime = new int[4];
    private final int[] lapStart = new int[4];
    private final int[] bestLap = new int[4];
    private int count;
    private int finishedCount;
    private int hits;
    private int hitPause;

    public AutoWin(RaceHud hud, GameMenu menu, ParticleConfig terrain, ChaseCamera camera) {
        this.hud = hud;
        this.menu = menu;
        this.terrain = terrain;
        this.camera = camera;
        this.turret = new Turret();
        for (int i = 0; i < 4; i++) {
            states[i] = new RacerState();
        }
    }

    public void load(String trackName, Game board) {
        level = board;
        hasPath = trackName != null;
        // A null track name means a free ride with no laps and no checkpoints.
        laps = hasPath ? board.extraValue : 0;
        if (hasPath) {
            path.load(trackName, terrain, true);
            path.setFocus(laps);
        }
    }

    public void release() {
        SplineNode.resetAll();
        path.clear();
        hasPath = false;
    }

    /** The yaw that turns a car's forward axis to (dx, dz). */
    private static int yaw(int dx, int dz) {
        Vector3 dir = Game2.obtainVector(dx, 0, dz);
        dir.normalize();
        // asin alone cannot tell a heading with negative x from its mirror, so 2048 - angle picks
        // the other one.
        int angle = Game2.asinFixed(-dir.z);
        if (dir.x < 0) {
            angle = 2048 - angle;
        }
        Game2.releaseVector(dir);
        return angle;
    }

    /**
     * The player drives car kind id; the opponents are the next kinds. With a track every car
     * stands on the grid behind node 0, else the player starts in the middle of the map.
     */
    public void setup(int id, Car[] empty, Car[] full, ParticleConfig config, ChaseCamera camera) {
        super.setup(id, empty, full, config, camera);
        // Opponents exist only on a track. A free ride always has the player alone, and a level
        // with car_types 0 still gets one car.
        count = hasPath ? Math.max(1, level.car_types) : 1;
        for (int i = 0; i < count; i++) {
            // Kinds wrap around: id 3 with four kinds and three racers gives kinds 3, 0 and 1.
            kinds[i] = (id + i) % full.length;
            Car car = full[kinds[i]];
            racers[i] = empty[i] = car;
            // Only the opponents get an AiDriver; slot 0 keeps the player's own driver.
            if (i > 0) {
                car.isPlayer = false;
                car.driver = new AiDriver(car, this, states[i], states[0], camera);
            }
        }
        if (hasPath) {
            Vector3 start = Game2.obtainBlankVector();
            Vector3 dir = Game2.obtainBlankVector();
            path.place(start, dir);
            for (int i = 0; i < count; i++) {
                // rotation holds each slot's side and forward offsets, moved 10000 units back. dir
                // has 4096 as one, so dir (0, 4096) with forward -10000 puts the car 10000 units
                // behind the start along z.
                int side = rotation[i][0];
                int forward = rotation[i][1] - 10000;
                int x = start.x + (dir.x * forward - dir.z * side >> 12);
                int z = start.z + (dir.z * forward + dir.x * side >> 12);
                racers[i].respawn(x, config.heightAt(x, z) + CLEARANCE, z, yaw(dir.x, dir.z));
            }
            Game2.releaseVector(dir);
            Game2.releaseVector(start);
        }
    }

    public void restart() {
        phase = COUNTDOWN;
        clock = COUNTDOWN_MS;
        raceTime = 0;
        finishedCount = 0;
        hits = 0;
        hitPause = 0;
        // The launch camera runs for the countdown; update switches to chase when racing starts.
        settings.mode = 2;
        hud.clearIcons();
        if (hasPath) {
            path.reset();
        }
        for (int i = 0; i < count; i++) {
            RacerState state = states[i];
            state.finished = false;
            state.lapsDone = 0;
            state.progress = 0;
            // Every racer targets node 0 first; without a track there is no target.
            state.nextNode = hasPath ? path.get(0) : null;
            finishTime[i] = -1;
            lapStart[i] = 0;
            bestLap[i] = -1;
        }
        SplinePath.setEnabled(true);
        path.setState(0);
        path.setState(1);
    }

    private int slotOf(Car car) {
        // An unknown car falls back to slot 0 and shares the player's progress.
        for (int i = 0; i < count; i++) {
            if (racers[i] == car) {
                return i;
            }
        }
        return 0;
    }

    public RacerState getProgress(Car car) {
        return states[slotOf(car)];
    }

    /** Racing: the player drives. */
    public boolean isFinished() {
        return phase == RACING;
    }

    /** The player's race is decided... */
    public boolean isPaused() {
        return phase == FINISHING;
    }

    /** ...and the opponents still drive to the line. */
    public boolean isActive() {
        return phase == FINISHING;
    }

    public SplineNode getNextCheckpoint(Car car) {
        RacerState state = getProgress(car);
        return state.finished ? null : state.nextNode;
    }

    /** The node the car passed last, or null before the first one. */
    public SplineNode getCheckpoint(Car car) {
        RacerState state = getProgress(car);
        // On the first lap node 0 is the first target, so nothing has been passed yet. After a
        // lap, index 0 - 1 asks for get(-1), the last node.
        if (state.nextNode == null || state.nextNode == path.get(0) && state.lapsDone == 0) {
            return null;
        }
        return path.get(path.indexOf(state.nextNode) - 1);
    }

    public Car findRival(Car car) {
        // Every opponent races against the player.
        return racers[0];
    }

    /** The node before the car's target (or the grid), on the ground, facing the target. */
    public int getRespawnAngle(Car car, Vector3 spot) {
        RacerState state = getProgress(car);
        int angle;
        // resolvePoint fills spot, and the car then faces its next target.
        if (hasPath) {
            path.resolvePoint(state, spot, false);
            Vector3 target = Game2.obtainBlankVector();
            state.nextNode.sampleInto(target);
            angle = yaw(target.x - spot.x, target.z - spot.z);
            Game2.releaseVector(target);
        } else {
            // Without a track the car respawns where it is and keeps its heading.
            spot.copyFrom(car.body.position);
            angle = yaw(car.body.axisX.x, car.body.axisX.z);
        }
        spot.y = terrain.heightAt(spot.x, spot.z) + CLEARANCE;
        return angle;
    }

    public void shift(int dx, int dz) {
        if (hasPath) {
            path.setAllValues(dx, dz);
        }
    }

    /** Counts the player's hits on the opponents, one a pair of cars each HIT_PAUSE steps. */
    public void onCollision(Car car, Car target) {
        // Any contact involving the player counts, whichever car hit. Outside RACING nothing
        // counts and no pause starts.
        if (phase == RACING && hitPause == 0 && (car == racers[0] || target == racers[0])) {
            hits++;
            hitPause = HIT_PAUSE;
        }
    }

    /** Moves a racer on when it reaches its target checkpoint; true when it crosses the line. */
    private boolean checkpoint(int i) {
        RacerState state = states[i];
        SplineNode node = state.nextNode;
        Vector3 at = racers[i].body.position;
        Vector3 target = Game2.obtainBlankVector();
        node.sampleInto(target);
        // The target takes the car's height, so only the horizontal distance is measured.
        target.y = at.y;
        int distance = target.distanceTo(at);
        Game2.releaseVector(target);
        int index = path.indexOf(node);
        // To pass a node, the distance must be under Game.getBonus() and isNear must also hold.
        if (distance < Game.getBonus() && node.isNear(at.x, at.z)) {
            if (path.isFinishing(node, state.lapsDone)) {
                state.finished = true;
                state.progress = 4096;
                return true;
            }
            SplineNode next = path.getNext(node, state.lapsDone);
            // Wrapping back to node 0 from another node completes a lap and records its time.
            if (next == path.get(0) && index != 0) {
                state.lapsDone++;
                int lap = raceTime - lapStart[i];
                if (bestLap[i] < 0 || lap < bestLap[i]) {
                    bestLap[i] = lap;
                }
                lapStart[i] = raceTime;
                if (i == 0) {
                    Game2.playMusic(5, false);
                }
            }
            state.nextNode = next;
        }
        // Progress counts nodes across laps: with 8 nodes, 2 laps done and target index 3, the
        // absolute index is 19.
        int nodes = path.indexOf(path.get(-1)) + 1;
        int absolute = state.lapsDone * nodes + path.indexOf(state.nextNode);
        state.progress = path.positionOf(absolute, distance, laps);
        return false;
    }

    /** The player's place: 1 plus the racers finished before him or ahead of him on the track. */
    private int place() {
        if (states[0].finished) {
            // A finished player ranks by finish time. Otherwise every finished racer and every
            // racer further along puts him one place back.
            return finishTime[0] < 0 ? finishedCount + 1 : placeOf(0);
        }
        int place = 1 + finishedCount;
        for (int i = 1; i < count; i++) {
            if (!states[i].finished && states[i].progress > states[0].progress) {
                place++;
            }
        }
        return place;
    }

    /**
     * Racers with equal times share a place. For a slot without a finish time this returns 1, and
     * finish replaces that value.
     */
    private int placeOf(int slot) {
        int place = 1;
        for (int i = 0; i < count; i++) {
            if (i != slot && finishTime[i] >= 0 && finishTime[i] < finishTime[slot]) {
                place++;
            }
        }
        return place;
    }

    public int update(int step, Event keys) {
        if (hitPause > 0) {
            // Zero steps, such as while paused, do not shorten the hit pause.
            hitPause -= step > 0 ? 1 : 0;
        }
        // "Win race" waits for the racing to start, then is used up
        boolean winNow = phase == RACING && Event.isCheatEntered(1);
        if (winNow) {
            Event.clearCheat(1);
        }
        switch (phase) {
            case COUNTDOWN:
                clock -= step;
                if (clock <= 0) {
                    phase = RACING;
                    settings.mode = 1;
                }
                break;
            case RACING:
                raceTime += step;
                // Without a track nobody has checkpoints, so only the free-ride clock can end the
                // run.
                for (int i = 0; hasPath && i < count; i++) {
                    if (!states[i].finished && checkpoint(i)) {
                        finishTime[i] = raceTime;
                        finishedCount++;
                    }
                }
                if (winNow || (hasPath ? states[0].finished : raceTime >= FREE_RIDE_MS)) {
                    // A cheat rewrites the player's result before the finish phase begins.
                    if (winNow || enabled) {
                        win();
                    }
                    phase = FINISHING;
                    clock = FINISH_MS;
                    settings.mode = 5;
                }
                break;
            case FINISHING:
                clock -= step;
                for (int i = 1; i < count; i++) {
                    if (!states[i].finished && checkpoint(i)) {
                        // raceTime no longer advances here, so the elapsed part of FINISH_MS is
                        // added: clock 1500 gives raceTime + 500.
                        finishTime[i] = raceTime + FINISH_MS - clock;
                        finishedCount++;
                    }
                }
                if (clock <= 0) {
                    phase = OVER;
                    finish();
                    // 4 is returned once, on the step the race ends; after that OVER returns 0.
                    return 4;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /** The cheats' win: the player first, with the best result the level asks for. */
    private void win() {
        states[0].finished = true;
        states[0].progress = 4096;
        // waypoints[0] is the gold limit in medal. A time already under it is kept, and a limit of
        // 0 or less leaves the time as it is.
        finishTime[0] = level.waypoints[0] > 0 ? Math.min(raceTime, level.waypoints[0]) : raceTime;
        bestLap[0] = level.waypoints[0];
        hits = Math.max(hits, level.waypoints[0]);
        for (int i = 1; i < count; i++) {
            if (finishTime[i] >= 0) {
                // Opponents who finished are pushed at least 1 ms behind the player, so the player
                // is placed first.
                finishTime[i] = Math.max(finishTime[i], finishTime[0] + 1);
            }
        }
    }

    /** 0 gold, 1 silver, 2 bronze or -1 none, from the player's place or result. */
    int medal(int place, int result) {
        // waypoints[0..2] are the gold, silver and bronze limits. Times must be at most the limit
        // and hits at least the limit. With limits 60000, 75000 and 90000, a time of 70000 is
        // silver.
        switch (sceneId) {
            case 0:
            case 6:
                return place <= 3 ? place - 1 : -1;
            case 8:
                for (int m = 0; m < 3; m++) {
                    if (result >= level.waypoints[m]) {
                        return m;
                    }
                }
                return -1;
            case 3:
            case 4:
                return -1;
            default:
                for (int m = 0; m < 3; m++) {
                    // A negative result, meaning no finish or no lap, never earns a medal.
                    if (result >= 0 && result <= level.waypoints[m]) {
                        return m;
                    }
                }
                return -1;
        }
    }

    /** The number the level's result is: hits in scene 8, the best lap in 7, else the time. */
    private int result() {
        // bestLap is -1 if no lap was completed.
        return sceneId == 8 ? hits : sceneId == 7 ? bestLap[0] : finishTime[0];
    }

    /** Medal, unlocks, best score, saving and the results screen. */
    private void finish() {
        int place = hasPath ? placeOf(0) : 1;
        if (finishTime[0] < 0) {
            // A player who never finished is placed last.
            place = count;
        }
        int result = result();
        int medal = medal(place, result);
        // Scenes 3 and 4 count as completed without a medal.
        boolean completed = medal >= 0 || sceneId == 3 || sceneId == 4;
        // A negative score means there is none yet. Scene 8 keeps the most hits, the other scenes
        // the lowest result.
        if (completed && (level.score < 0 || (sceneId == 8 ? result > level.score : result < level.score))) {
            level.score = result;
        }
        level.pull(!completed, false);
        level.setStars(medal);
        // describe fills unlocked only on completion; otherwise unlocked[0] stays -1.
        int[] unlocked = {-1, -1, -1, -1};
        String header = completed ? level.describe(unlocked) : null;
        // The state is saved after the score and stars change and before the results show.
        Game.saveState();
        showResults(place, medal, header, unlocked[0]);
        Game2.playMusic(completed ? 2 : 0, true);
        settings.mode = 1;
    }

    /** The rows: every racer by finishing order then progress, or the player's result alone. */
    private void showResults(int place, int medal, String header, int preview) {
        boolean timed = sceneId != 8;
        int rows = sceneId == 0 || sceneId == 6 ? count : 1;
        int[] names = new int[rows];
        long[] values = new long[rows];
        boolean[] listed = new boolean[count];
        for (int r = 0; r < rows; r++) {
            int best = -1;
            for (int i = 0; i < count; i++) {
                // This is a selection by ahead: the best racer not yet listed goes next.
                if (!listed[i] && (best < 0 || ahead(i, best))) {
                    best = i;
                }
            }
            if (rows == 1) {
                best = 0;
            }
            listed[best] = true;
            names[r] = Car.getNameId(kinds[best]);
            // Unfinished racers show -1 as their time.
            values[r] = rows == 1 ? result() : finishTime[best];
        }
        menu.showChoices(names, values, medal, place, timed, header, preview);
        menu.onHide();
    }

    /**
     * A finished racer beats an unfinished one. Two finished racers compare times, and two
     * unfinished racers compare progress.
     */
    private boolean ahead(int a, int b) {
        if (finishTime[a] >= 0 || finishTime[b] >= 0) {
            return finishTime[b] < 0 || finishTime[a] >= 0 && finishTime[a] < finishTime[b];
        }
        return states[a].progress > states[b].progress;
    }

    /** Draws the gates near the view; the nearest wait for drawOverlay. */
    public void draw(ChaseCamera camera, Car focus, int viewX, int viewZ, long distanceSq) {
        if (hasPath) {
            path.updateRange(getProgress(focus).nextNode, camera, viewX, viewZ, distanceSq, false, true);
        }
    }

    public void drawOverlay(ChaseCamera camera, Car focus) {
        if (hasPath) {
            path.update(getProgress(focus).nextNode, camera, false, true);
        }
    }

    /** The arrow over the car turns to the player's next checkpoint. */
    public void updateGuide(int yaw, ChaseCamera camera, boolean far, boolean changed) {
        SplineNode next = getNextCheckpoint(racers[0]);
        // The arrow turns only while racing and stays still after the finish.
        if (next != null && phase == RACING) {
            Vector3 target = Game2.obtainBlankVector();
            next.sampleInto(target);
            // The height is dropped, so the arrow turns only about the vertical.
            target.subtract(racers[0].body.position);
            turret.setPosition(target.x, 0, target.z);
            Game2.releaseVector(target);
            turret.aim(yaw, camera, far, changed);
        }
    }

    public void drawHud(Graphics g) {
        Car player = racers[0];
        // After the last crossing lapsDone equals laps, so the shown lap is capped; a free ride
        // shows lap 0 of 0.
        int lap = Math.min(states[0].lapsDone + 1, laps);
        hud.render(player.body.getSmoothedSpeed(), player.driver.getSpeed(), player.getMaxSpeed(),
                hasPath ? raceTime : FREE_RIDE_MS - raceTime, lap, laps, place(), count, !hasPath,
                player.hasContact(), Event.isKeyLatched(10));
        if (hasPath) {
            hud.minimap.beginFrame(g, player);
            hud.minimap.drawTrack(path, states[0].nextNode == null ? path.get(-1) : states[0].nextNode, false);
            for (int i = 1; i < count; i++) {
                hud.minimap.drawMarker(racers[i].body.position);
            }
            hud.minimap.restoreClip();
        }
        if (phase == COUNTDOWN || phase == RACING && raceTime < 1000) {
            // Clock 3000 down to 2001 shows frame 2, then frames 1 and 0 each last a second; frame
            // 3 shows for the first second of racing.
            int frame = phase == RACING ? 3 : 2 - (COUNTDOWN_MS - clock) / 1000;
            Game2.drawImageFrame(AssetCache.getImage(25), Game2.getWidth() >> 1, Game2.getHeight() >> 1, 3,
                    Math.max(0, frame), 4);
        }
    }
}

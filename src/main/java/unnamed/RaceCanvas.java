/*
 * Runs the game on a full-screen MIDP canvas and a thread of its own. The first pass of run does
 * startup: the intro and language choice, asset loading with a progress step between stages,
 * splash screens, then the menu. After that, each frame updates input and the simulation under the
 * canvas lock and then repaints. The integer state decides both what paint draws and where keys
 * go: menu in states 0 and 4, loading in 1, splash in 3, and the race in 2 and 5. A race frame
 * drives the cars, then simulates and collides them, reads race events, and draws sky, world and
 * HUD with state shared through Game.race and Game2.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends Canvas implements Runnable {
    /**
     * Menu object; it stays null until initEngine runs on the game thread, which is why drawFrame
     * checks it before drawing anything.
     */
    private GameMenu gameState;
    // Sky and ground fill colours for each sky set.
    public static final int[][] skyColors = new int[][]{{-10845259, -15320832}, {-16250880, -16777216}, {-13018492, -4340002}};
    private Thread loopThread;
    private LightSource light;
    /**
     * initLight negates this offset into lightDirection, so light travels from the offset toward
     * the origin.
     */
    private static final Vector3 sunOffset = new Vector3(-2096, 2048, 0);
    public static final Vector3 lightDirection = new Vector3();
    private ChaseCamera camera;
    private ScreenBuffer screenBuffer;
    private RaceHud hud;
    /**
     * One row per splash screen: column 0 is the image drawn normally, column 2 the one used when
     * Game2.isOffscreen is true, and column 1 is how long showSplash waits, counted down by 75 on
     * each unpaused frame. Row 0 is only shown during loading and is never timed.
     */
    private int[][] levelTable;
    /**
     * A value of -1 means no row of levelTable is drawn; pendingIcon at -1 means no banner is
     * drawn.
     */
    private int pendingLevel;
    private int pendingIcon;
    private Game track;
    /**
     * Slot 0 holds the near horizon strip and slot 1 the far one, both for the sky set recorded in
     * loadedIcons.
     */
    private static Image[] hudImages;
    private final Terrain2 terrainBuilder;
    private final ParticleConfig spriteRenderer;
    private final CollisionTest collisionSolver;
    private Event keys;
    private Car focusCar;
    private int rivalCount;
    /**
     * Filled by loadLevel with the cars in activeCars slots 1 to 3.
     */
    private Car[] trailingCars;
    private Car[] allCars;
    /**
     * Only the first activeCount entries are updated and drawn; after each loadLevel, slot 0 is
     * the car that focusCar points at.
     */
    private Car[] activeCars;
    /**
     * Index into activeCars of the car the camera follows; race event bit 2 moves it on and wraps
     * it to 0.
     */
    private int focusIndex;
    private int activeCount;
    /**
     * 0 startup menu, 1 loading, 3 splash, 4 menu, 2 race, 5 race with a driving step of 0;
     * drawFrame, pollInput and updateFrame all branch on it.
     */
    private int state;
    private boolean paused;
    /**
     * loadLevel sets this and the next rendered frame passes it to the camera's followTarget and
     * then clears it, so the camera reset applies to one frame only.
     */
    private boolean resetPending;
    /**
     * When cleared, the main loop in run ends; menu flag 4 clears it.
     */
    private boolean running;
    private boolean showPos;
    /**
     * Running total of the focus car's movement in x and z, measured before scrollCamera shifts
     * the world, so it keeps counting across shifts; shown as Pos when showPos is on.
     */
    private int scrollX;
    private int scrollY;
    public static boolean needsRewind;
    /**
     * Sky set whose strips are currently in hudImages; the static block sets -1 so the first call
     * loads.
     */
    private static int loadedIcons;
    private static final Stage stage;
    /**
     * Checkpoint of activeCars[0] from the previous updateCheckpoint call, used to detect that it
     * changed.
     */
    public SplineNode lastCheckpoint;

    /**
     * Only shared tables and the three world helpers are made here; the menu, input and cars are
     * built later on the game thread by startGame, which state 0 allows to run once.
     */
    public RaceCanvas() {
        this.levelTable = new int[][]{{11, -1, 11}, {12, 2000, 12}, {13, 10000, 14}};
        this.lastCheckpoint = null;
        this.showPos = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.setFullScreenMode(true);
        AssetCache.load();
        Effects.init();
        ParticleConfig.init();
        Transform2.initOffsets();
        this.state = 0;
        this.resetPending = false;
        this.terrainBuilder = new Terrain2();
        this.spriteRenderer = new ParticleConfig();
        this.collisionSolver = new CollisionTest();
        this.paused = false;
        this.running = true;
        this.pendingLevel = -1;
        this.pendingIcon = -1;
    }

    /**
     * Loads assets in a fixed order with a progress step between stages. The cars must exist
     * before bindCars hands them to the menu. The hud and camera must exist before registerScenes
     * gives them to the AutoWin trigger. Game.attach must come before Game.loadLevels.
     */
    private void initGame() {
        AssetCache.loadAllModels();
        this.flushFrame();
        AssetCache.loadAllTextures();
        this.flushFrame();
        AssetCache.loadAllImages();
        this.flushFrame();
        SceneRenderer.initScene();
        this.screenBuffer = new ScreenBuffer(Game2.getWidth(), Game2.getHeight());
        this.hud = new RaceHud();
        this.camera = new ChaseCamera(Game2.getWidth(), Game2.getHeight());
        this.camera.setTarget(4096, 2048, 4096);
        this.camera.setLookOffset(0, 0, 0);
        this.initLight();
        this.flushFrame();
        loadIcons(0);
        resetResources();
        Effects.load(0);
        this.initCars();
        this.bindCars();
        this.flushFrame();
        this.registerScenes();
        Game.attach(this.terrainBuilder, this.spriteRenderer, this.collisionSolver);
        Game.loadLevels();
        this.flushFrame();
        this.initSubsystems();
        this.loadProgress();
        this.flushFrame();
    }

    /**
     * serviceRepaints in requestRepaint waits for paint to finish, so each call shows the next
     * progress step even though loading runs on the game thread before its loop starts.
     */
    private void flushFrame() {
        Game2.nextProgressStep();
        this.requestRepaint();
    }

    /**
     * With the offset (-2096, 2048, 0), the direction before normalising is (2096, -2048, 0),
     * pointing down and toward +x.
     */
    private void initLight() {
        new SceneTransform();
        lightDirection.set(-sunOffset.x, -sunOffset.y, -sunOffset.z);
        lightDirection.normalize();
        this.light = new LightSource(lightDirection, 4096);
    }

    /**
     * Copies the two strips of a sky set into the fixed cache slots 15 and 16: set k reads images
     * 15+2k and 16+2k, so set 2 uses 19 and 20. Nothing is done when the set is already loaded.
     * loadedIcons is updated even after an exception, so a failed set is not loaded again on the
     * next call.
     */
    private static void loadIcons(int skyIndex) {
        if (loadedIcons != skyIndex || hudImages == null) {
            if (hudImages == null) {
                hudImages = new Image[2];
            }

            try {
                AssetCache.reloadImage(15 + skyIndex * 2, 15);
                AssetCache.reloadImage(15 + skyIndex * 2 + 1, 16);
                hudImages[0] = AssetCache.getImage(15);
                hudImages[1] = AssetCache.getImage(16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            loadedIcons = skyIndex;
        }
    }

    private static void resetResources() {
        try {
            AssetCache.getTexture(0);
            AssetCache.getTexture(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Five cars are made, but until loadLevel fills activeCars only car 0 is active, so updates
     * and drawing touch a single car.
     */
    private void initCars() {
        this.allCars = new Car[5];

        for (int i = 0; i < 5; ++i) {
            this.allCars[i] = new Car(i);
        }

        this.trailingCars = new Car[3];
        this.activeCars = new Car[4];
        this.focusCar = this.allCars[0];
        this.activeCars[0] = this.focusCar;
        this.activeCount = 1;
    }

    private void bindCars() {
        this.gameState.setItemTable(this.allCars);
    }

    private void initSubsystems() {
        VehicleBody.registerAll();
        Billboard.reloadTables();
        Fence.loadTexture();
        SplineNode.terrain = this.spriteRenderer;
        SplineNode.initModel();
    }

    /**
     * One AutoWin instance is shared by scene ids 0 through 9, so any state it keeps is common to
     * all of them.
     */
    private void registerScenes() {
        AutoWin trigger = new AutoWin(this.hud, this.gameState, this.spriteRenderer, this.camera);
        Config.registerScene(0, trigger);
        Config.registerScene(1, trigger);
        Config.registerScene(2, trigger);
        Config.registerScene(3, trigger);
        Config.registerScene(4, trigger);
        Config.registerScene(5, trigger);
        Config.registerScene(6, trigger);
        Config.registerScene(7, trigger);
        Config.registerScene(8, trigger);
        Config.registerScene(9, trigger);
    }

    /**
     * Returns whether saved options were loaded; runIntro asks for a language only when this is
     * false. When nothing is loaded, option 2 is set to 0.
     */
    private boolean prepareEngine() {
        Game2.setData(5, Defaults.values);
        boolean loaded;
        if (!(loaded = Game2.loadOptions())) {
            Game2.setOption(2, 0);
        }

        return loaded;
    }

    /**
     * The menu's onActivate runs only when stored state loaded but saving it back failed.
     */
    private void loadProgress() {
        if (Game.loadState() && !Game.saveState()) {
            this.gameState.onActivate();
        }

    }

    /**
     * Only state 4 uses the menu: entering it calls enter(true) once, and every other change calls
     * GameMenu.leave.
     */
    private void setState(int newState) {
        // A call with the current state does nothing, so the menu is neither refreshed nor left
        // twice.
        if (newState != this.state) {
            if (newState != 4) {
                GameMenu.leave();
            } else if (this.state != 4) {
                this.gameState.refreshState(true);
            }

            this.state = newState;
        }
    }

    // Repeats the image across the screen, scrolled by the heading angle.
    private static void drawTiled(Graphics graphics, Image image, int angle, int top, int speed) {
        if (image != null) {
            int screenWidth = Game2.getWidth();
            int width = image.getWidth();
            // The angle is taken as 4096 units per turn and multiplied by speed, so speed 6
            // scrolls a strip six widths per turn. For example, width 64, angle 1024 and speed 6
            // give 1024*64*6>>12 = 96 before wrapping into -64..0. An offset of -width is the same
            // phase as 0.
            int x = Game2.wrapRange(angle * width * speed >> 12, -width, 0);
            if (x == -width) {
                x = 0;
            }

            // The do-while draws at least once, starting at or left of 0 and stepping by the image
            // width until past the right edge; anchor 20 is top-left.
            do {
                graphics.drawImage(image, x, top, 20);
                x += width;
            } while (x < screenWidth);

        }
    }

    public static void drawSky(Graphics graphics, Vector3 direction, int skyIndex) {
        loadIcons(skyIndex);
        int[] colors = skyColors[skyIndex];
        int width = Game2.getWidth();
        int height = Game2.getHeight();
        int pitch = direction.y + 800;
        // The far line moves about 0.6 as far as the near one (2457/4096), which gives the
        // parallax between the strips.
        int farPitch = pitch * 2457 >> 12;
        int half = height >> 1;
        int nearTop = (pitch * half >> 12) + half;
        int farTop = (farPitch * half >> 12) + half;
        Image near = hudImages[0];
        Image far = hudImages[1];
        int nearHeight = near.getHeight();
        int farHeight = far.getHeight();
        // The near strip is raised by about 85% of its height (3500/4096), so its lower part hangs
        // below its line; the far strip sits wholly above its line.
        nearTop -= nearHeight * 3500 >> 12;
        farTop -= farHeight * 4096 >> 12;
        // Strips are drawn only when the near strip is not wholly above the screen and the far
        // strip does not start below it.
        if (nearTop > -nearHeight && farTop < height) {
            // The heading comes from a pooled copy with y set to zero, so pitch does not change
            // it; the copy is returned to the pool right away.
            Vector3 flat = Game2.copyOfVector(direction);
            flat.y = 0;
            flat.normalize();
            int heading = Game2.angleOf(flat.x, flat.z);
            Game2.releaseVector(flat);
            heading = Game2.wrap(heading, 0, 4096);
            // Far is drawn first so the near strip covers it, and at speed 10 against 6 the near
            // strip scrolls faster.
            drawTiled(graphics, far, heading, farTop, 6);
            drawTiled(graphics, near, heading, nearTop, 10);
        }

        // The sky fill ends at the far strip's top, clamped to the screen height when that top
        // lies below the screen.
        if (farTop > 0) {
            int skyBottom = farTop > height ? height : farTop;
            graphics.setColor(colors[0]);
            graphics.fillRect(0, 0, width, skyBottom);
        }

        // Ground colour fills from under the near strip down to Game2.contentBottom, so it never
        // covers the area below the content.
        if (nearTop + nearHeight < height) {
            int groundTop = nearTop + nearHeight;
            int groundHeight = Game2.contentBottom - groundTop - 1;
            graphics.setColor(colors[1]);
            graphics.fillRect(0, groundTop, width, groundHeight);
        }

    }

    // Shifts the whole world back when the camera wanders off the centre of the map.
    private void scrollCamera() {
        // half is half the world size. wrapDelta gives an x and z offset for the target checked
        // against -half..half-1, and any nonzero pair is applied to every holder of world
        // positions below, so their positions relative to each other are kept.
        Vector3 position = this.camera.target;
        int half = this.spriteRenderer.size >> 1;
        int dx = Game2.wrapDelta(position.x, -half, half - 1);
        int dz = Game2.wrapDelta(position.z, -half, half - 1);
        if (dx != 0 || dz != 0) {
            for (int i = 0; i < this.activeCount; ++i) {
                this.activeCars[i].shift(dx, dz);
            }

            Effects.shiftTrails(dx, dz);
            Game.race.shift(dx, dz);
            this.collisionSolver.moveAll(dx, dz);
            this.camera.shiftTrail(dx, dz);
            Effects.shiftParticles(dx, dz);
        }
    }

    /**
     * Runs in phases, each over all active cars before the next starts: wheel contact reset,
     * terrain and barrier checks, car-against-car pairs, then damage for cars left in contact.
     */
    private void updateCars() {
        int i;
        for (i = 0; i < this.activeCount; ++i) {
            if (this.activeCars[i].active) {
                this.activeCars[i].resetWheels();
            }
        }

        for (i = 0; i < this.activeCount; ++i) {
            if (this.activeCars[i].active) {
                this.activeCars[i].checkCollisions(this.collisionSolver);
                this.activeCars[i].checkBarriers(SplineNode.getRegistry());
            }
        }

        int other;
        // Each pair is tested once because other starts after i. A car that is cooling down skips
        // its own row of pairs but can still be hit as the later car of another pair.
        for (i = 0; i < this.activeCount; ++i) {
            if (!this.activeCars[i].isCoolingDown()) {
                for (other = i + 1; other < this.activeCount; ++other) {
                    if (this.activeCars[i].active && this.activeCars[other].active && this.activeCars[i].collideWithCar(this.activeCars[other])) {
                        Game.race.onCollision(this.activeCars[i], this.activeCars[other]);
                    }
                }
            }
        }

        for (i = 0; i < this.activeCount; ++i) {
            if (this.activeCars[i].contact) {
                this.activeCars[i].flushDamage();
            }
        }

    }

    /**
     * Synchronized with the update in run, so a frame never draws while cars move. viewX and viewZ
     * give a point at the camera target minus twice the camera vector, and distanceSq is the
     * followed car's squared distance from it, passed to every draw pass.
     */
    private synchronized void renderFrame(Graphics graphics) {
        int followState = this.camera.followTarget(this.activeCars[this.focusIndex], this.spriteRenderer, this.resetPending);
        int viewX = this.camera.target.x - (this.camera.getCameraPosition().x << 1);
        int viewZ = this.camera.target.z - (this.camera.getCameraPosition().z << 1);
        int dx = this.activeCars[this.focusIndex].body.position.x - viewX;
        int dz = this.activeCars[this.focusIndex].body.position.z - viewZ;
        // Computed in long because an offset of 50000 alone squares to 2.5e9, which is above the
        // int range.
        long distanceSq = (long) dx * (long) dx + (long) dz * (long) dz;
        // In race states, the bands above the scrolled content and under the soft keys are
        // blanked, and both the clip and the camera viewport are limited to the content area.
        if (this.state == 2 || this.state == 5) {
            graphics.setColor(0);
            if (Game2.canScrollUp) {
                graphics.fillRect(0, 0, Game2.getWidth(), Game2.scrollOffset);
            }

            if (Game2.hasSoftkeys) {
                graphics.fillRect(0, Game2.getHeight() - Game2.softkeyHeight, Game2.getWidth(), Game2.softkeyHeight);
            }

            graphics.setClip(0, Game2.scrollStart, Game2.getWidth(), Game2.contentBottom + 1);
            this.camera.resize(0, Game2.scrollStart, Game2.getWidth(), Game2.contentBottom + 1);
        }

        drawSky(graphics, this.camera.getCameraPosition(), this.spriteRenderer.skyIndex);
        SceneRenderer.beginRender(graphics);

        // SceneRenderer.endRender runs in finally so the renderer is always closed even when world drawing
        // throws; the exception itself is dropped and the HUD still draws.
        try {
            this.renderWorld(followState, viewX, viewZ, distanceSq);
        } catch (Exception e) {
        } finally {
            SceneRenderer.endRender();
        }

        // The boost count comes from focusCar, which is activeCars[0], not from the car the camera
        // follows.
        this.hud.boost = this.focusCar.driver.nitro.charges;
        Game.race.drawHud(Game2.getGraphics());
        // Cleared after the frame so the camera reset requested by loadLevel applies once.
        this.resetPending = false;
    }

    /**
     * Moves the shared stage to the track's start point and hides it before applying.
     */
    private void applyStartPose() {
        int startX = this.track.startX;
        int startY = this.track.startY;
        int startZ = this.track.startZ;
        stage.setPosition(startX, startY, startZ);
        stage.visible = false;
        stage.apply();
    }

    /**
     * Draw order is world, first car pass, race objects, nearby collision objects, second car
     * pass, then effects, so each later pass paints over the earlier ones. Dust is spawned when
     * the followed car's smoothed speed is over 30.
     */
    private void renderWorld(int followState, int viewX, int viewZ, long distanceSq) {
        SceneRenderer.setActiveCamera(this.camera);
        this.spriteRenderer.draw(this.camera, 0, 0, viewX, viewZ, followState, true, this.collisionSolver);
        this.drawCars(true, viewX, viewZ, distanceSq);
        Game.race.draw(this.camera, this.activeCars[this.focusIndex], viewX, viewZ, distanceSq);
        this.collisionSolver.collectNearby(this.camera, viewX, viewZ, distanceSq);
        this.drawCars(false, viewX, viewZ, distanceSq);
        Effects.draw();
        if (this.activeCars[this.focusIndex].body.getSmoothedSpeed() > 30) {
            Effects.spawnDust();
        }

        Game.race.drawOverlay(this.camera, this.activeCars[this.focusIndex]);
        this.collisionSolver.refreshUnits();
        needsRewind = false;
        if (isTimerActive()) {
            this.screenBuffer.capture();
        }

        if (needsRewind) {
            this.applyStartPose();
        }

        this.updateCheckpoint(followState);
    }

    private static boolean isTimerActive() {
        return false;
    }

    /**
     * Tracks activeCars[0] whatever focusIndex is. The guide is told the car is far when its
     * distance to the next checkpoint is more than 1.5 times the gap between the two checkpoints
     * (6144/4096). With a gap of 1000, a distance of 1600 counts as far and 1400 does not.
     */
    private void updateCheckpoint(int followState) {
        Car leader = this.activeCars[0];
        Vector3 position = leader.body.position;
        SplineNode current;
        SplineNode next;
        if ((current = Game.race.getCheckpoint(leader)) != null && (next = Game.race.getNextCheckpoint(leader)) != null) {
            Vector3 currentPos = Game2.obtainBlankVector();
            current.sampleInto(currentPos);
            Vector3 nextPos = Game2.obtainBlankVector();
            next.sampleInto(nextPos);
            // The last argument is true when the checkpoint differs from the one seen on the
            // previous call, including the first call after it was null.
            Game.race.updateGuide(followState, this.camera, Game2.distance(position, nextPos) > Game2.distance(nextPos, currentPos) * 6144 >> 12, this.lastCheckpoint != current);
            Game2.releaseVector(nextPos);
            Game2.releaseVector(currentPos);
        }

        // Stored even when null, so losing the checkpoint also counts as a change on the next
        // call.
        this.lastCheckpoint = current;
    }

    /**
     * Returns the simulation step: 75 in the race and 0 in state 5, where no car is driven. A car
     * that is cooling down skips driver input but still gets its stall check.
     */
    private int stepCars() {
        int step = 75;
        if (this.state == 5) {
            step = 0;
        }

        if (step != 0) {
            for (int i = 0; i < this.activeCount; ++i) {
                Car car;
                if ((car = this.activeCars[i]).active) {
                    car.updateCooldown();
                    if (!car.isCoolingDown()) {
                        car.driver.update(75, this.keys);
                    }

                    car.checkStall();
                    // A flipped car that has not finished is respawned at a point and angle taken
                    // from the race, loses its nitro charges, and locks the camera view. A later
                    // car found upright while the view is locked unlocks it.
                    if (car.isFlipped(this.keys) && !Game.race.getProgress(car).finished) {
                        Vector3 spot = Game2.obtainBlankVector();
                        car.reset(spot, Game.race.getRespawnAngle(car, spot));
                        car.driver.nitro.flushCharges();
                        this.camera.lockedView = true;
                        Game2.releaseVector(spot);
                    } else if (this.camera.lockedView) {
                        this.camera.lockedView = false;
                    }
                }
            }
        }

        return step;
    }

    /**
     * Bits are applied in the order 4, 8, 16, so when several are set the last one wins: 8 and 16
     * together leave state 2. Bit 2 moves the focus on; with three active cars, index 2 wraps to
     * 0.
     */
    private boolean handleCarEvents(int step) {
        int events;
        if (((events = Game.race.update(step, this.keys)) & 4) != 0) {
            this.setState(4);
        }

        if ((events & 8) != 0) {
            this.setState(5);
        }

        if ((events & 16) != 0) {
            this.setState(2);
        }

        if ((events & 2) != 0) {
            ++this.focusIndex;
            if (this.focusIndex == this.activeCount) {
                this.focusIndex = 0;
            }
        }

        return true;
    }

    /**
     * The order matters: car physics, then collisions, then the tower refresh, then matrices and
     * balance flags built from the corrected positions. The focus car's movement is added to
     * scrollX and scrollY before scrollCamera, so a world shift is not counted as travel.
     */
    private void simulateStep(int step) {
        this.camera.zoom(this.activeCars[this.focusIndex].hasContact());
        Effects.update(step);
        int startX = this.focusCar.body.position.x;
        int startZ = this.focusCar.body.position.z;

        int i;
        for (i = 0; i < this.activeCount; ++i) {
            this.activeCars[i].update(step, this.spriteRenderer, this.camera);
        }

        this.updateCars();
        this.collisionSolver.refreshTowers(step);

        for (i = 0; i < this.activeCount; ++i) {
            this.activeCars[i].body.updateMatrices();
            this.activeCars[i].body.updateBalanceFlags();
        }

        this.scrollX += this.focusCar.body.position.x - startX;
        this.scrollY += this.focusCar.body.position.z - startZ;
        this.scrollCamera();
    }

    /**
     * Race events are read after the step, so a state change they cause takes effect from the next
     * frame.
     */
    private void tick() {
        int step = this.stepCars();
        this.simulateStep(step);
        this.handleCarEvents(step);
    }

    private void renderMenu() {
        this.gameState.paintScreen(Game2.getGraphics());
    }

    /**
     * Drops images 11 to 13, the column 0 splash images of levelTable, once the splash has been
     * shown.
     */
    private static void releaseIcons() {
        ResourcePaths.imagePaths[11] = null;
        AssetCache.releaseImage(11);
        ResourcePaths.imagePaths[12] = null;
        AssetCache.releaseImage(12);
        ResourcePaths.imagePaths[13] = null;
        AssetCache.releaseImage(13);
    }

    /**
     * The first pass draws the other cars that drawIfNear accepts. The second pass draws the
     * followed car first, then the cars still pending. Every active car's steering is updated in
     * both passes. Visibility is tested on a pooled copy of the position, which is returned at
     * once.
     */
    private void drawCars(boolean firstPass, int viewX, int viewZ, long distanceSq) {
        int i;
        if (!firstPass) {
            this.activeCars[this.focusIndex].drawIfVisible(false, false, false);
        }

        for (i = 0; i < this.activeCount; ++i) {
            this.activeCars[i].updateSteering();
            if (i != this.focusIndex) {
                Vector3 position = Game2.copyOfVector(this.activeCars[i].body.position);
                boolean visible = CollisionTest.isWithinRange(this.camera, viewX, viewZ, position, false);
                Game2.releaseVector(position);
                if (visible) {
                    if (firstPass) {
                        this.activeCars[i].drawIfNear(false, false, false, viewX, viewZ, distanceSq);
                    } else {
                        this.activeCars[i].drawIfPending(false, false, false);
                    }
                }
            }
        }

    }

    /**
     * Creates the input and the menu; from here on drawFrame has a menu to draw and keyPressed has
     * keys to feed.
     */
    private void initEngine() {
        Game2.initTextFields();
        this.keys = new Event();
        this.gameState = new GameMenu();
        this.gameState.loadMenuData();
        BitmapFont.initFont();
        this.gameState.layoutMenu();
        Game2.reloadLanguage();
    }

    /**
     * Runs while state is still 0, so paint shows the menu and pollInput sends keys to it. Without
     * saved options a language is chosen: through the menu until input flag 256 when several
     * exist, the first available of ids 0 to 4 when one exists, otherwise id 0. It then waits for
     * flag 512 and moves to the loading state.
     */
    private void runIntro() {
        this.initEngine();
        if (!this.prepareEngine()) {
            int languages;
            if ((languages = Game2.countLanguages()) > 1) {
                this.gameState.resetSelection();
                int chosen = 0;

                while (chosen == 0) {
                    if (!this.paused) {
                        this.keys.update();
                        boolean done = (this.pollInput() & 256) != 0;
                        this.requestRepaint();
                        chosen = done ? 1 : 0;
                    }

                    Game2.flush();
                    Game2.frameDelay();
                }

                this.gameState.onShow();
            } else if (languages == 1) {
                for (int language = 0; language < 5; ++language) {
                    if (Game2.isLanguageAvailable(language)) {
                        Game2.setLanguage(language);
                        break;
                    }
                }
            } else {
                Game2.setLanguage(0);
            }
        }

        this.gameState.onConfirm();

        // timeLeft drops by 75 only on unpaused frames and may go negative; the loop ends only on
        // flag 512.
        int timeLeft = 10000;
        boolean finished = false;
        while (!finished) {
            if (!this.paused) {
                this.keys.update();
                int flags = this.pollInput();
                this.gameState.onTimeout(timeLeft);
                this.requestRepaint();
                finished = (flags & 512) != 0;
                timeLeft -= 75;
            }

            Game2.flush();
            Game2.frameDelay();
        }

        Game2.saveOptions();
        this.setState(1);
    }

    /**
     * Shows rows 1 and up of levelTable with banner string 149, each for its column 1 time or
     * until a key is pressed. Row 1's 2000 lasts 27 unpaused frames, because 2000-75*26 = 50 is
     * still not negative.
     */
    private void showSplash() {
        int count = this.levelTable.length;

        for (int index = 1; index < count; ++index) {
            this.setSelection(index, 149);

            int timeLeft = this.levelTable[index][1];
            while (timeLeft >= 0) {
                if (!this.paused) {
                    this.keys.update();
                    // A key press only ends the current row; the outer loop still shows the next
                    // one.
                    if (this.keys.hasPressedKeys()) {
                        StringBuffer message;
                        (message = new StringBuffer()).append("drawn splash ");
                        message.append(index);
                        message.toString();
                        break;
                    }

                    timeLeft -= 75;
                }

                // frameDelay also runs on paused frames, so a paused splash waits without counting
                // down.
                Game2.frameDelay();
            }
        }

        releaseIcons();
    }

    public final void sizeChanged(int width, int height) {
    }

    /**
     * Repaints only when the row or the banner changes, so repeated calls with the same values
     * cost nothing.
     */
    private void setSelection(int level, int icon) {
        if (level != this.pendingLevel || icon != this.pendingIcon) {
            this.pendingLevel = level;
            this.pendingIcon = icon;
            this.requestRepaint();
        }

    }

    /**
     * Column 2 is chosen when Game2.isOffscreen is true; only row 2 has different images in
     * columns 0 and 2. The banner sits two text lines above the bottom of the screen.
     */
    private void drawSelection() {
        int column;
        if (this.pendingLevel != -1) {
            int[] entry;
            if (Game2.isOffscreen()) {
                entry = this.levelTable[this.pendingLevel];
                column = 2;
            } else {
                entry = this.levelTable[this.pendingLevel];
                column = 0;
            }

            Game2.showImageResource(entry[column]);
        }

        if (this.pendingIcon != -1) {
            Game2.drawBanner(Game2.strings[this.pendingIcon], -16776961, Game2.getHeight() - (BitmapFont.getLineHeight() << 1));
        }

    }

    /**
     * Does nothing unless state is 0, so it runs once. Exceptions during loading are swallowed,
     * and the splash and menu still follow. setSelection(0, -1) shows row 0 of levelTable behind
     * the progress bar with no banner.
     */
    private void startGame() {
        if (this.state == 0) {
            Game2.setSize(this.getWidth(), this.getHeight(), this);
            Game2.loadMathTables();
            this.runIntro();
            this.setSelection(0, -1);

            try {
                Game2.initPools();
                this.flushFrame();
                this.initGame();
                System.gc();
                this.flushFrame();
                this.flushFrame();
            } catch (Exception e) {
            }

            this.setState(3);
            this.showSplash();
            this.setState(4);
            this.gameState.checkSaveData();
            this.gameState.setActive(true);
        }
    }

    /**
     * States 0 and 4 draw the menu, 1 the selection image and progress bar, 3 the selection image
     * only, and 2 and 5 the race. The debug position is scrollX and scrollY shifted right by 11,
     * so 10240 shows as 5.
     */
    private void drawFrame(Graphics graphics) {
        if (this.gameState != null) {
            Game2.setGraphics(graphics);
            switch (this.state) {
                case 0:
                case 4:
                    this.renderMenu();
                    break;
                case 1:
                    this.drawSelection();
                    Game2.drawProgressBar();
                    break;
                case 2:
                case 5:
                    this.renderFrame(Game2.getGraphics());
                    break;
                case 3:
                    this.drawSelection();
                    break;
                default:
                    break;
            }

            Game2.updateFps();
            if (this.showPos) {
                Game2.setTextColor(-20705);
                StringBuffer text;
                (text = new StringBuffer()).append("Pos ");
                text.append(this.scrollX >> 11);
                text.append(",");
                text.append(this.scrollY >> 11);
                Game2.drawText(0, 0, text.toString());
            }

            Game2.drawToast();
            Game2.flush();
        }
    }

    public final void paint(Graphics graphics) {
        this.drawFrame(graphics);
    }

    /**
     * pollInput runs before tick and may change state first, so key 9 in state 5 returns to state
     * 2 and that frame already uses the full step of 75.
     */
    private void updateFrame() {
        this.keys.update();
        this.keys.updateRepeat();
        this.handleDebugKeys();
        this.pollInput();
        switch (this.state) {
            case 2:
            case 5:
                this.tick();
                break;
            default:
                break;
        }
    }

    /**
     * running starts true from the constructor, so the first run does startup. Each frame updates
     * under the canvas lock and drops any exception, so one bad frame does not end the loop. The
     * repaint happens outside the lock, where paint can take it. After the loop ends the MIDlet
     * exits.
     */
    public final void run() {
        if (this.running) {
            this.startGame();
        }

        for (this.running = true; this.running; Game2.frameDelay()) {
            synchronized (this) {
                try {
                    this.updateFrame();
                } catch (Exception e) {
                }
            }

            this.requestRepaint();
        }

        Flatout3D.instance.exit();
        this.loopThread = null;
    }

    /**
     * serviceRepaints makes each call wait for paint, so frames are drawn in order, one per call.
     */
    private void requestRepaint() {
        this.repaint();
        this.serviceRepaints();
        ++Game2.repaintCount;
    }

    /**
     * Cheats 0 and 2 to 9 are cleared once handled, so each toggles once per entry. Ids 3, 2 and 4
     * call Game methods that change progress and unlocks.
     */
    private void handleDebugKeys() {
        if (Event.isCheatEntered(0)) {
            Event.clearCheat(0);
            Game2.showToast("FPS Counter");
            Game2.showFps = !Game2.showFps;
        }

        if (Event.isCheatEntered(9)) {
            Event.clearCheat(9);
            Game2.showToast("Dbg Checkpoints");
            SplineNode.toggleRings();
        }

        if (Event.isCheatEntered(3)) {
            Event.clearCheat(3);
            Game2.showToast("All levels");
            Game.completeAll();
        }

        if (Event.isCheatEntered(2)) {
            Event.clearCheat(2);
            Game2.showToast("All vehicles");
            Game.unlockAll();
        }

        if (Event.isCheatEntered(4)) {
            Event.clearCheat(4);
            Game2.showToast("All gold");
            Game.resetStars();
        }

        StringBuffer message;
        if (Event.isCheatEntered(6)) {
            Event.clearCheat(6);
            Trail.unlimited = !Trail.unlimited;
            Game2.showToast((message = new StringBuffer()).append("Unlimited nitro ").append(Trail.unlimited ? "on" : "off").toString());
        }

        if (Event.isCheatEntered(7)) {
            Event.clearCheat(7);
            AutoWin.enabled = !AutoWin.enabled;
            Game2.showToast((message = new StringBuffer()).append("Auto Win ").append(AutoWin.enabled ? "on" : "off").toString());
        }

        if (Event.isCheatEntered(5)) {
            Event.clearCheat(5);
            this.showPos = !this.showPos;
            Game2.showToast((message = new StringBuffer()).append("Show pos ").append(this.showPos ? "on" : "off").toString());
        }

        if (Event.isCheatEntered(1)) {
            Game2.showToast("Win race");
        }

        if (Event.isCheatEntered(8)) {
            Event.clearCheat(8);
            Game2.showToast("1PL4Y          ");
        }

    }

    /**
     * race.setup fills activeCars. Each non-null slot from 1 to 3 counts as a rival and is copied
     * to trailingCars, and activeCount becomes rivals+1, so three rivals give four. The scroll
     * counters restart at the focus car's position, and resetPending makes the next frame reset
     * the camera.
     */
    private void loadLevel(int levelId, boolean keepProgress) {
        this.camera.resetLaunch();
        StringBuffer message;
        (message = new StringBuffer()).append("restartFromLevelID ");
        message.append(levelId);
        message.toString();
        Game previous = this.track;
        this.track = Game.lookup(levelId);
        this.track.apply(previous, keepProgress);
        Game.race.setup(this.gameState.cursorIndex, this.activeCars, this.allCars, this.spriteRenderer, this.camera);
        this.focusCar = this.activeCars[0];
        this.focusIndex = 0;
        this.rivalCount = 0;

        for (int i = 0; i < this.activeCars.length; ++i) {
            if (i > 0 && this.activeCars[i] != null) {
                ++this.rivalCount;
                this.trailingCars[i - 1] = this.activeCars[i];
            }
        }

        this.activeCount = this.rivalCount + 1;
        this.resetPending = true;
        this.collisionSolver.updateAll();
        Game.race.restart();
        this.keys.reset();
        this.scrollX = this.focusCar.body.position.x;
        this.scrollY = this.focusCar.body.position.z;
    }

    /**
     * Acts only in state 2; state 5 is not switched to the menu.
     */
    private void pauseForMenu() {
        if (this.state == 2) {
            this.gameState.openMenu();
            this.setState(4);
        }

    }

    /**
     * Releasing keys stops buttons held in the menu from acting in the race.
     */
    private void resumeRace() {
        this.setState(2);
        this.keys.releaseAll();
    }

    /**
     * Reads the menu's dirtyFlags after it handles input. Flag 2 loads the selected level with
     * progress kept and starts the race, 32 resumes, 4 ends the loop, and 16 and 128 deactivate
     * and activate the menu. Pending flags are cleared after reading, and the flags are returned
     * so runIntro can test 256 and 512.
     */
    private int pollGameFlags() {
        this.gameState.handleInput(this.keys);
        int flags;
        if (((flags = this.gameState.dirtyFlags) & 2) != 0) {
            this.loadLevel(this.gameState.selectedItem, true);
            this.setState(2);
        }

        if ((flags & 32) != 0) {
            this.resumeRace();
        }

        if ((flags & 4) != 0) {
            this.running = false;
        }

        if ((flags & 16) != 0) {
            this.gameState.setActive(false);
        }

        if ((flags & 128) != 0) {
            this.gameState.setActive(true);
        }

        this.gameState.clearPending();
        return flags;
    }

    /**
     * Returns 0 outside the menu states. Key 9 opens the menu from the race, and in state 5 it
     * returns to the race and clears the HUD icons.
     */
    private int pollInput() {
        int flags = 0;
        switch (this.state) {
            case 0:
            case 4:
                flags = this.pollGameFlags();
                break;
            case 2:
                if (this.keys.isKeyPressed(9)) {
                    this.pauseForMenu();
                }
                break;
            case 5:
                if (this.keys.isKeyPressed(9)) {
                    this.setState(2);
                    this.hud.clearIcons();
                }
                break;
            default:
                break;
        }

        return flags;
    }

    /**
     * Synchronized with the loop, so key state only changes between frames. Keys are ignored while
     * loading and before initEngine creates the input.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (this.state != 1 && this.keys != null) {
            this.keys.keyPressed(keyCode);
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        if (this.state != 1 && this.keys != null) {
            this.keys.keyReleased(keyCode);
        }
    }

    /**
     * Starts the game thread only when none exists, at lowest priority; run clears the reference
     * when it ends. The canvas is made current only when nothing is shown.
     */
    public final void resume() {
        if (this.loopThread == null) {
            this.loopThread = new Thread(this);
            this.loopThread.setPriority(Thread.MIN_PRIORITY);
            this.loopThread.start();
        }

        if (Display.getDisplay(Game2.midlet).getCurrent() == null) {
            Display.getDisplay(Game2.midlet).setCurrent(this);
        }

        this.paused = false;
    }

    /**
     * paused makes the intro and splash loops skip input and countdown.
     */
    private void suspendGame() {
        this.paused = true;
        // Before the game thread has made the input there are no keys to release.
        if (this.keys != null) {
            this.keys.releaseAll();
        }
        Game2.stopAllPlayers();
    }

    /**
     * The race is switched to the menu before suspending, so returning shows the menu.
     */
    public final void hideNotify() {
        this.pauseForMenu();
        this.suspendGame();
    }

    public final void showNotify() {
        // Shown by the display already, so only the pause is lifted; asking the display for the
        // canvas again from here makes MicroEmulator hide it afterwards.
        this.paused = false;
    }

    static {
        // With loadedIcons at -1, the first loadIcons call always loads.
        needsRewind = false;
        loadedIcons = -1;
        stage = new Stage();
    }
}

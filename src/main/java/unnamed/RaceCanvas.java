package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends Canvas implements Runnable {
    private GameMode gameState;
    // Sky and ground fill colours for each sky set.
    public static final int[][] skyColors = new int[][]{{-10845259, -15320832}, {-16250880, -16777216}, {-13018492, -4340002}};
    private Thread loopThread;
    private SceneRenderer renderer;
    private static final Vec3 spawnOffset = new Vec3(-2096, 2048, 0);
    public static final Vec3 cameraOffset = new Vec3();
    private Camera2 camera;
    private ScreenBuffer screenBuffer;
    private HudController hud;
    private int[][] levelTable;
    private int pendingLevel;
    private int pendingIcon;
    private Game track;
    private static Image[] hudImages;
    private final Scheduler scheduler;
    private final HeightMap spriteRenderer;
    private final CollisionSolver collisionSolver;
    private KeyInput keys;
    private Car focusCar;
    private int splitCount;
    private Car[] trailingCars;
    private Car[] allCars;
    private Car[] activeCars;
    private int focusIndex;
    private int activeCount;
    private int state;
    private boolean paused;
    private boolean resetPending;
    private boolean running;
    private boolean showPos;
    private int scrollX;
    private int scrollY;
    public static boolean needsRewind;
    private static int loadedIcons;
    private static final Stage stage;
    public DebugOverlay lastCheckpoint;

    public RaceCanvas() {
        this.levelTable = new int[][]{{11, -1, 11}, {12, 2000, 12}, {13, 10000, 14}};
        this.lastCheckpoint = null;
        this.showPos = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.setFullScreenMode(true);
        Bits.init();
        Effects.init();
        HeightMap.init();
        Session.init();
        this.state = 0;
        this.resetPending = false;
        this.scheduler = new Scheduler();
        this.spriteRenderer = new HeightMap();
        this.collisionSolver = new CollisionSolver();
        this.paused = false;
        this.running = true;
        this.pendingLevel = -1;
        this.pendingIcon = -1;
    }

    private void initGame() {
        Bits.openArchive();
        this.flushFrame();
        Bits.readIndex();
        this.flushFrame();
        Bits.readTables();
        this.flushFrame();
        Renderer.init();
        this.screenBuffer = new ScreenBuffer(Engine.getWidth(), Engine.getHeight2());
        this.hud = new HudController();
        this.camera = new Camera2(Engine.getWidth(), Engine.getHeight2());
        this.camera.setPosition(4096, 2048, 4096);
        this.camera.setTarget(0, 0, 0);
        this.initRenderer();
        this.flushFrame();
        loadIcons(0);
        resetResources();
        Effects.load(0);
        this.initCars();
        this.bindCars();
        this.flushFrame();
        this.registerTriggers();
        Game.init(this.scheduler, this.spriteRenderer, this.collisionSolver);
        Game.prepare();
        this.flushFrame();
        this.initSubsystems();
        this.checkFinish();
        this.flushFrame();
    }

    private void flushFrame() {
        Engine.nextProgressStep();
        this.requestRepaint();
    }

    private void initRenderer() {
        new Matrix4();
        cameraOffset.set(-spawnOffset.x, -spawnOffset.y, -spawnOffset.z);
        cameraOffset.normalize();
        this.renderer = new SceneRenderer(cameraOffset, 4096);
    }

    private static void loadIcons(int skyIndex) {
        // Images are reloaded only when the sky set changes or nothing is loaded yet; after a
        // failed load loadedIcons is still updated, so the same set is not retried.
        if (loadedIcons != skyIndex || hudImages == null) {
            if (hudImages == null) {
                hudImages = new Image[2];
            }

            try {
                // Each sky set uses two consecutive resources starting at 15, always loaded into
                // slots 15 and 16; set 1 uses resources 17 and 18.
                Bits.loadImage(15 + skyIndex * 2, 15);
                Bits.loadImage(15 + skyIndex * 2 + 1, 16);
                hudImages[0] = Bits.getImage(15);
                hudImages[1] = Bits.getImage(16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            loadedIcons = skyIndex;
        }
    }

    private static void resetResources() {
        try {
            Bits.loadBank(0);
            Bits.loadBank(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
        this.gameState.setCars(this.allCars);
    }

    private void initSubsystems() {
        Loader2.init();
        Stats.init();
        Options.init();
        DebugOverlay.heightMap = this.spriteRenderer;
        DebugOverlay.init();
    }

    private void registerTriggers() {
        AutoWin trigger = new AutoWin(this.hud, this.gameState, this.spriteRenderer, this.camera);
        RaceState.register(0, trigger);
        RaceState.register(1, trigger);
        RaceState.register(2, trigger);
        RaceState.register(3, trigger);
        RaceState.register(1, trigger);
        RaceState.register(5, trigger);
        RaceState.register(6, trigger);
        RaceState.register(7, trigger);
        RaceState.register(8, trigger);
        RaceState.register(9, trigger);
    }

    private boolean prepareEngine() {
        Engine.initOptions(5, Defaults.values);
        boolean loaded;
        if (!(loaded = Engine.loadOptions())) {
            Engine.setOption(2, 0);
        }

        return loaded;
    }

    private void checkFinish() {
        if (Game.hasProgress() && !Game.isFinished()) {
            this.gameState.showFinish();
        }

    }

    /**
     * Only state 4 uses the menu: entering it calls enter(true) once, and every other change calls
     * GameMode.leave.
     */
    private void setState(int newState) {
        if (newState != this.state) {
            if (newState != 4) {
                GameMode.leave();
            } else if (this.state != 4) {
                this.gameState.enter(true);
            }

            this.state = newState;
        }
    }

    // Repeats the image across the screen, scrolled by the heading angle.
    private static void drawTiled(Graphics graphics, Image image, int angle, int top, int speed) {
        if (image != null) {
            int screenWidth = Engine.getWidth();
            int width = image.getWidth();
            // The offset is angle*width*speed in 1/4096 units, wrapped into [-width, 0]; e.g.
            // angle 1024, width 64, speed 6 gives 96, which wraps to -32, so tiling starts half an
            // image left of the screen edge.
            int x = Engine.wrapRange(angle * width * speed >> 12, -width, 0);
            // A wrap that lands exactly on -width leaves the first copy fully off screen; starting
            // at 0 draws the same pattern with one copy fewer.
            if (x == -width) {
                x = 0;
            }

            // Do-while draws at least one copy even on a zero-width screen, and keeps stepping
            // right until the screen width is covered.
            do {
                graphics.drawImage(image, x, top, 20);
                x += width;
            } while (x < screenWidth);

        }
    }

    public static void drawSky(Graphics graphics, Vec3 direction, int skyIndex) {
        loadIcons(skyIndex);
        int[] colors = skyColors[skyIndex];
        int width = Engine.getWidth();
        int height = Engine.getHeight2();
        // Pitch is the view direction's y plus a fixed 800 bias, so a level camera still places
        // the horizon below the centre line.
        int pitch = direction.y + 800;
        // The far layer moves at 2457/4096, about 0.6 of the near layer's pitch, which gives the
        // parallax; e.g. pitch 800 gives farPitch 479.
        int farPitch = pitch * 2457 >> 12;
        int half = height >> 1;
        // Tops are the screen half-height offset by pitch scaled as a fraction of 4096; e.g.
        // height 160 and pitch 800 give nearTop 80 + 15 = 95.
        int nearTop = (pitch * half >> 12) + half;
        int farTop = (farPitch * half >> 12) + half;
        Image near = hudImages[0];
        Image far = hudImages[1];
        int nearHeight = near.getHeight();
        int farHeight = far.getHeight();
        // The near strip is lifted by about 0.85 of its own height and the far strip by its full
        // height, so each image sits on its horizon line rather than below it.
        nearTop -= nearHeight * 3500 >> 12;
        farTop -= farHeight * 4096 >> 12;
        // Images are drawn only while some of the strip can be on screen, which also skips the
        // vector work for the heading.
        if (nearTop > -nearHeight && farTop < height) {
            // Heading comes from the horizontal part of the direction only, so looking up or down
            // does not shift the tiles sideways; the pooled copy is released right after.
            Vec3 flat = Engine.copyOfVector(direction);
            flat.y = 0;
            flat.normalize();
            int heading = Engine.angleOf(flat.x, flat.z);
            Engine.releaseVector(flat);
            heading = Engine.wrap(heading, 0, 4096);
            // The far layer scrolls at speed 6 and the near at speed 10 for the same heading; the
            // far one is painted first so the near one overlaps it.
            drawTiled(graphics, far, heading, farTop, 6);
            drawTiled(graphics, near, heading, nearTop, 10);
        }

        // Sky colour fills from the top down to the far strip, clipped to the screen height.
        if (farTop > 0) {
            int skyBottom = farTop > height ? height : farTop;
            graphics.setColor(colors[0]);
            graphics.fillRect(0, 0, width, skyBottom);
        }

        // Ground colour fills from under the near strip down to Engine.contentBottom, so it never
        // covers the area below the content.
        if (nearTop + nearHeight < height) {
            int groundTop = nearTop + nearHeight;
            int groundHeight = Engine.contentBottom - groundTop - 1;
            graphics.setColor(colors[1]);
            graphics.fillRect(0, groundTop, width, groundHeight);
        }

    }

    // Shifts the whole world back when the camera wanders off the centre of the map.
    private void scrollCamera() {
        Vec3 position = this.camera.position;
        // The map is centred on zero with side size; coordinates outside [-half, half-1] wrap, and
        // the wrap amount becomes the shift.
        int half = this.spriteRenderer.size >> 1;
        int dx = Engine.wrapDelta(position.x, -half, half - 1);
        int dz = Engine.wrapDelta(position.z, -half, half - 1);
        // Every object holding world coordinates must shift by the same dx, dz in one step, or
        // cars, trails, race data, collision data, camera and particles drift apart.
        if (dx != 0 || dz != 0) {
            for (int i = 0; i < this.activeCount; ++i) {
                this.activeCars[i].shift(dx, dz);
            }

            Effects.shiftTrails(dx, dz);
            Game.race.shift(dx, dz);
            this.collisionSolver.shift(dx, dz);
            this.camera.shift(dx, dz);
            Effects.shiftParticles(dx, dz);
        }
    }

    /**
     * Cars are moved in phases: all physics first, then world and checkpoint collision, then
     * car-to-car pairs, then resets, so each phase sees every car at the same stage.
     */
    private void updateCars() {
        int i;
        for (i = 0; i < this.activeCount; ++i) {
            if (this.activeCars[i].active) {
                this.activeCars[i].updatePhysics();
            }
        }

        for (i = 0; i < this.activeCount; ++i) {
            if (this.activeCars[i].active) {
                this.activeCars[i].collide(this.collisionSolver);
                this.activeCars[i].checkCheckpoints(DebugOverlay.getAll());
            }
        }

        int other;
        for (i = 0; i < this.activeCount; ++i) {
            if (!this.activeCars[i].isDisabled()) {
                // Each unordered pair is tested once because other starts at i + 1; a disabled car
                // i skips its pairs as first car but can still be hit as the second.
                for (other = i + 1; other < this.activeCount; ++other) {
                    if (this.activeCars[i].active && this.activeCars[other].active && this.activeCars[i].collidesWith(this.activeCars[other])) {
                        Game.race.onCollision(this.activeCars[i], this.activeCars[other]);
                    }
                }
            }
        }

        // Resets run last so a respawn does not take part in this step's collision tests.
        for (i = 0; i < this.activeCount; ++i) {
            if (this.activeCars[i].pendingReset) {
                this.activeCars[i].applyReset();
            }
        }

    }

    private synchronized void renderFrame(Graphics graphics) {
        int followState = this.camera.follow(this.activeCars[this.focusIndex], this.spriteRenderer, this.resetPending);
        // The view point is set two direction-lengths behind the camera position; culling and
        // distances use it instead of the raw camera.
        int viewX = this.camera.position.x - (this.camera.getDirection().x << 1);
        int viewZ = this.camera.position.z - (this.camera.getDirection().z << 1);
        int dx = this.activeCars[this.focusIndex].body.position.x - viewX;
        int dz = this.activeCars[this.focusIndex].body.position.z - viewZ;
        // Squared distance is computed in long so large deltas do not overflow int.
        long distanceSq = (long) dx * (long) dx + (long) dz * (long) dz;
        // In race states 2 and 5 the bars above and below the scroll area are cleared to black,
        // and both clip and viewport are held to the content rows.
        if (this.state == 2 || this.state == 5) {
            graphics.setColor(0);
            if (Engine.canScrollUp) {
                graphics.fillRect(0, 0, Engine.getWidth(), Engine.scrollOffset);
            }

            if (Engine.hasSoftkeys) {
                graphics.fillRect(0, Engine.getHeight2() - Engine.softkeyHeight, Engine.getWidth(), Engine.softkeyHeight);
            }

            graphics.setClip(0, Engine.scrollStart, Engine.getWidth(), Engine.contentBottom + 1);
            this.camera.setViewport(0, Engine.scrollStart, Engine.getWidth(), Engine.contentBottom + 1);
        }

        drawSky(graphics, this.camera.getDirection(), this.spriteRenderer.skyIndex);
        Renderer.begin(graphics);

        // Renderer.end runs in finally so the renderer is always closed even when world drawing
        // throws; the exception itself is dropped and the HUD still draws.
        try {
            this.renderWorld(followState, viewX, viewZ, distanceSq);
        } catch (Exception e) {
        } finally {
            Renderer.end();
        }

        this.hud.info = this.focusCar.driver.vehicle.info;
        Game.race.drawHud(Engine.getGraphics());
        // resetPending holds only for the first frame after a level load, so the camera follow can
        // jump instead of easing in.
        this.resetPending = false;
    }

    private void applyStartPose() {
        int startX = this.track.startX;
        int startY = this.track.startY;
        int startZ = this.track.startZ;
        stage.setPosition(startX, startY, startZ);
        stage.visible = false;
        stage.apply();
    }

    private void renderWorld(int followState, int viewX, int viewZ, long distanceSq) {
        Renderer.setCamera(this.camera);
        this.spriteRenderer.draw(this.camera, 0, 0, viewX, viewZ, followState, true, this.collisionSolver);
        this.drawCars(true, viewX, viewZ, distanceSq);
        Game.race.draw(this.camera, this.activeCars[this.focusIndex], viewX, viewZ, distanceSq);
        this.collisionSolver.draw(this.camera, viewX, viewZ, distanceSq);
        this.drawCars(false, viewX, viewZ, distanceSq);
        Effects.draw();
        if (this.activeCars[this.focusIndex].body.getSpeed() > 30) {
            Effects.spawnDust();
        }

        Game.race.drawOverlay(this.camera, this.activeCars[this.focusIndex]);
        this.collisionSolver.endFrame();
        // needsRewind is cleared before the capture step, so only something set during this frame
        // moves the stage to the track start.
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

    private void updateCheckpoint(int followState) {
        Car leader = this.activeCars[0];
        Vec3 position = leader.body.position;
        DebugOverlay current;
        DebugOverlay next;
        if ((current = Game.race.getCheckpoint(leader)) != null && (next = Game.race.getNextCheckpoint(leader)) != null) {
            Vec3 currentPos = Engine.obtainBlankVector();
            current.getPosition(currentPos);
            Vec3 nextPos = Engine.obtainBlankVector();
            next.getPosition(nextPos);
            // The guide is flagged when the leader is more than 1.5 times (6144/4096) the
            // checkpoint gap away from the next checkpoint; the last flag says the checkpoint
            // changed since the last frame.
            Game.race.updateGuide(followState, this.camera, Engine.distance(position, nextPos) > Engine.distance(nextPos, currentPos) * 6144 >> 12, this.lastCheckpoint != current);
            Engine.releaseVector(nextPos);
            Engine.releaseVector(currentPos);
        }

        // Stored even when null, so a missing checkpoint counts as a change on the next frame.
        this.lastCheckpoint = current;
    }

    private int stepCars() {
        // Each step uses a fixed 75 ms; in state 5 the step is 0 and no car takes input.
        int step = 75;
        if (this.state == 5) {
            step = 0;
        }

        if (step != 0) {
            for (int i = 0; i < this.activeCount; ++i) {
                Car car;
                if ((car = this.activeCars[i]).active) {
                    car.beginStep();
                    if (!car.isDisabled()) {
                        car.driver.update(75, this.keys);
                    }

                    car.applyControls();
                    // A car that has finished the race cannot respawn; a respawn snaps the camera
                    // for one step, and the next step without respawn turns snapping off.
                    if (car.wantsRespawn(this.keys) && !Game.race.getProgress(car).finished) {
                        Vec3 spot = Engine.obtainBlankVector();
                        car.respawn(spot, Game.race.getRespawnAngle(car, spot));
                        car.driver.vehicle.stop();
                        this.camera.snapping = true;
                        Engine.releaseVector(spot);
                    } else if (this.camera.snapping) {
                        this.camera.snapping = false;
                    }
                }
            }
        }

        return step;
    }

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

        // Flag 2 cycles the viewed car through the active cars, going back to 0 after the last.
        if ((events & 2) != 0) {
            ++this.focusIndex;
            if (this.focusIndex == this.activeCount) {
                this.focusIndex = 0;
            }
        }

        return true;
    }

    private void simulateStep(int step) {
        this.camera.setMode(this.activeCars[this.focusIndex].getCameraMode());
        Effects.update(step);
        // The focus car's start position is saved so its movement this step can be added to the
        // scroll counters before the world shift resets the coordinates.
        int startX = this.focusCar.body.position.x;
        int startZ = this.focusCar.body.position.z;

        int i;
        for (i = 0; i < this.activeCount; ++i) {
            this.activeCars[i].step(step, this.spriteRenderer, this.camera);
        }

        this.updateCars();
        this.collisionSolver.update(step);

        // Bodies are committed and bounds refreshed only after every car and the collision solver
        // have used this step's old state.
        for (i = 0; i < this.activeCount; ++i) {
            this.activeCars[i].body.commit();
            this.activeCars[i].body.updateBounds();
        }

        this.scrollX += this.focusCar.body.position.x - startX;
        this.scrollY += this.focusCar.body.position.z - startZ;
        this.scrollCamera();
    }

    private void tick() {
        int step = this.stepCars();
        this.simulateStep(step);
        this.handleCarEvents(step);
    }

    private void renderMenu() {
        this.gameState.paint(Engine.getGraphics());
    }

    private static void releaseIcons() {
        SoundTable.cache[11] = null;
        Bits.release(11);
        SoundTable.cache[12] = null;
        Bits.release(12);
        SoundTable.cache[13] = null;
        Bits.release(13);
    }

    private void drawCars(boolean firstPass, int viewX, int viewZ, long distanceSq) {
        int i;
        if (!firstPass) {
            this.activeCars[this.focusIndex].render(false, false, false);
        }

        for (i = 0; i < this.activeCount; ++i) {
            this.activeCars[i].prepareRender();
            if (i != this.focusIndex) {
                Vec3 position = Engine.copyOfVector(this.activeCars[i].body.position);
                boolean visible = CollisionSolver.isVisible(this.camera, viewX, viewZ, position, false);
                Engine.releaseVector(position);
                if (visible) {
                    if (firstPass) {
                        this.activeCars[i].renderShadow(false, false, false, viewX, viewZ, distanceSq);
                    } else {
                        this.activeCars[i].renderSimple(false, false, false);
                    }
                }
            }
        }

    }

    private void initEngine() {
        Engine.initTextFields();
        this.keys = new KeyInput();
        this.gameState = new GameMode();
        this.gameState.prepare();
        Layout.init();
        this.gameState.init();
        Engine.reloadLanguage();
    }

    private void runIntro() {
        this.initEngine();
        if (!this.prepareEngine()) {
            int languages;
            if ((languages = Engine.countLanguages()) > 1) {
                this.gameState.showLanguageMenu();
                int chosen = 0;

                // The language menu blocks this thread until input sets flag 256; a paused app
                // still waits a frame per loop but reads no keys.
                while (chosen == 0) {
                    if (!this.paused) {
                        this.keys.update();
                        boolean done = (this.pollInput() & 256) != 0;
                        this.requestRepaint();
                        chosen = done ? 1 : 0;
                    }

                    Engine.flush();
                    Engine.frameDelay();
                }

                this.gameState.closeLanguageMenu();
            } else if (languages == 1) {
                // With one language the first of the five slots that is available is picked.
                for (int language = 0; language < 5; ++language) {
                    if (Engine.isLanguageAvailable(language)) {
                        Engine.setLanguage(language);
                        break;
                    }
                }
            } else {
                Engine.setLanguage(0);
            }
        }

        this.gameState.startIntro();

        // The intro counter starts at 10000 ms and drops 75 per unpaused frame, but the loop ends
        // only when input sets flag 512.
        int timeLeft = 10000;
        boolean finished = false;
        while (!finished) {
            if (!this.paused) {
                this.keys.update();
                int flags = this.pollInput();
                this.gameState.updateIntro((long) timeLeft);
                this.requestRepaint();
                finished = (flags & 512) != 0;
                timeLeft -= 75;
            }

            Engine.flush();
            Engine.frameDelay();
        }

        Engine.saveOptions();
        this.setState(1);
    }

    private void showSplash() {
        int count = this.levelTable.length;

        // Entry 0 is the loading picture, so splashes start at 1; each shows for its table time or
        // until a key is pressed.
        for (int index = 1; index < count; ++index) {
            this.setSelection(index, 149);

            int timeLeft = this.levelTable[index][1];
            // An entry with a negative time is not shown at all, and 0 still shows for one frame.
            while (timeLeft >= 0) {
                if (!this.paused) {
                    this.keys.update();
                    if (this.keys.anyKeyPressed()) {
                        StringBuffer message;
                        (message = new StringBuffer()).append("drawn splash ");
                        message.append(index);
                        message.toString();
                        break;
                    }

                    timeLeft -= 75;
                }

                Engine.frameDelay();
            }
        }

        // The three splash images (11, 12, 13) are released once all splashes are over.
        releaseIcons();
    }

    public final void sizeChanged(int width, int height) {
    }

    private void setSelection(int level, int icon) {
        if (level != this.pendingLevel || icon != this.pendingIcon) {
            this.pendingLevel = level;
            this.pendingIcon = icon;
            this.requestRepaint();
        }

    }

    /**
     * Offscreen mode uses column 2 of the level entry and on-screen mode column 0, which differ
     * only for the last entry (13 against 14).
     */
    private void drawSelection() {
        int column;
        if (this.pendingLevel != -1) {
            int[] entry;
            if (Engine.isOffscreen()) {
                entry = this.levelTable[this.pendingLevel];
                column = 2;
            } else {
                entry = this.levelTable[this.pendingLevel];
                column = 0;
            }

            Engine.showImageResource(entry[column]);
        }

        if (this.pendingIcon != -1) {
            Engine.drawBanner(Engine.strings[this.pendingIcon], -16776961, Engine.getHeight2() - (Layout.getLineHeight() << 1));
        }

    }

    /**
     * Startup runs only once from state 0: intro, loading with progress frames, splashes, then the
     * main menu.
     */
    private void startGame() {
        if (this.state == 0) {
            Engine.setSize(this.getWidth(), this.getHeight(), this);
            Engine.loadMathTables();
            this.runIntro();
            this.setSelection(0, -1);

            // A failure while loading is dropped and the game still goes on to the splash and
            // menu.
            try {
                Engine.initPools();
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
            this.gameState.showMainMenu();
            this.gameState.setActive(true);
        }
    }

    private void drawFrame(Graphics graphics) {
        if (this.gameState != null) {
            Engine.setGraphics(graphics);
            switch (this.state) {
                case 0:
                case 4:
                    this.renderMenu();
                    break;
                case 1:
                    this.drawSelection();
                    Engine.drawProgressBar();
                    break;
                case 2:
                case 5:
                    this.renderFrame(Engine.getGraphics());
                    break;
                case 3:
                    this.drawSelection();
                    break;
                default:
                    break;
            }

            Engine.updateFps();
            if (this.showPos) {
                Engine.setTextColor(-20705);
                StringBuffer text;
                (text = new StringBuffer()).append("Pos ");
                text.append(this.scrollX >> 11);
                text.append(",");
                text.append(this.scrollY >> 11);
                Engine.drawText(0, 0, text.toString());
            }

            Engine.drawToast();
            Engine.flush();
        }
    }

    public final void paint(Graphics graphics) {
        this.drawFrame(graphics);
    }

    private void updateFrame() {
        this.keys.update();
        this.keys.latch();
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

    public final void run() {
        if (this.running) {
            this.startGame();
        }

        // The loop runs update under the canvas lock, the same lock key events and renderFrame
        // take, so input and the race state do not change during a tick; errors in a frame are
        // dropped.
        for (this.running = true; this.running; Engine.frameDelay()) {
            synchronized (this) {
                try {
                    this.updateFrame();
                } catch (Exception e) {
                }
            }

            this.requestRepaint();
        }

        // The loop ends only when the menu sets flag 4, after which the midlet is told to exit.
        Flatout3D.instance.exit();
        this.loopThread = null;
    }

    /**
     * serviceRepaints blocks until paint has run, so each call draws the frame at once.
     */
    private void requestRepaint() {
        this.repaint();
        this.serviceRepaints();
        ++Engine.pendingState;
    }

    private void handleDebugKeys() {
        if (KeyInput.isCheatEntered(0)) {
            KeyInput.clearCheat(0);
            Engine.showToast("FPS Counter");
            Engine.showFps = !Engine.showFps;
        }

        if (KeyInput.isCheatEntered(9)) {
            KeyInput.clearCheat(9);
            Engine.showToast("Dbg Checkpoints");
            DebugOverlay.toggle();
        }

        if (KeyInput.isCheatEntered(3)) {
            KeyInput.clearCheat(3);
            Engine.showToast("All levels");
            Game.unlockAllLevels();
        }

        if (KeyInput.isCheatEntered(2)) {
            KeyInput.clearCheat(2);
            Engine.showToast("All vehicles");
            Game.unlockAllVehicles();
        }

        if (KeyInput.isCheatEntered(4)) {
            KeyInput.clearCheat(4);
            Engine.showToast("All gold");
            Game.unlockAllGold();
        }

        StringBuffer message;
        if (KeyInput.isCheatEntered(6)) {
            KeyInput.clearCheat(6);
            NitroCheat.enabled = !NitroCheat.enabled;
            Engine.showToast((message = new StringBuffer()).append("Unlimited nitro ").append(NitroCheat.enabled ? "on" : "off").toString());
        }

        if (KeyInput.isCheatEntered(7)) {
            KeyInput.clearCheat(7);
            AutoWin.enabled = !AutoWin.enabled;
            Engine.showToast((message = new StringBuffer()).append("Auto Win ").append(AutoWin.enabled ? "on" : "off").toString());
        }

        if (KeyInput.isCheatEntered(5)) {
            KeyInput.clearCheat(5);
            this.showPos = !this.showPos;
            Engine.showToast((message = new StringBuffer()).append("Show pos ").append(this.showPos ? "on" : "off").toString());
        }

        if (KeyInput.isCheatEntered(1)) {
            Engine.showToast("Win race");
        }

        if (KeyInput.isCheatEntered(8)) {
            KeyInput.clearCheat(8);
            Engine.showToast("1PL4Y          ");
        }

    }

    /**
     * Later cars placed by race setup become the trailing cars and active count is one plus their
     * number; the scroll counters start at the focus car's position.
     */
    private void loadLevel(int levelId, boolean keepProgress) {
        this.camera.reset();
        StringBuffer message;
        (message = new StringBuffer()).append("restartFromLevelID ");
        message.append(levelId);
        message.toString();
        Game previous = this.track;
        this.track = Game.load(levelId);
        this.track.start(previous, keepProgress);
        Game.race.setup(this.gameState.raceConfig, this.activeCars, this.allCars, this.spriteRenderer, this.camera);
        this.focusCar = this.activeCars[0];
        this.focusIndex = 0;
        this.splitCount = 0;

        for (int i = 0; i < this.activeCars.length; ++i) {
            if (i > 0 && this.activeCars[i] != null) {
                ++this.splitCount;
                this.trailingCars[i - 1] = this.activeCars[i];
            }
        }

        this.activeCount = this.splitCount + 1;
        this.resetPending = true;
        this.collisionSolver.reset();
        Game.race.restart();
        this.keys.reset();
        this.scrollX = this.focusCar.body.position.x;
        this.scrollY = this.focusCar.body.position.z;
    }

    private void pauseForMenu() {
        if (this.state == 2) {
            this.gameState.openPauseMenu();
            this.setState(4);
        }

    }

    private void resumeRace() {
        this.setState(2);
        this.keys.releaseAll();
    }

    private int pollGameFlags() {
        this.gameState.handleInput(this.keys);
        int flags;
        // Flag 2 loads the chosen level keeping progress and starts the race; flag 32 resumes a
        // paused race.
        if (((flags = ((GameFlags) this.gameState).flags) & 2) != 0) {
            this.loadLevel(this.gameState.selectedLevel, true);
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

        this.gameState.clearFlags();
        return flags;
    }

    private int pollInput() {
        int flags = 0;
        switch (this.state) {
            case 0:
            case 4:
                flags = this.pollGameFlags();
                break;
            case 2:
                if (this.keys.wasPressed(9)) {
                    this.pauseForMenu();
                }
                break;
            case 5:
                if (this.keys.wasPressed(9)) {
                    this.setState(2);
                    this.hud.hide();
                }
                break;
            default:
                break;
        }

        return flags;
    }

    public final synchronized void keyPressed(int keyCode) {
        // Keys are ignored during loading (state 1) and before input is created.
        if (this.state != 1 && this.keys != null) {
            this.keys.press(keyCode);
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        if (this.state != 1 && this.keys != null) {
            this.keys.release(keyCode);
        }
    }

    /**
     * The game thread is made once with low priority; later calls only show the canvas again and
     * clear the pause.
     */
    public final void resume() {
        if (this.loopThread == null) {
            this.loopThread = new Thread(this);
            this.loopThread.setPriority(1);
            this.loopThread.start();
        }

        if (Display.getDisplay(Engine.midlet).getCurrent() == null) {
            Display.getDisplay(Engine.midlet).setCurrent(this);
        }

        this.paused = false;
    }

    private void suspendGame() {
        this.paused = true;
        this.keys.releaseAll();
        Engine.stopAllPlayers();
    }

    /**
     * Hiding the canvas opens the pause menu in a running race, then stops input and sound.
     */
    public final void hideNotify() {
        this.pauseForMenu();
        this.suspendGame();
    }

    public final void showNotify() {
        this.resume();
    }

    static {
        needsRewind = false;
        loadedIcons = -1;
        stage = new Stage();
    }
}

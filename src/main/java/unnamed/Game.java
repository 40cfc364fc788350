/*
 * Holds level definitions and player progress. loadLevels reads four string tables (used as
 * heightmap, texture, effect and sprite resource names), the level records and the two-byte action
 * table from one resource. apply switches the attached terrain, renderer, effect pool and scene
 * config to a level, and rebuilds only what differs from the previous level. pull runs a level's
 * up to four actions to unlock levels or bits of unlockMask. saveState and loadState store the
 * mask plus each level's lock, completion, stars, score and flags as one byte record. attach and
 * loadLevels must run before apply, pull or the save methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Game {

    private static String levelsResource = "/levels.desc";

    private static String[] levelNames;
    private static String[] soundNames;
    private static String[] effectNames;
    private static String[] spriteNames;

    public byte type;
    public byte subtype;
    public int value;
    /**
     * apply turns this into bonus as 10000 * distance >> 12, so 4096 gives 10000.
     */
    public int distance;
    /**
     * Copied into timeLeft on every apply call.
     */
    public int time;

    public int variant;
    public byte engine_mode;
    public byte sound;
    public byte effect;
    public int effectParam;

    public byte sprite;

    public byte scene;
    public byte car_types;
    public byte extraFlag;
    public byte extraValue;

    public short COG_Y;
    /**
     * Three ints from the record; computeScore compares score against waypoints[2].
     */
    public int[] waypoints;
    /**
     * Four indices into actions; -1 marks an empty slot.
     */
    public byte[] action;
    /**
     * Lock state as read from the level record; resetAll restores it.
     */
    private byte initialState;
    public byte gran_down;
    public byte gran_up;
    public byte gran_right;

    public byte[] gran_stictches;

    public int tintR;
    public int tintG;
    public int tintB;
    public boolean hasTint;

    /**
     * Each entry is a two-byte action, kind then argument.
     */
    private static byte[][] actions;

    /**
     * 1 means locked and 0 means unlocked.
     */
    private byte locked;
    /**
     * -1 means no stars recorded yet; setStars and computeScore treat it as unplayed.
     */
    public byte stars;
    public byte flags;
    private byte completed;
    public int score;
    public int startX, startY, startZ;

    /**
     * Bit i set means isUnlocked(i); the starting value 8 sets bit 3 only.
     */
    private static int unlockMask = 8;

    private static byte savedVersion;
    /**
     * Created on first save or load with levels.length * 8 + 5 bytes and reused after that.
     */
    private static byte[] saveBuffer;
	
    private static Terrain2 terrain;
    public static ParticleConfig renderer;
    public static CollisionTest effects;

    /**
     * Cleared by lookup, set at the end of apply; while it is true, apply only refreshes timeLeft
     * and bonus.
     */
    private boolean applied = false;

	/**
	 * Static copies from the most recent apply, read through getTimeLeft and getBonus.
	 */
	private static int  timeLeft;
    private static int  bonus;


    public final boolean isLocked() {
        return (locked == 1);
    }

    public final boolean isCompleted() {
        return (completed == 1);
    }

    private void markCompleted() {
        completed = 1;
    }

    /**
     * Must run before apply, which uses all three references.
     */
    public static void attach(Terrain2 newTerrain, ParticleConfig newRenderer, CollisionTest newEffects) {
        terrain = newTerrain;
        renderer = newRenderer;
        effects = newEffects;
    }

    /**
     * The count is an unsigned byte (0 to 255) followed by modified-UTF strings. Any failure
     * returns null, and later indexing into that table then throws.
     */
    private static String[] readStrings(DataInputStream input) {
        int nStrings = 0;
        try {
            nStrings = (int) (input.readByte() & 255);
            String[] strings = new String[nStrings];
            for (int i = 0; i < nStrings; i++) {
                strings[i] = input.readUTF();
            }
            return strings;
        } catch (Exception e) {
        }
        return null;
    }

	
	private static Game[] levels;
	
    /**
     * The read order is fixed: four string tables, an int level count and that many records, then
     * an int action count and that many pairs. Any exception stops reading and leaves the arrays
     * partly filled.
     */
    public static void loadLevels() {
        int nLevels;
        int nActions;

        InputStream stream=Game2.getResource(levelsResource);

        DataInputStream data = new DataInputStream(stream);

        levelNames = readStrings(data);
        soundNames = readStrings(data);
        effectNames = readStrings(data);
        spriteNames = readStrings(data);

        try {
            nLevels = data.readInt();
            levels = new Game[nLevels];
            for (int i = 0; i < nLevels; i++) {
                levels[i] = new Game();
                // Records are read back to back, so every field in initializeByData must match the
                // resource layout byte for byte.
                levels[i].initializeByData(data);
            }
            nActions = data.readInt();
            actions = new byte[nActions][];
            for (int iAction = 0; iAction < nActions; iAction++) {
                // Each action is a pair of kind and argument. pull and describe treat kind 0 as an
                // unlock bit and kinds 1 and 2 as level unlocks.
                actions[iAction] = new byte[2];
                for (int iField = 0; iField < 2; iField++) {
                    actions[iAction][iField] = data.readByte();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                data.close();
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A new level starts locked, with no stars, no score and no flags.
     */
    public Game() {
        waypoints = new int[3];
        action = new byte[4];
        locked = 1;
        stars = -1;
        completed = 0;
        score = -1;
        flags = 0;
    }


    private void initializeByData(DataInputStream input) {
        try {
            byte data1;
            byte data2;
            byte data3;

            type = input.readByte();
            subtype = input.readByte();
            value = input.readInt();
            variant = input.readInt();
            engine_mode = input.readByte();
            sound = input.readByte();
            // Unsigned shorts give 0 to 65535.
            distance = input.readUnsignedShort();
            time = input.readUnsignedShort();
            // This byte and the other discarded reads keep the stream aligned with the record
            // layout.
            input.readByte();
            data1 = input.readByte();
            data2 = input.readByte();
            data3 = input.readByte();
            // Three zero bytes mean no tint, and the tint fields are left at 0.
            hasTint = !(data1 == 0 && data2 == 0 && data3 == 0);
            if (hasTint) {
                // Each byte is a percentage of darkening: 50 gives 255 - 12750 / 100 = 128, and
                // 100 gives 0.
                tintR = 0xff - 0xff * data1 / 100;
                tintG = 0xff - 0xff * data2 / 100;
                tintB = 0xff - 0xff * data3 / 100;
            }
            effect = input.readByte();
            effectParam = input.readInt();
            sprite = input.readByte();
            scene = input.readByte();
            car_types = input.readByte();
            // Caps the value at 4.
            if (car_types > 4) {
                car_types = (byte) 4;
            }
            extraFlag = input.readByte();
            extraValue = input.readByte();
            COG_Y = input.readShort();
            for (int i2 = 0; i2 < 3; i2++) {
                waypoints[i2] = input.readInt();
            }
            for (int i2 = 0; i2 < 4; i2++) {
                action[i2] = input.readByte();
            }
            // A flag of 1 makes the level start unlocked. initialState keeps that, so resetAll
            // restores it instead of locking every level.
            if (input.readByte() == 1) {
                unlock();
            } else {
                locked = 1;
            }
            initialState = locked;
            gran_down = input.readByte();
            gran_up = input.readByte();
            input.readShort();
            gran_right = input.readByte();
            gran_stictches = new byte[4];
            for (int i2 = 0; i2 < 4; i2++) {
                gran_stictches[i2] = input.readByte();
            }
            input.readByte();
            System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    /**
     * The scene config loaded by the latest apply; the next apply releases it before loading
     * another.
     */
    public static Config race;

    public final void apply(Game prevGame, boolean isFinalFrame) {
        if (!applied) {
            // The terrain is rebuilt when there is no previous level or the type differs. For
            // generated terrain (type -1), it is also rebuilt when variant or value differs, so
            // two type -1 levels with equal variant and value reuse it.
            boolean bAudioChanged = (prevGame == null
                    || type != prevGame.type
                    || (type == -1 && (variant != prevGame.variant
                            || value != prevGame.value)));
            // Effects reload on the final frame, when there is no previous level, when the effect
            // or its generated parameter changes, and whenever the terrain changes, because effect
            // placement samples terrain height.
            boolean bEffectChanged = (isFinalFrame
                    || prevGame == null
                    || effect != prevGame.effect
                    || (effect == -1 && effectParam != prevGame.effectParam)
                    || bAudioChanged);

            // Units are released before any reload, so the pool is never rebuilt on top of the old
            // one.
            if (effects != null && bEffectChanged) {
                effects.releaseAll();
            }
            if (race != null) {
                race.release();
            }

            // Waits 100 ms after releasing resources and before loading new ones.
            Game2.sleep(100L);

            if (bAudioChanged) {
                if (type != -1) {
                    // The type byte is masked to 0 to 255 before it indexes the heightmap names.
                    terrain.loadHeightmap(levelNames[type & 0xff], value);
                } else {
                    // Generated terrain uses subtype as the size and variant as the seed, then
                    // adds faults of that size.
                    terrain.setSizeAndSeed(subtype & 0xff, variant);
                    terrain.addFaults(subtype & 0xff, 1.0F, 16.0F);
                }
            }

            // The texture is checked on its own, so it can change while the heightmap is kept.
            if (prevGame == null || sound != prevGame.sound) {
                if (sound != -1) {
                    terrain.loadTexture(soundNames[sound & 255]);
                } else {
                    terrain.generateTexture();
                }
            }

            // The renderer is rebound every time, because loadHeightmap or loadTexture may have
            // replaced the arrays.
            renderer.setTerrain(terrain.heightmap, terrain.texture, terrain.lightmap, terrain.size);
            renderer.setMode(engine_mode & 0xff);
            SceneRenderer.setBackgroundColor(RaceCanvas.skyColors[engine_mode & 0xff][1]);

            if (bEffectChanged) {
                if (effect != -1) {
                    // Resource-based effects replace the pool; otherwise init scatters sprites
                    // using effectParam as the seed.
                    effects.loadFromResource(effectNames[effect & 0xff], renderer);
                } else {
                    effects.init(renderer, effectParam);
                }
            }

            race = Config.getScene(scene & 0xff);
            race.load(sprite == -1 ? null :
                    spriteNames[sprite & 0xff], this);

            applied = true;
        }
        // Runs on every call, even when the level was already applied.
        timeLeft = time;
        bonus = 10000 * distance >> 12;
    }

    public final void pull(boolean finishStage, boolean flushAnyway) {
        // Nothing happens while the stage is still finishing.
        if (finishStage) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (action[i] != -1) {
                byte[] act = actions[action[i]];
                switch (act[0]) {
                    // Sets bit act[1] of unlockMask; argument 2 gives 1 << 2 = 4.
                    case 0: // unlock
                        int iGame = act[1];
                        unlockMask |= 1 << iGame;
                        break;
                    case 1: // unlock the given level
                        int iGame1 = act[1];
                        levels[iGame1].unlock();
                        break;
                    case 2: // unlock the first locked level
                        // Only the first completion counts: with stars still -1 and flushAnyway
                        // false, the first locked level among the first 24 is unlocked.
                        if (flushAnyway || stars != -1) {
                            continue;
                        }
                        for (int j = 0; j < 24; j++) {
                            if (levels[j].isLocked()) {
                                levels[j].unlock();
                                break;
                            }
                        }
                        break;

                    default:
                        // Unknown kinds skip markCompleted, and so does a kind 2 that was skipped
                        // above.
                        continue;
                }
                // Each handled action marks this level completed.
                markCompleted();
            }
        }
    }

    public static int indexOf(Game game) {
        // Matches by identity, not by equal fields.
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == game) {
                return i;
            }
        }
        return -1;
    }

    public static Game lookup(int index) {
        // Forces the next apply on this level to rebuild everything.
        levels[index].applied = false;
        return levels[index];
    }

    public final void setStars(int _stars) {
        // A lower count replaces the stored one: stored 2 with a new 1 gives 1, a new 3 is
        // ignored, and -1 never overwrites a recorded value.
        if (stars == -1 || (_stars != -1 && _stars < stars)) {
            stars = (byte) _stars;
        }
    }

    /**
     * Returns null when the first slot is empty or 31. indices gets one entry per unlock action,
     * so it needs room for 4. Level unlock actions are only counted.
     */
    public final String describe(int[] indices) {
        if (action[0] == 31 || action[0] == -1) {
            return null;
        }
        String text = "";
        int i = 0;
        int c = 0;
        for (int j = 0; j < 4; j++) {
            if (action[j] == -1) {
                continue;
            }
            byte[] act = actions[action[j]];
            switch (act[0]) {
                case 0:
                    int iGame = act[1];
                    // Each kind 0 action adds a line with the name that Car.getNameId gives for
                    // its argument.
                    text += ("\n" + Game2.strings[Car.getNameId(iGame)]);
                    indices[i++] = iGame;
                    break;
                case 1:
                case 2:
                    c++;
                    break;
                default:
                    break;
            }
        }
        if (c > 0) {
            // Level unlocks appear as one count line built from format string 138.
            text += "\n" + Game2.format(138, c+"");
        }
        return Game2.format(72, text);
    }

	

    /**
     * Layout is version byte 2, a four-byte unlock mask, then 8 bytes per level (locked,
     * completed, stars, four-byte score, flags). For 24 levels that is 5 + 192 = 197 bytes, the
     * size saveState allocates.
     */
    private static final void writeState(byte[] array) {
        int offset = 0;
        array[offset++] = (byte) 2;
        offset = Game2.writeInt(array, offset, unlockMask);
        for (int i = 0; i < levels.length; i++) {
            array[offset++] = levels[i].locked;
            array[offset++] = levels[i].completed;
            array[offset++] = levels[i].stars;
            // Game2.writeInt returns the offset just past the four score bytes.
            offset = Game2.writeInt(array, offset, levels[i].score);
            array[offset++] = levels[i].flags;
        }
    }

    /**
     * A version other than 2 returns false before any field is touched. Otherwise the fields are
     * read in the same order writeState writes them.
     */
    private static final boolean readState(byte[] array) {
        int offset = 0;
        savedVersion = array[offset++];
        if (savedVersion != 2) {
            String s = "Savegame version is " + savedVersion + ", expected " + 2 + ". Not loading.";
            return false;
        }
        unlockMask = Game2.readInt(array, offset);
        offset += 4;
        for (int i = 0; i < levels.length; i++) {
            levels[i].locked = array[offset++];
            levels[i].completed = array[offset++];
            levels[i].stars = array[offset++];
            levels[i].score = Game2.readInt(array, offset);
            offset += 4;
            levels[i].flags = array[offset++];
        }
        return true;
    }

    /**
     * Restores each level's lock state from its record and clears progress; unlockMask returns to
     * 8. The score is recomputed and the reset state is saved at once.
     */
    public static final void resetAll() {
        unlockMask = 8;
        for (int i = 0; i < levels.length; i++) {
            levels[i].locked = levels[i].initialState;
            levels[i].completed = 0;
            levels[i].score = -1;
            levels[i].stars = -1;
            levels[i].flags = 0;
        }
        computeScore();
        saveState();
    }

    /**
     * Returns true without writing when no levels are loaded. After writing, it returns false only
     * when saveRecord reports 1.
     */
    public static boolean saveState() {
        if (levels == null) {
            return true;
        }
        if (saveBuffer == null) {
            // Matches the writeState layout: 5 header bytes plus 8 per level.
            saveBuffer = new byte[levels.length * 8 + 5];
        }
        writeState(saveBuffer);
        int result = Game2.saveRecord(saveBuffer, "Buggy3D.sav");
        if (result != 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stored progress is kept only when readRecord returns 0 and the version matches; otherwise
     * resetAll replaces it and saves. Returns true only when readRecord reports 2.
     */
    public static boolean loadState() {
        if (levels == null) {
            return false;
        }
        if (saveBuffer == null) {
            saveBuffer = new byte[levels.length * 8 + 5];
        }
        int result;
        if ((result = Game2.readRecord(saveBuffer, "Buggy3D.sav")) == 0 && readState(saveBuffer)) {
        } else {
            resetAll();
        }
        computeScore();
        if (result == 2) {
            return true;
        } else {
            return false;
        }
    }

    public static int getTimeLeft() {
        return timeLeft;
    }

    public static int getBonus() {
        return bonus;
    }

    public static final void unlockAll() {
        // -1 sets all 32 bits, so isUnlocked is true for every index.
        unlockMask = -1;
    }

    /**
     * Only clears each level's lock; completion, stars and score stay as they are.
     */
    public static final void completeAll() {
        for (int i = 0; i < levels.length; i++) {
            levels[i].unlock();
        }
    }

    /**
     * Returns true only when the level was locked before this call.
     */
    public final boolean unlock() {
        if (locked == 1) {
            locked = 0;
            return true;
        }
        return false;
    }

    /**
     * Unlocks every level before setting every star count to 0.
     */
    public static final void resetStars() {
        completeAll();
        for (int i = 0; i < levels.length; i++) {
            levels[i].stars = 0;
        }
    }


    private static int scoreAccum = 0;

    /**
     * Levels with stars -1 add nothing. Scenes 1, 2, 5, 7 and 9 add |score - waypoints[2]| / 10,
     * so 1500 against 1000 adds 50. Scene 8 adds the full difference, and scenes 0 and 6 add 10
     * per missing star, so 1 star adds 20.
     */
    public static final int computeScore() {
        scoreAccum = 0;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].stars == -1) {
                continue;
            }
            Game g = levels[i];
            int diff = Math.abs(g.score - g.waypoints[2]);
            switch (g.scene) {
                case 1:
                case 2:
                case 5:
                case 7:
                case 9:
                    scoreAccum += diff / 10;
                    break;
                case 8:
                    scoreAccum += diff;
                    break;
                case 0:
                case 6:
                    scoreAccum += 10 * (3 - g.stars);
                    break;
                default:
                    break;
            }
        }
        // The total is raised to at least Game2.getExitCode, and the result is 0 unless it is
        // strictly greater, so a total equal to that value returns 0.
        if (scoreAccum < Game2.getExitCode()) {
            scoreAccum = Game2.getExitCode();
        }
        return scoreAccum > Game2.getExitCode() ? scoreAccum : 0;
    }

    public static boolean isUnlocked(int index) {
        // Java masks the shift count to 5 bits, so index 32 tests bit 0 again.
        return (unlockMask & 1 << index) != 0;
    }
}

/*
 * Keeps a ten-slot static registry of scene objects and defines the base contract every scene
 * implements: loading, per-frame update and drawing, checkpoint and rival lookups, and lifecycle
 * control. registerScene fills a slot, and getScene returns that object after stamping its slot
 * id, which isBraking reads. Several members are defaults that do nothing, return constants, or
 * throw unless a subclass replaces them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Config
{
    private static final Config[] scenes = new Config[10];
    public static final int[][] rotation = {
        {-1000, -6000}, {3000, -4000}, {-3000, -2000}, {1000, 0}
    };
    public int sceneId;
    
    public static Config getScene(int id)
    {
        // The id is stamped on every fetch. An empty slot throws NullPointerException here, and
        // ids outside 0..9 go out of bounds.
        scenes[id].sceneId = id;
        return scenes[id];
    }
    
    public RacerState getProgress(Car car)
    {
        throw new IllegalArgumentException("E>This must not be called");
    }

    public static void registerScene(int index, Config scene)
    {
        scenes[index] = scene;
    }
    
    public abstract void load(String text, Game board);
    public abstract int update(int mask, Event event);
    public abstract void draw(ChaseCamera camera, Car car, int mask, int delta, long total);
    public abstract void drawOverlay(ChaseCamera camera, Car car);
    public void updateGuide(int screenId, ChaseCamera camera, boolean reverse, boolean clear)
    {
        
    }
    
    public abstract void drawHud(Graphics g);
    public abstract void release();
    public abstract boolean isFinished();
    public abstract boolean isPaused();
    public abstract boolean isActive();
    public abstract SplineNode getCheckpoint(Car car);
    public abstract SplineNode getNextCheckpoint(Car car);
    public abstract Car findRival(Car car);
    public int getRespawnAngle(Car car, Vector3 variable)
    {
        throw new IllegalArgumentException("E>This must not be called");
    }
    public abstract void shift(int level, int id);
    public abstract void restart();
    public void setup(int id, Car[] empty, Car[] full, ParticleConfig config, ChaseCamera camera)
    {
        // Clears the whole active list, then puts the chosen car alone in slot 0 as the player,
        // with a new Driver whose body is the car's scene.
        for (int i = 0; i < empty.length; i++)
        {
            empty[i] = null;
        }
        empty[0] = full[id];
        empty[0].isPlayer = true;
        
        Driver src;
        (src = new Driver(empty[0], this, camera)).body = empty[0].scene;
        empty[0].driver = src;
        
        // place the player at the center of the terrain, slightly above the ground
        int centerX = config.size >> 1;
        // Example: a terrain size of 512 respawns the car at x 256, z 256, at ground height plus
        // 100.
        int centerZ = config.size >> 1;
        int height = config.heightAt(centerX, centerZ) + 100;
        
        empty[0].respawn(centerX, height, centerZ, 0);
        
        System.gc();
    }
    public static int steerBias()
    {
        return 0;
    }
    public final boolean isBraking()
    {
        // True only when this object was last fetched through getScene with id 5, since this class
        // sets sceneId nowhere else.
        return this.sceneId == 5;
    }
    public boolean isLaneClear(int type)
    {
        return false;
    }
    public void onCollision(Car car, Car target)
    {
        
    }
    public int getLane()
    {
        return 2;
    }
}

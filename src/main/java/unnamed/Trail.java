/*
 * Tracks trail charges and a timed cooldown, and keeps static ring buffers shared by every
 * instance: a 20-slot history of the character's anchor point and 30 particle records of four ints
 * (x offset, y offset, speed, age). update() spends or queues charges, counts cooldown and
 * flashTimer down by dt, then calls spawnTrail(). spawnTrail() records samples and particles while
 * active, and resets the buffers once the trail is off and the character is not on ground.
 * render() draws quad strips from these buffers through drawTrail() and throttles a
 * Game2.playMusic call by repaint count.
 */
package unnamed;

/**
 * Represents Heather's contrail ability.
 */
public final class Trail
{
    public static boolean unlimited = false;

    private boolean wasActive;
    // number of allocated charges
    public int charges;
    // number of freed-up charges when charges are unavailable
    private int pendingCharges = 0;

	// remaining time of the active trail; zero or less means the trail is off
	private int cooldown = 0;
    // used for the flash over the symbol displayed when charges are collected
    private int flashTimer = 0;

	// buffers shared by all trails
	private static int[] vertices, savedVertices, texCoords;
	/**
	 * history is a ring: historyHead is the next slot to write, and historyCount grows to 20 and
	 * stays there.
	 */
	private static Vector3[] history;
	private static int[] historyData;
	private static int historyCount, historyHead, trailCount, particleHead;
	private static int spawnRemainder, trailRemainder;
    private static int lastDrawTick = 0;

	// Whether the trail buffers have been cleared since the trail ended.
	private static boolean buffersCleared = false;

	public Trail()
	{
        wasActive = false;
		charges = 0;
		initBuffers();
	}
	private static void initBuffers()
	{
		// Buffers are static and built once, guarded by vertices being null.
		if (vertices == null)
		{
			final int borderLeft   = AssetCache.getElement(1, 16, 0);
			final int borderTop    = AssetCache.getElement(1, 16, 1);
			final int borderRight  = AssetCache.getElement(1, 16, 2);
			final int borderBottom = AssetCache.getElement(1, 16, 3);

			// trail
			historyData = new int[20*2*3];
			history = new Vector3[20];
			for (int i = 0; i < 20; i++)
				history[i] = new Vector3(0, 0, 0);
			historyCount = 0;
			historyHead = 0;
			
			// contrails
			trailCount = 0;
			particleHead = 0;
			final int contrailVertexData = 3*4;
			vertices = new int[contrailVertexData * 5];
			savedVertices = new int[vertices.length];
			texCoords = new int[2*4 * 5];
			// Quad i takes the i-th fifth of the texture bounds on both axes, so the five quads
			// use diagonal cells.
			for (int i = 0; i < 5; i++)
			{
				texCoords[i*2*4 + 0] = borderLeft + borderRight  * (i+1) / 5;
				texCoords[i*2*4 + 1] = borderTop  + borderBottom * i / 5;

				texCoords[i*2*4 + 2] = borderLeft + borderRight  * i / 5;
				texCoords[i*2*4 + 3] = borderTop  + borderBottom * (i+1) / 5;
				
				texCoords[i*2*4 + 4] = texCoords[i*2*4 + 0];
				texCoords[i*2*4 + 5] = texCoords[i*2*4 + 3];
				
				texCoords[i*2*4 + 6] = texCoords[i*2*4 + 2];
				texCoords[i*2*4 + 7] = texCoords[i*2*4 + 1];
			}
		}
	}
    /**
     * Restores a trail charge.
     * @return
     */
    public final boolean tryRefill()
    {
        if (charges < 10)
        {
            charges++;
            flashTimer = 1000;
            return true;
        }
        return false;
    }
	/**
	* Uses a charge to create a trail, then creates trail effects
	* while the effect is active.
	* @param heather the main character.
	* @param canTouchGround used to fill the trail.
	* @param dt time in fixed seconds.
	* @return true if the charge was successfully used.
	*/
	public final boolean update(boolean activate, boolean canTouchGround, int dt, Ragdoll heather)
	{
		boolean result = false;
        // A queued charge is used only once the cooldown has run out, and it forces activation.
        if (!activate && pendingCharges > 0 && cooldown <= 0)
		{
			pendingCharges--;
			charges++;
			activate = true;
		}
        else if (!activate && canTouchGround)
            if (!isActive() || cooldown < dt << 1)
				activate = true;
        if (activate)
		{
			if (cooldown <= 0)
			{
				if (unlimited || charges > 0)
				{
					if (!unlimited)
						charges--;
					
					// A spent charge keeps the trail active for 1000 units of dt.
					cooldown = 1000;
					result = true;
				} 
			}
			else if (unlimited || charges > 0)
			{
				// Activating while active queues a charge, if there is one.
				pendingCharges++;
				charges--;
			}
		}
		if (cooldown > 0)
			cooldown -= dt;
        if (flashTimer > 0)
            flashTimer -= dt;

		spawnTrail(heather, canTouchGround);
		return result;
	}

	private void spawnTrail(Ragdoll heather, boolean canTouchGround)
	{
		if (!isActive())
		{
			// The buffers are reset only once after the trail ends, and only when off ground.
			if (!buffersCleared && !canTouchGround)
			{
				trailCount = 0;
				historyCount = 0;
				historyHead = 0;
				System.arraycopy(savedVertices, 0, vertices, 0, savedVertices.length);
				for (int i = 0; i < history.length; i++)
					history[i].set(0, 0, 0);
				buffersCleared = true;
			}
			return;
		}
		buffersCleared = false;
		
		int spawnCount = 0;
		if (spawnRemainder == 0)
			spawnCount = 1;
		else while (spawnRemainder > cooldown)
		{
			spawnRemainder -= 100;
			spawnCount++;
		}
		for (int i = 0; i < spawnCount; i++)
		{
			Vector3 point = heather.anchorPoint;
			// Samples are taken from the anchor point each update, overwriting the oldest once the
			// 20 slots are full.
			history[historyHead].copyFrom(point);
			historyHead++;
			if (historyHead > historyCount)
				historyCount = historyHead;
			if (historyHead >= history.length)
				historyHead = 0;
		}
		
		int newTrailCount = 0;
		if (trailRemainder == 0)
			newTrailCount = 1;
		else while (trailRemainder > cooldown)
		{
			trailRemainder -= 200;
			newTrailCount++;
		}
		// Each particle's age grows by its speed in 12-bit fixed point; at speed 2048 the age
		// rises by half a history sample per update.
		for (int i = 0; i < trailCount; i++)
			historyData[i*4 + 3] += historyData[i*4 + 2];
		for (int i = 0; i < newTrailCount; i++)
		{
			// A new particle gets a random offset of radius 250 around the path, plus jitter from
			// randomRange(-400, 400) on each axis, and a speed from randomRange(1000, 4000).
			int angle = Game2.randomRange(0, 4096);
			int x = (Game2.sinFixed(angle) * 250) >> 12;
            int z = (Game2.cosFixed(angle) * 250) >> 12;
            int index = particleHead << 2;
			historyData[index + 0] = x + Game2.randomRange(-400, 400);
			historyData[index + 1] = z + Game2.randomRange(-400, 400);
			historyData[index + 2] = Game2.randomRange(1000, 4000);
			historyData[index + 3] = 0;
			particleHead++;
			if (particleHead > trailCount)
				trailCount = particleHead;
			// particleHead wraps at 30, the number of four-int records in historyData.
			if (particleHead >= 120/4)
				particleHead = 0;
		}
	}

	/**
	 * 
	 * @return Whether Heather is actively using her trail.
	 */
	public final boolean isActive()
	{
		// The trail counts as active while cooldown remains or charges are queued.
		return (cooldown > 0 || pendingCharges > 0);
	}
	
	/**
	 * While the trail is active, scales velocity and drag by 18/16
	 * and returns the smaller of the two; otherwise returns velocity.
	 */
	public final int applyDrag(int velocity, int drag)
	{
		// With velocity 160 and drag 144, the scaled values are 180 and 162, so 162 is returned.
		if (isActive())
		{
			velocity *= 18;
			velocity >>= 4;
			drag *= 18;
			drag >>= 4;
			velocity = Math.min(velocity, drag);
		}
		return velocity;
	}
	public final void resetCooldown()
	{
		cooldown = 0;
	}
	public final void flushCharges()
	{
		resetCooldown();
		// Queued charges go back into the usable count.
		charges += pendingCharges;
		pendingCharges = 0;
	}
	public final void resetCharges()
	{
		charges = 0;
	}
	public final void render(Ragdoll heather, ChaseCamera cam)
	{
        if (isActive() && heather.getSmoothedSpeed() > 30)
        {
            drawTrail(cam);
            if (Game2.repaintCount - lastDrawTick > 25)
            {
                Game2.playMusic(6, false);
                lastDrawTick = Game2.repaintCount;
            }
        }
        wasActive = isActive();
	}
	
	private static void drawTrail(ChaseCamera cam)
	{
		// contrails
		if (historyCount > 2)
		{
			Vector3 plane = Game2.obtainBlankVector();
			Vector3 camTarget = Game2.copyOfVector(cam.target);
			// left is the newest sample, at historyHead - 1 wrapped around; right is the sample
			// before it.
			int left = historyHead - 1;
			if (left < 0) 
				left += historyCount;
			int right = left - 1;
			if (right < 0) 
				right += historyCount;
				
			plane.copyFrom(history[left]);
			plane.subtract(camTarget);
			plane.normalize();
			
			Game2.releaseVector(camTarget);
			
			Vector3 velocity = Game2.copyOfVector(history[right]);
			velocity.subtract(history[left]);
			velocity.normalize();
			
			Vector3 cross = Game2.obtainBlankVector();
			// cross, built by blend() from the trail direction and the view direction and scaled
			// by 60, sets how far each quad's two edges lie to either side of the path.
			cross.blend(velocity, plane);
			cross.scale(60);
			for (int i = 0; i < trailCount; i++)
			{
				// age >> 12 is how many samples the particle trails the head. max is the number of
				// samples left behind it, capped at 5 because vertices holds five quads; with 20
				// samples and age 3, max is 5.
				int age = historyData[i*4 + 3] >> 12;
				int max = historyCount - age - 1;
				if (max > 5)
					max = 5;
					
				if (max <= 1)
					continue;
				
				int start = historyHead - age;
				if (start < 0)
					start += historyCount;
				if (start > 0)
					start--;
				else
					start = historyCount - 1;
				
				for (int j = 0; j < max; j++)
				{
					// Each quad takes 12 ints: the start sample's two edge points go at offsets 0
					// and 9, and the next older sample's at 3 and 6.
					int vertexIndex = j * 12;
					int offsetX = historyData[i*4 + 0];
					int offsetY = historyData[i*4 + 1];
					vertices[vertexIndex + 0] = history[start].x + cross.x + offsetX;
					vertices[vertexIndex + 1] = history[start].y + cross.y + offsetY; 
					vertices[vertexIndex + 2] = history[start].z + cross.z;

					vertices[vertexIndex + 9] = history[start].x - cross.x + offsetX;
					vertices[vertexIndex + 10] = history[start].y - cross.y + offsetY;
					vertices[vertexIndex + 11] = history[start].z - cross.z;
					
					start--;
					if (start < 0)
						start = historyCount - 1;
					vertices[vertexIndex + 3] = history[start].x + cross.x + offsetX;
					vertices[vertexIndex + 4] = history[start].y + cross.y + offsetY;
					vertices[vertexIndex + 5] = history[start].z + cross.z;
					
					vertices[vertexIndex + 6] = history[start].x - cross.x + offsetX;
					vertices[vertexIndex + 7] = history[start].y - cross.y + offsetY;
					vertices[vertexIndex + 8] = history[start].z - cross.z;
				}
				SceneRenderer.drawQuads(max, vertices, texCoords, 0, 8, null, -1, true);
			}
			Game2.releaseVector(cross);
			Game2.releaseVector(velocity);
			Game2.releaseVector(plane);
		}
	}

	public static void shiftHistory(int x, int z)
	{
		// Every slot is shifted, unused ones included, so later samples line up with the moved
		// ones.
		for (int i = 0; i < history.length; i++)
			history[i].add(x, 0, z);
	}
}

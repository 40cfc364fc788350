/*
 * A scaled, rotated mesh placed in the scene that also takes part in collisions. render builds one
 * transform from the stored position, yaw, depth and height and draws the mesh picked by lookup
 * from mode and the particle's treeSet. collide reports a contact as flag 4. update calls
 * restorePrevious on each frame.
 */
package unnamed;

public final class Billboard extends MotionState2 implements Drivable {
	private byte visible;
	private byte selected;
	public short yaw, depth, height;
	private byte mode = 0;

	/**
	 * Shared by all instances and rebuilt on each render call, so no per-instance matrix is kept.
	 */
	private static final SceneTransform scratchMatrix = new SceneTransform();

	private static int lookup(final int param, final int table) {
		return AssetCache.getElement(5, param, table);
	}

	public static void reloadTables() {
		final short[] banks = AssetCache.getShortArray(5);
		for (int i = 0; i < banks.length; i++) {
			AssetCache.getModel(banks[i]);
		}
	}

	public final void setMode(final int i) {
		// Values outside 0..1 are ignored and the previous mode stays.
		if ((i < 0) || (i >= 2)) {
			return;
		}
		mode = (byte) i;
	}

	public final void setOffset(final int x, final int y, final int z) {
		// The stored y is 256 below the given y.
		super.setPosition(x, y - 256, z);
	}

	public final void setDeferred(final boolean isVisible) {
		visible = (byte) (isVisible ? 1 : 0);
	}

	public final boolean isDeferred() {
		if (visible == 1) {
			return true;
		} else {
			return false;
		}
	}

	public final void setReverse(final boolean isSelected) {
		selected = (byte) (isSelected ? 1 : 0);
	}

	public final void render(final ParticleConfig particle) {
		// Reset is needed because the static matrix still holds the last rendered instance's
		// transform.
		scratchMatrix.reset();
		scratchMatrix.translate(position.x, position.y, position.z);
		// depth scales both horizontal axes.
		scratchMatrix.rotate(0, yaw, 0);
		scratchMatrix.scale(depth, height, depth);
		SceneRenderer.acquireCarMesh(lookup(mode, particle.treeSet), scratchMatrix, 0, 1);
	}

	public final int collide(final Creature creature) {
		int ret = 0;
		// The result is either 0 or 4.
		if (creature.collideShape(this)) {
			ret |= 4;
		}
		if (ret != 0) {

			// Runs only when a contact was found.
			Creature.scaleContactTime(204);
		}
		return ret;
	}

	public final boolean isGrounded() {
		return true;
	}

	public final void move(final int dx, final int dz) {
		translate(dx, dz);
	}

	public final void update(final ParticleConfig particle) {
		restorePrevious();
	}
}

/*
 * Keeps an ordered array of spline nodes as a race path, built either from a binary resource
 * (load) or step by step from a start point (init). Both end in rebuild, which stores per-node
 * segment lengths and tangents and, for looped paths, sets and locks the headings of node 1 and
 * the last node. During play, updateRange refreshes the nodes around a given node, and update
 * reuses it in a finishing mode through the updating flag. Queries turn node indexes into race
 * progress on a 4096 scale, step to the next node with lap wrapping tied to focusIndex, and find
 * respawn points and the nearest segment to a position. Scratch vectors come from Game2 pools and
 * are released before each method returns.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;

public final class SplinePath {

	/**
	 * Passed to SplineNode.configure before init creates any node.
	 */
	public static int randomSeed = 2603;
	private SplineNode[] nodes;
	/**
	 * Entry i is the approximate length from node i back to the node Game2.wrap gives for i - 1;
	 * positionOf divides by it.
	 */
	private int[] segmentLengths;
	public int state;
	/**
	 * Node last given to updateRange, reused when it is called with null; reset clears it.
	 */
	private SplineNode lastNode;
	/**
	 * True only while update runs, so updateRange calls finish on nodes instead of update.
	 */
	private boolean updating;
	public int focusIndex;
	private boolean looped;

	/**
	 * Static, so it is shared by every instance, and each new SplinePath clears it.
	 */
	private static boolean enabled;

	public SplinePath() {
		enabled = false;
		looped = false;
	}

	public static void setEnabled(boolean enable) {
		enabled = ((Game2.getOption(2) > 0) && (enable));
	}

	public final void setState(int newState) {
		// Music starts only on a real change into state 1 while enabled and option 2 is on; the
		// new state is stored in every case.
		if ((newState != state) && (enabled) && (Game2.getOption(2) > 0)) {
			switch (newState) {
			case 1:
				Game2.playMusic(1, true);

				break;
			}
		}

		state = newState;
	}

	public final void clear() {
		if (nodes != null) {
			int i = 0;
			for (int j = nodes.length; i < j; i++) {
				nodes[i] = null;
			}
		}

		nodes = null;
		// Until load or init runs again, methods that read nodes cannot be used.
		System.gc();
	}

	public final void load(String path, ParticleConfig particleConfig,
			boolean loopedPath) {

		DataInputStream stream = null;
		try {
			stream = new DataInputStream(Flatout3D
					.instance.getClass().getResourceAsStream(path));

			// Layout: one skipped byte, a short node count, then per node one skipped byte and two
			// ints for the position.
			stream.readByte();

			int i = stream.readShort();
			nodes = new SplineNode[i];
			int j = 0;
			for (int k = i; j < k; j++) {
				stream.read();
				// Shifting by 11 scales each stored coordinate by 2048, e.g. 3 becomes 6144.
				int m = stream.readInt() << 11;
				int i1 = stream.readInt() << 11;

				nodes[j] = SplineNode.create(m, i1);
			}
		} catch (Exception e) {
			Exception cause = e;
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		// Runs after the stream is closed whether or not reading succeeded, and it needs nodes to
		// be allocated.
		rebuild(loopedPath);

		System.gc();
	}

	private void rebuild(boolean loopedPath) {

		int segmentCount = nodes.length;
		segmentLengths = new int[segmentCount];

		int i = 0;
		for (int j = segmentCount; i < j; i++) {

			SplineNode current = nodes[i];
			int k = current.point.x;
			int m = current.point.y;

			int n = 0;
			int i1 = 0;
			int i2 = Game2.wrap(i - 1, 0, segmentCount - 1);
			// If the index is negative, the previous point stays at 0,0.
			if (i2 >= 0) {
				SplineNode previous = nodes[i2];
				n = previous.point.x;
				i1 = previous.point.y;
			}

			segmentLengths[i] = (Game2.approxLength2(n - k, i1 - m));
		}

		// Node 0 never gets a tangent; node 1 and the last node use a one-sided difference.
		if (segmentCount > 2) {
			Vec2 tangent = Game2.obtainBlankPoint();

			tangent.copyFrom(nodes[1].point);
			tangent.subtract(nodes[0].point);
			nodes[1].setTangent(tangent);

			// inner tangents: half of the difference between the neighbours
			int i3 = 2;
			for (int i5 = segmentCount - 1; i3 < i5; i3++) {
				SplineNode previous = nodes[(i3 - 1)];
				tangent.copyFrom(nodes[(i3 + 1)].point);
				tangent.subtract(previous.point);
				// Example: neighbours at x 0 and x 8 give a tangent x of 4.
				tangent.shiftRight(1);
				nodes[i3].setTangent(tangent);
			}

			tangent.copyFrom(nodes[(segmentCount - 1)].point);
			tangent.subtract(nodes[(segmentCount - 2)].point);
			nodes[(segmentCount - 1)].setTangent(tangent);

			// The pooled point must go back to the pool after its last use.
			Game2.releasePoint(tangent);
		}

		SplineNode.resetAll();

		looped = loopedPath;
		// Reads node 2, so a looped path needs at least three nodes.
		if (loopedPath) {
			alignSegment(1, 2, 1);
			nodes[1].setLocked(true);

			int segmentCount2 = nodes.length - 1;
			alignSegment(segmentCount2 - 1, segmentCount2, segmentCount2);
			nodes[segmentCount2].setLocked(true);
		}
	}

	public final boolean isFinishing(SplineNode node, int index) {
		boolean flag = node == nodes[(nodes.length - 1)];
		// With a focus set, only node 1 at the focused index counts as finishing; otherwise only
		// the last node does.
		int i = node == nodes[1] ? 1 : 0;

		if (focusIndex > 0) {
			if ((i != 0) && (index == focusIndex)) {
				return true;
			}
			return false;
		}
		return flag;
	}

	public final void setFocus(int index) {
		focusIndex = index;

		SplineNode node;
		boolean flag;

		// A positive focus unlocks the last node, while a looped path with no focus locks it.
		if (focusIndex > 0) {
			node = nodes[(nodes.length - 1)];
			flag = false;
		} else if ((nodes.length > 1) && (looped)) {
			node = nodes[(nodes.length - 1)];
			flag = true;
		} else {
			return;
		}

		node.setLocked(flag);
	}

	private void alignSegment(int i, int j, int k) {
		Vec2 direction = Game2.obtainBlankPoint();
		SplineNode end = nodes[j];
		direction.copyFrom(end.point);
		direction.subtract(nodes[i].point);
		direction.normalize();
		// The heading comes from the unit direction from node i to node j, with its y negated.
		nodes[k].heading = CollisionMath.applySign(direction.x, -direction.y);
		Game2.releasePoint(direction);
	}

	public final void init(Vec2 currentPoint, Vec2 initialDirection, int stepLength, int nodeCount, ParticleConfig particleConfig, boolean looped) {

		nodes = new SplineNode[nodeCount];

		Vec2 currentPoint2 = currentPoint;
		// Only this copy, shared by all create calls, is passed on, never the caller's vector.
		Vec2 initialDirection2 = new Vec2(initialDirection);

		SplineNode.configure(randomSeed);

		int i = 0;
		for (int j = nodeCount; i < j; i++) {
			nodes[i] = SplineNode.create(currentPoint2, initialDirection2, stepLength, i > 0);
			// Each later node starts from the point of the node before it.
			currentPoint2 = nodes[i].point;
		}

		rebuild(looped);
	}

	private int spacingFor(int laps) {
		int i;

		if ((i = nodes.length) <= 1) {
			return 0;
		}

		if (laps > 0) {
			// Counts every node once per lap plus one. Example: 10 nodes and 3 laps give 31 slots,
			// so 4096 / 31 = 132.
			i *= laps;
			i++;
		}

		return 4096 / i;
	}

	public final int positionOf(int index, int distance, int laps) {
		int i;

		if ((i = nodes.length) <= 1) {
			return 0;
		}

		if (laps > 0) {
			i *= laps;
			i++;
		}

		int j = spacingFor(laps);
		int k = index * j;

		// An index at or past the slot total gets no fraction of a segment.
		if (index < i) {

			index = Game2.wrap(index, 0, nodes.length - 1);

			int m = segmentLengths[index];
			distance = distance > m ? m : distance;
			// The fraction grows as distance shrinks. Example: spacing 132, index 5, length 1000,
			// distance 250 gives 660 + 750 * 132 / 1000 = 759.
			k += (m - distance) * j / m;
		}

		return k;
	}

	public final void updateAll(int value) {
		int i = 0;
		for (int j = nodes.length; i < j; i++) {
			nodes[i].drift(value);
		}
	}

	public final void update(SplineNode node, ChaseCamera camera,
			boolean highSpeedIteration, boolean markCurrent) {
		updating = true;
		updateRange(node, camera, 0, 0, 0L, highSpeedIteration, markCurrent);
		updating = false;
	}

	public final void updateRange(SplineNode node, ChaseCamera camera,
			int reserved1, int reserved2, long time, boolean highSpeedIteration, boolean markCurrent) {
		if (node == null) {
			node = lastNode;
		}
		lastNode = node;

		// The window runs from one node before the given node to one node after it. It is clamped
		// to the array with no focus and wraps through Game2.wrap otherwise.
		int i = indexOf(node);
		int j = i + 2;
		int k = i - 1;
		if (focusIndex == 0) {
			j = Math.min(j, nodes.length);
			k = Math.max(k, 0);
		}

		int i1 = camera.target.x;
		int i2 = camera.target.z;
		boolean checkIndex1 = false;
		int nodeIndex;
		for (int m = k; m < j; m++) {
			if ((nodeIndex = Game2.wrap(m, 0, nodes.length - 1)) == 1) {
				// This is set before the high-speed skip, so a skipped node 1 is not handled again
				// below.
				checkIndex1 = true;
			}
			if ((highSpeedIteration) && (node != nodes[nodeIndex])) {
				continue;
			}

			boolean flag = false;
			if (nodes[nodeIndex].isActive()) {

				Vector3 sample = Game2.obtainBlankVector();
				nodes[1].sampleInto(sample);
				flag = CollisionTest.isWithinRange(camera, i1, i2, sample, false);
				Game2.releaseVector(sample);
			}

			if ((flag) || (SplineNode.areRingsShown())) {
				if (updating) {
					// A node is flagged as current only when markCurrent is set and it is the
					// given node.
					nodes[nodeIndex].finish(markCurrent ? node == nodes[nodeIndex] : false);
				} else {
					nodes[nodeIndex].update(markCurrent ? node == nodes[nodeIndex] : false, i1, i2, time);
				}
			}
		}

		// Node 1 is handled here only when the window missed it, and never as the current node.
		if ((!checkIndex1) && (nodes[1].isActive())) {
			Vector3 sample = Game2.obtainBlankVector();
			nodes[1].sampleInto(sample);
			boolean hit = CollisionTest.isWithinRange(camera, i1, i2, sample, false);
			Game2.releaseVector(sample);
			if ((hit) || (SplineNode.areRingsShown())) {
				if (updating) {
					nodes[1].finish(false);
				} else {
					nodes[1].update(false, i1, i2, time);
				}
			}
		}
	}

	public final void resolvePoint(RacerState query, Vector3 out,
			boolean applyRotation) {
		int i;
		// The respawn point is the node before the racer's target; a target of node 0 (or none)
		// means the grid on lap 0 and the last node after that.
		if ((i = indexOf(query.nextNode) - 1) < 0) {
			if (query.lapsDone <= 0) {
				Vector3 direction = Game2.obtainBlankVector();
				// Sets out 10000 units behind node 0, against the direction toward node 1.
				placeAt(out, direction, 10000);
				if (applyRotation) {
					Vec2 forward = Game2.obtainBlankPoint();
					Vec2 side = Game2.obtainBlankPoint();
					forward.set(direction.x, direction.z);
					side.set(-direction.z, direction.x);
					int sideFactor = Config.rotation[0][0];
					int forwardFactor = Config.rotation[0][1];
					// The factors are fixed-point with 4096 as 1.0, and side is forward turned a
					// quarter turn. Products are taken as long before the shift so they cannot
					// overflow int.
					out.x += ((int) ((long) sideFactor * side.x + (long) forwardFactor * forward.x >> 12));
					out.z += ((int) ((long) sideFactor * side.y + (long) forwardFactor * forward.y >> 12));
					Game2.releasePoint(side);
					Game2.releasePoint(forward);
				}
				Game2.releaseVector(direction);
			} else {
				nodes[nodes.length - 1].sampleInto(out);
			}
		} else {
			nodes[i].sampleInto(out);
		}
		// Respawn points are always flattened to y 0.
		out.y = 0;

		// debug text, never printed
		String debugText = "lastCpPos: " + out.x + " " + out.z + " " + out.z;
	}

	public final SplineNode getNext(SplineNode node, int lap) {
		if (nodes == null) {
			return null;
		}

		if (node == null) {
			return nodes[0];
		}
		// An unknown node gives -1 here, so node 0 becomes the next node.
		int j = indexOf(node);

		SplineNode next;
		// Up to the focus lap, stepping past the last node wraps to node 0; after that it returns
		// null.
		if (lap <= focusIndex) {
			next = nodes[Game2.wrap(j + 1, 0, nodes.length - 1)];
		} else {
			if (j + 1 < nodes.length) {
				next = nodes[j + 1];
			} else {
				next = null;
			}
		}
		return next;
	}

	public final int indexOf(SplineNode node) {
		int i = 0;

		while (i < nodes.length) {
			// Compares by identity, not by equals.
			if (node == nodes[i]) {
				return i;
			}
			i++;
		}

		return -1;
	}

	public final SplineNode get(int index) {
		index = Game2.wrap(index, 0, nodes.length - 1);

		return nodes[index];
	}

	public final SplineNode getSafe(int index) {
		SplineNode node = null;
		if ((index < 0) || (index >= nodes.length)) {
			return null;
		}

		node = nodes[index];
		return node;
	}

	public final void place(Vector3 start, Vector3 direction) {
		if (nodes.length > 1) {
			nodes[1].fillPoint(direction);
		} else {
			direction.copyFrom(Game2.negUnitZ);
		}
		nodes[0].fillPoint(start);
		// Ends with direction as the unit vector from the start toward node 1.
		direction.subtract(start);
		direction.normalize();
	}

	private void placeAt(Vector3 start, Vector3 direction, int distance) {
		if (nodes.length > 1) {
			nodes[1].sampleInto(direction);
		} else {
			direction.copyFrom(Game2.negUnitZ);
		}
		nodes[0].sampleInto(start);
		direction.subtract(start);
		direction.normalize();
		start.addScaled(direction, -distance);
	}

	public final void setAllValues(int first, int second) {
		int i = 0;
		for (int j = nodes.length; i < j; i++) {
			nodes[i].setBlend(first, second);
		}
	}

	public final void reset() {
		int i = 0;
		for (int j = nodes.length; i < j; i++) {
			nodes[i].reset();
		}
		lastNode = null;
	}

	public final void setValue(int index, int value) {
		nodes[index].setValue(value);
	}

	public final SplineNode getOther(SplineNode exclude) {
		int i = nodes.length - 2;
		int j = 0;
		// Draws from Game2.randomBelow(length - 2) until the pick differs from exclude.
		do {
			j = Game2.randomBelow(i);
		} while (exclude == nodes[j]);
		return nodes[j];
	}

	private int nearestIndex(Vector3 vec) {
		// Nodes at a squared distance of 100000000 or more are never chosen, and the result is -1
		// if no node is closer.
		int currentMin = 100000000;
		int bestIndex = -1;
		Vec2 p = Game2.obtainPoint(vec.x, vec.z);
		int i = 0;
		for (int j = nodes.length; i < j; i++) {
			int d = p.distanceSquared(nodes[i].point);
			if (d >= currentMin) {
				continue;
			}
			bestIndex = i;
			currentMin = d;
		}
		Game2.releasePoint(p);
		return bestIndex;
	}

	public final int nearestSegment(Vector3 vec) {
		int j = 0;
		int k = 0;
		int idx = nearestIndex(vec);
		if (idx == -1) {
			return -1;
		}
		Vec2 p = Game2.obtainPoint(vec.x, vec.z);
		j = Game2.wrapRange(idx + 1, 0, nodes.length);
		k = Game2.wrapRange(idx - 1, 0, nodes.length);
		int d1 = p.distanceSquared(nodes[j].point);
		int d2 = p.distanceSquared(nodes[k].point);
		Game2.releasePoint(p);
		// On a tie the next node wins. Example: nearest 4 with node 5 closer gives 4 << 8 | 5 =
		// 1029. The low byte holds only values below 256.
		if (d1 <= d2) {
			return idx << 8 | j;
		}
		return k << 8 | idx;
	}
}

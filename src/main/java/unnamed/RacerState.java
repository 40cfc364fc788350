package unnamed;

/**
 * One racer's progress in a race.
 */
public final class RacerState {

    /** Crossed the finish; a finished racer is never respawned. */
    public boolean finished;
    /** Race progress on the 0..4096 scale of SplinePath.positionOf, for ranking. */
    public int progress;
    /** The node the racer drives to; a respawn uses the node before it. */
    public SplineNode nextNode;
    /** Laps completed. */
    public int lapsDone;
}

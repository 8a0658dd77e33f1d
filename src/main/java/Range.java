/**
 * A tile of a route that GridPathfinder traces: its column x and row y.
 */
public final class Range {
	int x;

	int y;
}

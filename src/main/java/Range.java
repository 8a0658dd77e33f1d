/**
 * Holds a low and a high bound; nothing here checks that low is not above high.
 */
public final class Range {
	int lowBound;

	int highBound;
}

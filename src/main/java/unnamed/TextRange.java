/*
 * Mutable range with a start position and two optional lengths, reused through init(). Flags
 * record which lengths were positive. shift() drops the first length and advances the position.
 * There is also a marker that defaults to -1.
 */
package unnamed;

public class TextRange {

    public static final int FIRST_LENGTH = 1;
    public static final int SECOND_LENGTH = 2;

    private int flags;
    private int position;
    private int secondLength;
    private int firstLength;
    private boolean overlapping;
    private int marker;

    /**
     * Parameters come in the order position, second, first. Non-positive lengths are stored as 0
     * with their flag clear. Example: init(10, 5, 2) sets both flags, marks the range overlapping,
     * and gives firstEnd 12 and secondEnd 14.
     */
    public void init(int position, int secondLength, int firstLength) {
        this.position = position;
        this.secondLength = 0;
        this.firstLength = 0;
        flags = 0;
        marker = -1;
        if (firstLength > 0) {
            flags |= FIRST_LENGTH;
            this.firstLength = firstLength;
        }
        if (secondLength > 0) {
            flags |= SECOND_LENGTH;
            this.secondLength = secondLength;
        }
        this.overlapping = this.firstLength > 0 && this.secondLength > 0 && this.firstLength < this.secondLength;
    }

    /**
     * Continuing the example, shift(2) gives position 12 and secondLength 3, so secondEnd stays
     * 14. The FIRST flag is cleared, but firstLength is kept.
     */
    public void shift(int endPosition) {
        this.secondLength -= this.firstLength;
        this.position += endPosition;
        flags &= ~FIRST_LENGTH;
    }

    public boolean hasFirstLength() {
        return (flags & FIRST_LENGTH) == FIRST_LENGTH;
    }

    public boolean hasSecondLength() {
        return (flags & SECOND_LENGTH) == SECOND_LENGTH;
    }

    public int getFirstEnd() {
        return position + firstLength;
    }

    /**
     * Inclusive end, unlike getFirstEnd, which returns one past the last position.
     */
    public int getSecondEnd() {
        return position + secondLength - 1;
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    public int getPosition() {
        return position;
    }

    public int getSecondLength() {
        return secondLength;
    }

    public int getMarker() {
        return marker;
    }

    public boolean isOverlapping() {
        return overlapping;
    }
}

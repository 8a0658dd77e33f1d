/**
 * Mutable holder pairing a name and note with a byte kind and integer score.
 */
final class FriendEntry {

    public String name;
    public String note;
    public byte kind;
    public int score;

}

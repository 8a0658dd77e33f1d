/**
 * Holds a row index and a column index, each paired with a flag byte.
 */
final class SaveSlot {	
	public short rowIndex;
	public byte rowFlag;
	public short colIndex;
	public byte colFlag;
}

/*
 * Requests another player's profile and decodes the reply. sendName sends a name lookup; loadData
 * later parses the server's answer into fixed-size item tables and passes the remaining fields to
 * the point-allocation menu. The nine-entry and seven-entry arrays are refilled in place by
 * loadData, and showEntry reads them to show a popup for one entry. The accountName stored by
 * sendName tells loadData whether the profile belongs to the local player, so sendName has to run
 * before loadData.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class ItemTable {
	
	GameView game;
	int[] partIds;
	byte[] partLevels;
    String accountName = null;
    private byte sex;
	/**
	 * Stored by sendName and not read anywhere in this class.
	 */
	byte returnKind;
    /**
     * Nine main entries, indexed in parallel across ids, typeCodes, rarities, levelBytes, names
     * and labels.
     */
    int[] ids = new int[9];
    byte[] typeCodes = new byte[9];
    byte[] rarities = new byte[9];
    byte[] levelBytes = new byte[9];
    private String[] names = new String[9];
    String[] labels = new String[9];
    
    /**
     * Seven extra entries, indexed in parallel across extraIds, extraKinds, extraNames and
     * extraLabels.
     */
    int[] extraIds = new int[7];
    byte[] extraKinds = new byte[7];
    private String[] extraNames = new String[7];
    private String[] extraLabels = new String[7];
	
	public ItemTable(GameView context) {
	  game = context;
  }
	
	/**
	 * Sends request 1006 with the trimmed name. Errors from writing or sending are swallowed, and
	 * the waiting state is set either way.
	 */
	final void sendName(String name, byte returnKind) {
		accountName = name;
		this.returnKind = returnKind;
		try {
			ByteArrayOutputStream bt = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bt);
			stream.writeShort(1006);
			stream.writeUTF(name.trim());
			PacketSender.send(bt.toByteArray());
			stream.close();
		} catch (Exception e) {
		}
		game.frameScreen.setWaiting(true);
	}
	
	/**
	 * The reply carries no field tags, so the reads must keep exactly this order and these widths;
	 * one wrong read shifts every field after it.
	 */
	protected final void loadData(DataInputStream stream) {
	  try {
			byte faction = stream.readByte();
			byte level = stream.readByte();
			String name = stream.readUTF();
			int function_id = stream.readInt();
			this.sex = stream.readByte();
			short hp = stream.readShort();
			short maxHp = stream.readShort();
			short mp = stream.readShort();
			short maxMp = stream.readShort();
			int player_coin = stream.readInt();
			int player_boost = stream.readInt();
			int[][] vitality_grades = new int[4][2];
			for(int i = 0; i < 4; i++) {
				vitality_grades[i][0] = stream.readInt();
				vitality_grades[i][1] = stream.readInt();
			}
			
			int[] potential_grades = new int[4];
			for(int i = 0; i < 4; i++)
				potential_grades[i] = stream.readInt();
			for(byte i = 0; i < 9; i++) {
				this.ids[i] = stream.readInt();
				this.names[i] = stream.readUTF();
				// Each label holds the name, a line-break marker and a second text, so showEntry
				// can show either the short name or the full text.
				this.labels[i] = names[i] + "<LF>" + stream.readUTF();
				this.typeCodes[i] = stream.readByte();
				this.rarities[i] = stream.readByte();
				this.levelBytes[i] = stream.readByte();
			}
			
			partIds = new int[9];
			for(byte i = 0; i < partIds.length; i++)
				partIds[i] = stream.readShort();
			partLevels = new byte[9];
			for(byte i = 0; i < partLevels.length; i++)
				partLevels[i] = stream.readByte();
			
			for(byte i = 0; i < extraIds.length; i++) {
				extraIds[i] = stream.readInt();
				extraKinds[i] = stream.readByte();
				extraNames[i] = stream.readUTF();
				extraLabels[i] = extraNames[i] + "<LF>" + stream.readUTF();
			}
			
			// optional image: byte length followed by the encoded image data
			short byteCount3;
			// A length of zero or less means there is no image, and infoImage is cleared.
			if((byteCount3 = stream.readShort()) > 0) {
				byte[] buf = new byte[byteCount3];
				stream.readFully(buf, 0, buf.length);
				game.infoImage = Image.createImage(buf, 0, buf.length);
			} else {
				game.infoImage = null;
			}
			
			String myItem = stream.readUTF();
			int sutra_money = stream.readInt();
			int force_money = stream.readInt();
			byte point_index = stream.readByte();
			
			game.frameScreen.profileAnim = new int[5];
			game.frameScreen.profileExtra = new int[5];
			
			// A sex value of 1 selects layer 22 instead of layer 1 when filling profileAnim.
			game.dataTables[0].jumpToLayer(1 + (sex == 1 ? 21 : 0), 0, game.frameScreen.profileAnim);
			
			if(game.dialog.pointMenu == null) {
				game.dialog.pointMenu = new PointAllocMenu(game);
			}
			
			// The first argument is true only when the looked-up name equals the local player's
			// name.
			game.dialog.pointMenu.setup(accountName.equals(game.player.name), accountName, level, faction, name, sex, function_id, player_coin, player_boost,
					vitality_grades, potential_grades,
					hp, mp, maxHp, maxMp,
					myItem, sutra_money, force_money, point_index);
		} catch (Throwable thrown) {
			// Any failure, including running past the end of the stream, reaches the caller as an
			// unchecked throw.
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * index must fall within the chosen table: 0 to 8 for main entries, 0 to 6 when extra is true.
	 * Text mode 1 shows the full label wrapped by splitText at width 83; any other mode shows only
	 * the name.
	 */
	public final void showEntry(int index, int type, boolean extra) {
		String[] vals_1;
		String[] vals_2;
		if(extra) {
		  vals_1 = extraNames;
		  vals_2 = extraLabels;
		}
		else {
		  vals_1 = names;
		  vals_2 = labels;
		}
			
		game.dialog.showPopup(44, type, game.dialog.layout.textMode == 1 ? game.splitText(vals_2[index], 83, true)
				: new String[]{vals_1[index]}, 88, (byte)1);
	}
	
	// rethrows any exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
		// RuntimeException return type exists only so that callers can write throw.
		throw (T) thrown;
	}
}

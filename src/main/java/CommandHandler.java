import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Turns the player-menu choice into client checks, on-screen messages and outgoing packets. It
 * reads the dialog, player and scene state through the GameView held here, and it keeps the two
 * flags that viewStall sets.
 */
public final class CommandHandler
{
  private GameView game;
  /**
   * Set by viewStall to whether the stall name equals the player's own name.
   */
  boolean targetIsSelf = false;
  boolean autoConfirm = false;

  public CommandHandler(GameView game1) { game = game1; }

  // Runs the player-menu action selected by the dialog cursor.
  public final void executeAction()
  {
    // Only cursor values 0 to 14 have a case; any other value falls to default and does nothing.
    switch (game.dialog.cursorIndex)
    {
    case 0:
      // The panel is built on first use and reused on later calls.
      if (game.dialog.profilePanel == null) {
        game.dialog.profilePanel = new ItemTable(game);
      }
      game.dialog.profilePanel.sendName(game.dialog.selectedName, (byte)0);
      break;
    case 1:
      if (!ChatMenuListener.hasStallTag(game.dialog.targetName))
      {
        game.frameScreen.showMessage("只有对方玩家在摆摊状态下才可进行交易.", (byte)0);
        return;
      }
      // The stall view opens only after hasStallTag accepts the target name; the true flag is kept in
      // autoConfirm.
      viewStall(game.dialog.selectedName, true);
      break;
    case 2:
      // Exchange goes ahead only when sceneType is 0, the same scene value that case 11 refuses.
      if (GameScreen.sceneType != 0)
      {
        game.frameScreen.showMessage("{安全}区域内才可交换.(世界地图中{绿色}区域).", (byte)0);
        return;
      }
      try
      {
        // The packet is a big-endian short id, then the name as writeUTF data (a two-byte length
        // followed by modified UTF-8). The array is taken before close, so closing does not change
        // what was sent.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream;
        (dataStream = new DataOutputStream(byteStream)).writeShort(6800);
        dataStream.writeUTF(game.dialog.selectedName);
        PacketSender.send(byteStream.toByteArray());
        dataStream.close();
      }
      catch (Exception ignored) {
      }
      // The offset is set whether or not the send succeeded.
      GameScreen.scrollOffset = -80;
      break;
    case 3:
      game.dialog.sendChat(game.dialog.selectedName, (byte)0);
      break;
    case 4:
      // The confirmation shows the trimmed name, but addFriend gets the name untrimmed.
      GameScreen.addFriend(game.dialog.selectedName);
      game.frameScreen.showMessage(new StringBuffer().append("成功将{").append(game.dialog.selectedName.trim()).append("}添加到好友列表.").toString(), (byte)0);
      break;
    case 5:
      // Unlike case 8, type 1 is sent without checking team state.
      sendGroupRequest(1, game.dialog.selectedName);
      game.frameScreen.reset();
      break;
    case 6:
      // Only a guild leader (guildId >= 0, isGuildLeader) may invite.
      if ((game.player.guildId < 0) || (!game.player.isGuildLeader))
      {
        game.frameScreen.showMessage("帮派首领才可以邀请其他玩家入帮.", (byte)0);
        return;
      }
      try
      {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream;
        (dataStream = new DataOutputStream(byteStream)).writeShort(3702);
        dataStream.writeByte(1);
        dataStream.writeUTF(game.dialog.selectedName);
        dataStream.writeInt(game.player.guildId);
        PacketSender.send(byteStream.toByteArray());
        dataStream.close();
      }
      catch (Exception ignored) {
      }
      game.frameScreen.showMessage("已发送入帮派邀请.", (byte)0);
      break;
    case 7:
      // A mountSlot of -1 counts as not riding.
      if (game.player.mountSlot == -1)
      {
        game.frameScreen.showMessage("你要处于骑乘状态才能邀骑.", (byte)0);
        return;
      }
      sendRideRequest(1, game.dialog.selectedName);
      game.frameScreen.reset();
      break;
    case 8:
      if (game.player.inTeam)
      {
        game.frameScreen.showMessage("你已经处于组队状态.", (byte)0);
        return;
      }
      sendGroupRequest(0, game.dialog.selectedName);
      game.frameScreen.reset();
      break;
    case 9:
      // An empty guildName is taken to mean the player has no guild yet.
      if (game.player.guildName.length() > 0)
      {
        game.frameScreen.showMessage(new StringBuffer().append("你已经加入").append(game.player.guildName).append(".").toString(), (byte)0);
        return;
      }
      // The tag check reads targetName, while the packet carries selectedName.
      if (!ChatMenuListener.hasGuildLeaderTag(game.dialog.targetName))
      {
        game.frameScreen.showMessage("对方不是帮派首领,不能请求入帮.", (byte)0);
        return;
      }
      try
      {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream;
        (dataStream = new DataOutputStream(byteStream)).writeShort(3702);
        dataStream.writeByte(0);
        dataStream.writeUTF(game.dialog.selectedName);
        dataStream.writeInt(game.dialog.targetId);
        PacketSender.send(byteStream.toByteArray());
        dataStream.close();
      }
      catch (Exception ignored) {
      }
      game.frameScreen.showMessage("已发送入帮派请求.", (byte)0);
      break;
    case 10:
      // This is the same inTeam check as case 8, here placed before a ride request of type 0.
      if (game.player.inTeam)
      {
        game.frameScreen.showMessage("你已经处于组队状态.", (byte)0);
        return;
      }
      sendRideRequest(0, game.dialog.selectedName);
      game.frameScreen.reset();
      break;
    case 11:
      // This is the inverse of case 2: duels are refused exactly where exchange is allowed.
      if (GameScreen.sceneType == 0)
      {
        game.frameScreen.showMessage("安全区域内不能进行决斗.", (byte)0);
        return;
      }
      sendDuelRequest(1, game.dialog.selectedName);
      game.frameScreen.reset();
      break;
    case 12:
      // Cases 12 to 14 only show a message and send nothing.
      game.frameScreen.showMessage("阁下好眼光,对方可是江湖中赫赫有名的大人物,若能得他指点,你的修为进境定会飞速成长,待公测后,开放师徒系统,可不要错过这天赐的良机.", (byte)0);
      break;
    case 13:
      game.frameScreen.showMessage("所谓英雄惜英雄!你二人惺惺相惜,乃英雄所向,在公测后,开放结拜系统,你二人便可义结金兰.不求同生,但求同死!", (byte)0);
      break;
    case 14:
      game.frameScreen.showMessage("茫茫人海中,你二人情投意合,乃上天注定的缘分,千万不要错过这段天赐良缘,待公测开放后,你二人便可永结同心,执子之手,与子偕老!", (byte)0);
      break;
    default:
      break;
    }
  }

  public final void viewStall(String name, boolean flag) {
    // The comparison calls equals on name, so a null name throws before anything is sent.
    targetIsSelf = name.equals(game.player.name);

    autoConfirm = flag;
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream;
      (dataStream = new DataOutputStream(byteStream)).writeShort(6781);
      dataStream.writeUTF(name);
      PacketSender.send(byteStream.toByteArray());
      dataStream.close();
    }
    catch (Exception ignored) {
    }
    // The item panel is created lazily, and mode 4 is reapplied on every call even if the panel
    // existed already.
    if (game.dialog.itemPanel == null) {
      game.dialog.itemPanel = new ItemShop(game);
    }
    game.dialog.itemPanel.mode = 4;
    // The result state is switched on even when the request packet failed to send.
    game.frameScreen.setResultState(true);
  }

  /**
   * Sends message 3501 with sub-byte 0. For example, sendGroupRequest(1, "abc") writes the bytes
   * 0D AD 00 01 00 03 61 62 63: the id, the sub-byte, the type, the UTF length and the name.
   */
  static void sendGroupRequest(int type, String name) {
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream;
      (dataStream = new DataOutputStream(byteStream)).writeShort(3501);
      dataStream.writeByte(0);
      dataStream.writeByte(type);
      dataStream.writeUTF(name);
      PacketSender.send(byteStream.toByteArray());
      dataStream.close();
    }
    catch (Exception ignored) {
    }
  }

  /**
   * This shares id 3501 with sendGroupRequest but uses sub-byte 1. Cases 7 and 10 call it with
   * types 1 and 0.
   */
  private static void sendRideRequest(int type, String name) {
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream;
      (dataStream = new DataOutputStream(byteStream)).writeShort(3501);
      dataStream.writeByte(1);
      dataStream.writeByte(type);
      dataStream.writeUTF(name);
      PacketSender.send(byteStream.toByteArray());
      dataStream.close();
    }
    catch (Exception ignored) {
    }
  }

  /**
   * Message 8401 has no sub-byte before type; entry 11 sends it only when sceneType is not 0.
   */
  static void sendDuelRequest(int type, String name) {
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream;
      (dataStream = new DataOutputStream(byteStream)).writeShort(8401);
      // The type byte follows the id directly, so the packet is one byte shorter than a 3501
      // request for the same name.
      dataStream.writeByte(type);
      dataStream.writeUTF(name);
      PacketSender.send(byteStream.toByteArray());
      dataStream.close();
    }
    catch (Exception ignored) {
    }
  }
}

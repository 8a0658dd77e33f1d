/**
 * Handles key codes for the notice screen in two modes. Outside the submenu, keys 1 and 2 scroll
 * GameScreen.scrollOffset (key 5 also scrolls down, and the offset stops at 0), key 6 runs a lone
 * action directly or else opens the submenu at cursor 0, and key 7 closes by screen.closeMode.
 * Inside the submenu, keys 1 and 2 move the cursor with wrap-around over noticeActions, keys 5 and
 * 6 run the selected entry, and key 7 leaves. Running an entry dispatches on its action code: 0
 * clears the scene, first opening closeDialog once if dialogOnClose is set; 2 enters its scene
 * through enterMap(4); 3 opens its URL; 4 opens its dialog; 5 opens dialog 147. Nothing runs when
 * the only label is blank.
 */
public final class MenuHandler
{
  GameView game;
  GameScreen screen;
  boolean inSubmenu = false;
  byte cursor = 0;
  String[] items = null;

  public MenuHandler(final GameView game)
  {
    this.game = game;
    screen = game.frameScreen;
  }

  private void activateItem(final byte itemIndex)
  {
    if (screen.noticeLabels.length == 1 && screen.noticeLabels[0].trim().length() == 0)
      return;

    switch (screen.noticeActions[itemIndex])
    {
      case 0:
        if (screen.dialogOnClose)
        {
          screen.dialogOnClose = false;
          game.dialog.open(screen.closeDialog);
          return;
        }
        screen.clearScene();
        break;
      case 5:
        game.dialog.open(147);
        return;
      case 2:
        screen.kind = 5;
        screen.sceneId = screen.noticeScenes[itemIndex];
        game.entryId = screen.noticeEntries[itemIndex];
        screen.enterMap(4);
        screen.enterAtWarp = false;
        break;
      case 3:
        game.openPlatformUrl(screen.noticeUrls[itemIndex]);
        break;
      case 4:
        game.dialog.open(screen.noticeDialogs[itemIndex]);
        break;
    }
  }

  public final void onKey(final int keyCode)
  {
    if (inSubmenu)
      switch (keyCode)
      {
        case 1:
          cursor--;
          if (cursor < 0)
          {
            cursor = (byte) (screen.noticeActions.length - 1);
            return;
          }
          break;
        case 2:
          cursor++;
          if (cursor > screen.noticeActions.length - 1)
          {
            cursor = 0;
            return;
          }
          break;
        case 5:
        case 6:
          activateItem(cursor);
          return;
        case 7:
          inSubmenu = false;
          break;
      }
    else//如果没有在子菜单
      switch (keyCode)
      {
        case 1:
          GameScreen.scrollOffset--;
          if (GameScreen.scrollOffset < 0)
          {
            GameScreen.scrollOffset = 0;
            return;
          }
          break;
        case 2:
        case 5:
          GameScreen.scrollOffset++;
          return;
        case 6:
          if (screen.noticeActions.length == 1)
          {
            activateItem((byte) 0);
            return;
          }
          inSubmenu = true;
          cursor = 0;
          return;
        case 7:
          // closeMode 0 closes like action 0, and closeMode 1 returns to the city.
          if (screen.closeMode == 0)
          {
            if (screen.dialogOnClose)
            {
              screen.dialogOnClose = false;
              game.dialog.open(screen.closeDialog);
              return;
            }
            screen.clearScene();
          } else if(screen.closeMode == 1)
          {
            game.frameScreen.enterCity();
          }
          break;
      }
  }
}

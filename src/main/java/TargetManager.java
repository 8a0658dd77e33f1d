/*
 * Keeps the monster array shared by the game and updates those monsters. updateTargets runs in two
 * modes. With draw true it can rebuild the list of nearby targets and lock the player onto the
 * nearest one. It then draws every target line and updates monsters whose bottom edge is at or
 * above the player's. With draw false it updates the other monsters instead. clearEntities drops
 * the array, and resetStatics clears Monster's static tables.
 */
import java.util.Vector;

public final class TargetManager
{
    private GameView game;
    /**
     * Static and shared; every method here returns early or skips work while it is null.
     */
    public static Monster[] monsters = null;
	Vector targets = new Vector(); //附近的目标


    //构造函数
    public TargetManager(GameView gameView) {
        this.game = gameView;
    }

	/**
	 * Draws every monster's label.
	 */
	protected static void drawLabels() {
		if (monsters == null)
			return;
		for (byte k = 0; k < monsters.length; k++) {
			if (monsters[k] == null)
				continue;
			monsters[k].refreshLabel();
		}

	}

	/**
	 * 更新目标列表
	 */
	protected final void updateTargets(boolean draw) {
		if (monsters == null) {
			return;
		}

		if (draw) {
			// The target list is rebuilt only in net mode, and then every fifth frame or right
			// away when no route target is set.
			if (PlayerCharacter.netMode &&
				((GameScreen.frameCounter % 5 == 0) ||
				(game.player.routeTargetId == -1L))
				) {
				long routeTargetId = -1;
				byte lockedMonster = -1;
				short targetRange = 9999;
				targets.removeAllElements(); //清空附近目标

				boolean tempRouted = false;
				boolean tempSource = false;
				for (byte i = 0; i < monsters.length; i++) {
					if (monsters[i] == null) {
						continue;
					}
					if (monsters[i].isDead() || !monsters[i].active) {
						continue;
					}

					// Only living, active monsters within 100 pixels on both axes count as
					// targets.
					if (Math.abs(game.player.posX - monsters[i].posX) <= 100 && Math.abs(game.player.posY - monsters[i].posY) <=
						100) {
						if (game.player.routeTargetId == monsters[i].uid) {
							tempRouted = true;
						}
						if (game.player.routeTargetKey == monsters[i].uid) {
							tempSource = true;
						}

						targets.addElement(monsters[i]);

						// 记录最近目标
						int dist = GameScreen.distance(game.player.posX,
													   monsters[i].posX,
													   game.player.posY +
													   game.player.getHeight(),
													   monsters[i].posY +
													   monsters[i].getHeight());
						// Keeps the closest candidate, measured from foot positions and starting
						// from 9999; a tie keeps the earlier monster.
						if (dist < targetRange) {
							routeTargetId = monsters[i].uid;
							lockedMonster = i;
							targetRange = (short) dist;
						}

					}
				}

				// 自动锁定最近目标
				if (!tempRouted) {
					// The lock changes only if the current route target is no longer in range;
					// with nothing in range, both values become -1.
					game.player.routeTargetId = routeTargetId;
					game.player.routeCommand = lockedMonster;
				}
				// 清空-固定-目标
				if (!tempSource) {
					// The key target is cleared once its monster is no longer among the nearby
					// targets.
					game.player.routeTargetKey = -1;
					game.player.routeTarget = null;
				}
			}

			if (monsters == null) {
				return;
			}

			// 遍历所有目标
			for (byte i = 0; i < monsters.length; i++) {

				if (monsters[i] != null) {
					monsters[i].drawTargetLine();
				}

                // This pass updates only monsters whose bottom edge is at or above the player's;
                // the draw=false branch updates the rest.
                if (monsters[i] != null &&
					(monsters[i].posY + monsters[i].height <= game.player.posY + game.player.getHeight()
					)) {
                    monsters[i].updateAi();
                    monsters[i].updateFrame();
				}
			}

		} else {
			for (byte i = 0; i < monsters.length; i++) {
				if (monsters[i] == null) {
					continue;
				}

				if (monsters[i].posY + monsters[i].height >
					game.player.posY + game.player.getHeight()) {
					monsters[i].updateAi();
					monsters[i].updateFrame();
				}
			}
		}
	}

	/**
	 * 清除所有entity
	 */
	public static void clearEntities() {
		if(monsters != null){
			for (int i = 0; i < monsters.length; i++) {
				if (monsters[i] == null) {
					continue;
				}
				monsters[i] = null;
			}
		}

		monsters = null;
	}

	/**
	 * 清空静态数据
	 */
	public static void resetStatics() {
		Monster.sprites = null;
		Monster.typeIds = null;
		Monster.names = null;
		Monster.levels = null;
		Monster.powers = null;
		Monster.speeds = null;
		Monster.weights = null;
		Monster.defenses = null;
		Monster.widths = null;
		Monster.heights = null;
	}

}

/*
 * Finds a route across a width-by-height grid of cell costs with an A*-style best-first search,
 * then rebuilds that route as a list of coordinates. Each cell's state lives in nodes[y][x]: slot
 * 0 is the open flag, 1 the accumulated cost, 2 the Manhattan distance to the target, 3 their sum,
 * and 4 a direction code pointing back to the cell it was reached from. search expands one cell
 * per recursive call and takes the open cell with the lowest sum next. traceBack then follows the
 * direction codes from the target back to startX, startY. The caller must allocate nodes, visited,
 * costs and path, and must mark the start cell open so that openSize is above zero.
 */
import java.util.Vector;

public final class GridPathfinder {
	int startX = 0;
	int startY = 0;
	int openCount = 0;
	int closedCount = 0;
	public int width = 20;
	public int height = 20;
	int[][] costs = null;
	Vector path = null;
	int openSize = 0;
	int visitedCount = 0;
	/**
	 * isBlocked treats visited cells as blocked, so a cell that has been expanded once is never
	 * reopened.
	 */
	boolean[][] visited;
	int[][][] nodes;
	
	GridPathfinder() {
	}
	
	/**
	 * Appends cells from (x, y) back to the start, so path ends up target-first and start-last.
	 * Direction 1 means the parent is above (y - 1), 2 below, 3 to the left and 4 to the right;
	 * any other code ends the walk before it reaches the start.
	 */
	void traceBack(int x, int y) {
		if ((x == startX) && (y == startY)) {
			Range node = new Range();
			node.x = startX;
			node.y = startY;
			path.addElement(node);
			return;
		}
		Range node = new Range();
		node.x = x;
		node.y = y;
		path.addElement(node);
		switch (nodes[y][x][4]) {
			case 1:
				traceBack(x, y - 1);
				return;
			case 2:
				traceBack(x, y + 1);
				return;
			case 3:
				traceBack(x - 1, y);
				return;
			case 4:
				traceBack(x + 1, y);
				break;
		}
	}
	
	void markVisited(int x, int y) {
		visited[y][x] = true;
		visitedCount += 1;
	}
	
	void markOpen(int x, int y) {
		nodes[y][x][0] = 1;
		openSize += 1;
	}
	
	void markClosed(int x, int y) {
		nodes[y][x][0] = 0;
		openSize -= 1;
	}
	
	/**
	 * Cells outside the grid, visited cells and cells with a cost of 9 all count as impassable, so
	 * search can probe x - 1 or y + 1 at an edge without its own index checks.
	 */
	boolean isBlocked(int x, int y) {
		if ((x >= 0) && (x < width) && (y >= 0) && (y < height)) {
			if (visited[y][x]) {
				return true;
			}
			if (costs[y][x] == 9) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	void setDirection(int x, int y, int dir) {
		nodes[y][x][4] = dir;
	}
	
	/**
	 * Example: cell (3, 2) is reached from the left (dir 3) and the target is (5, 5). Slot 2 is 2
	 * + 3 = 5; if the left cell's total is 4 and costs[2][3] is 1, slot 1 becomes 5 and slot 3
	 * becomes 10. The direction must be set before this call, because it selects the parent.
	 */
	void updateCost(int x, int y, int targetX, int targetY) {
		nodes[y][x][2] = (Math.abs(x - targetX) + Math.abs(y - targetY));
		switch (nodes[y][x][4]) {
			case 1:
				nodes[y][x][1] = (nodes[(y - 1)][x][1] + costs[y][x]);
				break;
			case 2:
				nodes[y][x][1] = (nodes[(y + 1)][x][1] + costs[y][x]);
				break;
			case 3:
				nodes[y][x][1] = (nodes[y][(x - 1)][1] + costs[y][x]);
				break;
			case 4:
				nodes[y][x][1] = (nodes[y][(x + 1)][1] + costs[y][x]);
				break;
			// A cell with no direction code, such as the start cell, is charged only its own cost.
			default:
				nodes[y][x][1] = costs[y][x];
				break;
		}
		
		nodes[y][x][3] = (nodes[y][x][1] + nodes[y][x][2]);
	}
	
	void search(int x, int y, int targetX, int targetY) {
		// The search also stops when the open set is empty, so it can end without reaching the
		// target.
		if (((x == targetX) && (y == targetY)) || (openSize == 0))
			return;
		
		// Closing a cell decrements openSize, so the current cell must already have been opened.
		markClosed(x, y);
		markVisited(x, y);
		
		if (!isBlocked(x + 1, y)) {
			if (nodes[y][(x + 1)][0] == 0) {
				markOpen(x + 1, y);
				setDirection(x + 1, y, 3);
				updateCost(x + 1, y, targetX, targetY);
			} else if ((nodes[y][(x + 1)][0] == 1) && ((nodes[y][x][1] + (costs[y][(x + 1)])) < (nodes[y][(x + 1)][1]))) {
				setDirection(x + 1, y, 3);
				updateCost(x + 1, y, targetX, targetY);
			}
		}
		if (!isBlocked(x - 1, y)) {
			if (nodes[y][(x - 1)][0] == 0) {
				markOpen(x - 1, y);
				setDirection(x - 1, y, 4);
				updateCost(x - 1, y, targetX, targetY);
			} else if ((nodes[y][(x - 1)][0] == 1) && ((nodes[y][x][1] + (costs[y][(x - 1)])) < (nodes[y][(x - 1)][1]))) {
				setDirection(x - 1, y, 4);
				updateCost(x - 1, y, targetX, targetY);
			}
		}
		if (!isBlocked(x, y + 1)) {
			if (nodes[(y + 1)][x][0] == 0) {
				markOpen(x, y + 1);
				setDirection(x, y + 1, 1);
				updateCost(x, y + 1, targetX, targetY);
			} else if ((nodes[(y + 1)][x][0] == 1) && ((nodes[y][x][1] + (costs[(y + 1)][x])) < (nodes[(y + 1)][x][1]))) {
				setDirection(x, y + 1, 1);
				updateCost(x, y + 1, targetX, targetY);
			}
		}
		if (!isBlocked(x, y - 1)) {
			if (nodes[(y - 1)][x][0] == 0) {
				markOpen(x, y - 1);
				setDirection(x, y - 1, 2);
				updateCost(x, y - 1, targetX, targetY);
			} else if ((nodes[(y - 1)][x][0] == 1) && ((nodes[y][x][1] + (costs[(y - 1)][x])) < (nodes[(y - 1)][x][1]))) {
				setDirection(x, y - 1, 2);
				updateCost(x, y - 1, targetX, targetY);
			}
		}
		int bestX = x;
		int bestY = y;
		// The scan runs row by row with a strict comparison, so a tie goes to the first open cell
		// in that order. If no cell is open, bestX and bestY stay on the current cell, and the
		// next call returns because openSize is zero.
		int minCost = Integer.MAX_VALUE;
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++)
				if ((nodes[row][col][0] == 1) && (minCost > nodes[row][col][3])) {
					minCost = nodes[row][col][3];
					bestX = col;
					bestY = row;
				}
		// Each expanded cell adds one recursion level, so stack depth grows with the number of
		// cells expanded.
		search(bestX, bestY, targetX, targetY);
	}
}

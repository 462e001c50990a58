/*
 * Holds one level's board and the shot in flight, and applies the rules each step. A caller builds
 * it from a level grid, turns the launcher with aim or aimAt, calls shoot, then calls update once
 * a step until it returns WON or LOST. On contact, stick places the bubble, pops its group, drops
 * loose bubbles and may lower the board. Pixel positions come from cellX and cellY, which include
 * rowOffset, so lowering the board changes only that one number.
 */
package sk.dorvaro.hexagon.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The rules of one level. The board has 8 columns and 12 rows; odd rows hold 7 cells, at x 1 to
 * 7, shifted half a bubble to the right. A cell holds -1 when empty, else a colour 0 to 7.
 * Positions are in pixels from the board's top left corner, for bubbles of the given size.
 */
public class FrozenGame {
    /**
     * Written and read by GameView's loop and shared by every game, since they are static; nothing
     * in this class sets them.
     */
    public static boolean finished;
    public static boolean levelDone;
    public static boolean gameOver;

    static final int COLUMNS = 8;
    static final int ROWS = 12;
    static final int BOTTOM_ROW = 11;
    /**
     * Counted from shots, which shoot raises: the 8th, 16th and later shots lower the board when
     * they stick, unless they clear it.
     */
    static final int SHOTS_PER_ROW = 8;
    static final int PLAYING = 0;
    static final int WON = 1;
    static final int LOST = 2;
    /**
     * About 80 degrees either side of straight up; aim clamps every angle to this.
     */
    static final double MAX_ANGLE = 1.4;
    /**
     * A flying bubble touches a bubble on the board when their centres come this close, in
     * bubbles.
     */
    private static final double TOUCH = 0.85;

    final byte[][] board = new byte[COLUMNS][ROWS];
    final int size;
    /**
     * Rows overlap: for 32-pixel bubbles rows sit 28 pixels apart.
     */
    final double rowHeight;
    private final Random random;
    /**
     * How many rows the whole board has moved down.
     */
    int rowOffset;
    int shots;
    int current;
    int next;
    /**
     * The launcher's direction in radians: 0 straight up, negative to the left.
     */
    double angle;
    boolean flying;
    double flyX, flyY, dx, dy;
    int flyColour;
    boolean lost;
    /**
     * Popped and dropped bubbles on their way down: x, y, colour and speed.
     */
    final List<double[]> falling = new ArrayList<double[]>();

    /**
     * The grid is copied so play never changes the caller's arrays, and it must be at least 8 by
     * 12; current and next are drawn after the copy so they come from colours on the board.
     */
    FrozenGame(byte[][] level, int size, Random random) {
        for (int x = 0; x < COLUMNS; x++) {
            System.arraycopy(level[x], 0, board[x], 0, ROWS);
        }
        this.size = size;
        this.rowHeight = size * 7 / 8.0;
        this.random = random;
        current = randomColour();
        next = randomColour();
    }

    static boolean isCell(int x, int y) {
        return y >= 0 && y < ROWS && x >= y % 2 && x < COLUMNS;
    }

    /**
     * For 32-pixel bubbles, cell (0, 0) is centred at 16 and cell (1, 1) at 32.
     */
    double cellX(int x, int y) {
        return (y % 2 == 1 ? x : x + 0.5) * size;
    }

    double cellY(int y) {
        return (y + rowOffset) * rowHeight + size / 2.0;
    }

    double launcherX() {
        return COLUMNS * size / 2.0;
    }

    /**
     * Below the bottom row: for 32-pixel bubbles, 11 × 28 + 48 = 356.
     */
    double launcherY() {
        return BOTTOM_ROW * rowHeight + size * 1.5;
    }

    void aim(double angle) {
        this.angle = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angle));
    }

    void aimAt(double x, double y) {
        // atan2 of the horizontal offset against the upward offset gives 0 for a point straight
        // above the launcher and a negative angle for one to its left.
        aim(Math.atan2(x - launcherX(), launcherY() - y));
    }

    int count() {
        int count = 0;
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (board[x][y] >= 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private boolean onBoard(int colour) {
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (board[x][y] == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A colour still on the board, or any colour when the board is empty.
     */
    private int randomColour() {
        List<Integer> colours = new ArrayList<Integer>();
        for (int colour = 0; colour < 8; colour++) {
            if (onBoard(colour)) {
                colours.add(colour);
            }
        }
        return colours.isEmpty() ? random.nextInt(8) : colours.get(random.nextInt(colours.size()));
    }

    /**
     * Shoots the launcher's bubble, half a bubble a step. False while a bubble flies.
     */
    boolean shoot() {
        if (flying) {
            return false;
        }
        flying = true;
        flyColour = current;
        flyX = launcherX();
        flyY = launcherY();
        // Half a bubble a step, split by update into two quarter-bubble moves.
        dx = Math.sin(angle) * size / 2;
        dy = -Math.cos(angle) * size / 2;
        shots++;
        return true;
    }

    /**
     * One step: the falling bubbles fall, and the flying one moves, bouncing off the side walls,
     * until it touches a bubble or the top. Returns PLAYING, WON or LOST.
     */
    int update() {
        for (int i = falling.size() - 1; i >= 0; i--) {
            double[] bubble = falling.get(i);
            bubble[1] += bubble[3];
            // Speed grows by a sixteenth of a bubble each step, so the fall speeds up; a bubble
            // leaves the list once two bubbles below the launcher.
            bubble[3] += size / 16.0;
            if (bubble[1] > launcherY() + size * 2) {
                falling.remove(i);
            }
        }
        if (!flying) {
            return PLAYING;
        }
        double right = COLUMNS * size - size / 2.0;
        // Two half-moves, with a contact test after each, so a shot is checked every quarter
        // bubble.
        for (int i = 0; i < 2; i++) {
            flyX += dx / 2;
            flyY += dy / 2;
            if (flyX < size / 2.0) {
                // Mirrors the overshoot off the wall: with 32-pixel bubbles, a centre at 10 goes
                // back to 22.
                flyX = size - flyX;
                dx = -dx;
            } else if (flyX > right) {
                flyX = 2 * right - flyX;
                dx = -dx;
            }
            if (touches()) {
                return stick();
            }
        }
        return PLAYING;
    }

    private boolean touches() {
        // The flying bubble's top edge reaching the board's top, which moves down with rowOffset,
        // also counts as contact; otherwise contact means centres closer than 27.2 pixels for
        // 32-pixel bubbles.
        if (flyY - size / 2.0 <= rowOffset * rowHeight) {
            return true;
        }
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                if (board[x][y] >= 0 && Math.hypot(cellX(x, y) - flyX, cellY(y) - flyY) < size * TOUCH) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The flying bubble takes the nearest free cell. A group of three or more of its colour pops,
     * then every bubble no longer hanging from the top falls. Every SHOTS_PER_ROW shots the board
     * moves down a row. The level is won when the board is empty and lost when a bubble is left in
     * the bottom row.
     */
    private int stick() {
        flying = false;
        int cellX = -1, cellY = -1;
        double best = Double.MAX_VALUE;
        // Only rows still above the bottom row once rowOffset is added are searched; with no free
        // cell there the shot loses.
        for (int y = 0; y + rowOffset <= BOTTOM_ROW && y < ROWS; y++) {
            for (int x = y % 2; x < COLUMNS; x++) {
                double distance = Math.hypot(cellX(x, y) - flyX, cellY(y) - flyY);
                if (board[x][y] < 0 && distance < best) {
                    best = distance;
                    cellX = x;
                    cellY = y;
                }
            }
        }
        if (cellX < 0) {
            lost = true;
            return LOST;
        }
        board[cellX][cellY] = (byte) flyColour;
        // The group includes the new bubble, so a shot joining two of its colour pops three.
        List<int[]> group = connected(cellX, cellY, true);
        if (group.size() >= 3) {
            drop(group);
            List<int[]> hanging = new ArrayList<int[]>();
            // Everything joined, of any colour, to a bubble in row 0 is kept; the rest is dropped
            // after the popped group is gone.
            for (int x = 0; x < COLUMNS; x++) {
                if (board[x][0] >= 0) {
                    for (int[] cell : connected(x, 0, false)) {
                        hanging.add(cell);
                    }
                }
            }
            List<int[]> loose = new ArrayList<int[]>();
            for (int x = 0; x < COLUMNS; x++) {
                for (int y = 0; y < ROWS; y++) {
                    if (board[x][y] >= 0 && !contains(hanging, x, y)) {
                        loose.add(new int[] { x, y });
                    }
                }
            }
            drop(loose);
        }
        if (count() == 0) {
            return WON;
        }
        if (shots % SHOTS_PER_ROW == 0) {
            rowOffset++;
        }
        for (int x = 0; x < COLUMNS; x++) {
            for (int y = 0; y < ROWS; y++) {
                // Any bubble whose row plus rowOffset reaches row 11 loses, including one just
                // placed.
                if (board[x][y] >= 0 && y + rowOffset >= BOTTOM_ROW) {
                    lost = true;
                    return LOST;
                }
            }
        }
        // The waiting colour is kept only if it is still on the board; otherwise a colour on the
        // board replaces it.
        current = onBoard(next) ? next : randomColour();
        next = randomColour();
        return PLAYING;
    }

    private void drop(List<int[]> cells) {
        for (int[] cell : cells) {
            falling.add(new double[] { cellX(cell[0], cell[1]), cellY(cell[1]), board[cell[0]][cell[1]], 0 });
            board[cell[0]][cell[1]] = -1;
        }
    }

    private static boolean contains(List<int[]> cells, int x, int y) {
        for (int[] cell : cells) {
            if (cell[0] == x && cell[1] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bubbles joined to the given one, itself included: those of its colour, or all.
     */
    private List<int[]> connected(int startX, int startY, boolean sameColour) {
        // A growing list serves as the queue of a breadth-first search, and contains keeps any
        // cell from being added twice.
        List<int[]> found = new ArrayList<int[]>();
        found.add(new int[] { startX, startY });
        for (int i = 0; i < found.size(); i++) {
            int x = found.get(i)[0], y = found.get(i)[1];
            // Odd rows sit half a bubble right, so the rows above and below share other columns.
            int side = y % 2 == 0 ? 0 : -1;
            // For example, even-row cell (3, 0) touches (3, 1) and (4, 1) below, while odd-row
            // cell (3, 1) touches (2, 0) and (3, 0) above.
            int[][] neighbours = { { x - 1, y }, { x + 1, y }, { x + side, y - 1 }, { x + side + 1, y - 1 },
                    { x + side, y + 1 }, { x + side + 1, y + 1 } };
            for (int[] n : neighbours) {
                if (isCell(n[0], n[1]) && board[n[0]][n[1]] >= 0 && !contains(found, n[0], n[1])
                        && (!sameColour || board[n[0]][n[1]] == board[startX][startY])) {
                    found.add(n);
                }
            }
        }
        return found;
    }

    /**
     * The board as text, a cell a character, row after row.
     */
    String getBoardText() {
        // Character y × 8 + x holds cell (x, y), the same index setBoardText reads back.
        StringBuilder text = new StringBuilder();
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMNS; x++) {
                text.append(board[x][y] < 0 ? '-' : (char) ('0' + board[x][y]));
            }
        }
        return text.toString();
    }

    void setBoardText(String text) {
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMNS; x++) {
                char c = text.charAt(y * COLUMNS + x);
                // The text must hold at least 96 characters; any character other than '-' is taken
                // as a digit.
                board[x][y] = (byte) (c == '-' ? -1 : c - '0');
            }
        }
    }
}

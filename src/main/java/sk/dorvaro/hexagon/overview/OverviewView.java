/*
 * Draws a paged overview of the game's levels as miniature boards in a 3-by-3 grid, with level
 * numbers and scores, and opens a level detail dialog when a board is tapped. The host supplies
 * packed level bytes through setLevels and may then choose the first shown level with
 * setStartingLevel. onDraw reads that data together with the unlock count, score list and theme
 * held statically by OverviewActivity. onTouchEvent records where a press starts, highlights that
 * cell and on release turns the point into a 1-based level number. The dialog blocks touches while
 * it is open and either calls back into OverviewActivity or re-enables touches.
 */
package sk.dorvaro.hexagon.overview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.Prefs;
import sk.dorvaro.hexagon.game.LevelManager;
import sk.dorvaro.hexagon.helper.Constants;
import sk.dorvaro.hexagon.highscores.DB;
import sk.dorvaro.hexagon.highscores.HighScore;

public class OverviewView extends View {

    /**
     * Tile images are static, so all instances share them; each constructor call decodes them
     * again and replaces the previous ones.
     */
    protected static Bitmap tileBitmap0;
    protected static Bitmap tileBitmap1;
    protected static Bitmap tileBitmap2;
    protected static Bitmap tileBitmap3;
    protected static Bitmap tileBitmap4;
    protected static Bitmap tileBitmap5;
    protected static Bitmap tileBitmap6;
    protected static Bitmap tileBitmap7;
    protected static Bitmap emptyTileBitmap;
    /**
     * Size of one level in levelData: 75 tiles in ten staggered rows. It is also the stride used
     * to turn the page offset into a byte offset.
     */
    protected static final int BYTES_PER_LEVEL = 75;
    /**
     * These defaults are overwritten with the real display size in the constructor and in
     * reloadLayout.
     */
    protected static int screenWidth = 320;
    protected static int screenHeight = 480;
    /**
     * Width of one tile step, set to screenWidth / 30 so that a level column (a third of the
     * width) spans ten cells; for example, 480 pixels gives 16.
     */
    protected static int cellSize = 10;

    /**
     * 1-based level number from the last release over an existing level, or -1 until then.
     */
    protected int selectedLevel = -1;

    public final int getSelectedLevel() {
        return selectedLevel;
    }

    /**
     * Touch handling and the level dialog both depend on this flag; it starts false, so the host
     * must enable it.
     */
    protected boolean clickable = false;
    /**
     * Index of the first level shown, not a page count: a value of 4 shows levels 5 to 13 and
     * starts reading levelData at byte 300.
     */
    protected int page = 0;
    protected float touchX = 0;
    protected float touchY = 0;
    /**
     * pressed paints the light highlight; released paints the cell black and clears pressed. Both
     * are cleared or set again only by beginPress.
     */
    private boolean pressed = false;
    private boolean released = false;

    protected Context context;
    protected Paint paint;
    protected Paint bitmapPaint;
    protected Canvas canvas;

    /**
     * Tile codes for all levels back to back, 75 bytes each; each byte is 0 to 7 or the characters
     * '0' to '7'.
     */
    protected byte[] levelData;
    /**
     * When this is null, onDraw numbers each cell itself; nothing in this class sets it to a
     * non-null value.
     */
    protected int[] labels;
    protected boolean showText;
    private Typeface typeface;
    /**
     * Base for both label sizes in onDraw, read from Prefs.getBubbleSize.
     */
    private int textScale;
    /**
     * Remembers the no-data alert so it is built and shown only once, even though onDraw runs many
     * times.
     */
    private AlertDialog alert;

    /**
     * Reads the display size, derives cellSize, decodes the nine tile images and prepares the
     * stroke paint, the dithered bitmap paint and the label font.
     */
    public OverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        cellSize = screenWidth / 30;

        tileBitmap0 = BitmapFactory.decodeResource(getResources(), R.drawable.cl);
        tileBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.cm);
        tileBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.cn);
        tileBitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.co);
        tileBitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.cp);
        tileBitmap5 = BitmapFactory.decodeResource(getResources(), R.drawable.cq);
        tileBitmap6 = BitmapFactory.decodeResource(getResources(), R.drawable.cr);
        tileBitmap7 = BitmapFactory.decodeResource(getResources(), R.drawable.cs);
        emptyTileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ct);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setColor(0xFF000000);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        showText = true;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Action_Man.ttf");
        textScale = Prefs.getBubbleSize(context);
    }

    private float getTouchX() {
        return touchX;
    }

    private float getTouchY() {
        return touchY;
    }


    /**
     * Repeats the layout and bitmap setup from the constructor so that a changed display size is
     * picked up; it does not invalidate the view.
     */
    private void reloadLayout() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        cellSize = screenWidth / 30;

        tileBitmap0 = BitmapFactory.decodeResource(getResources(), R.drawable.cl);
        tileBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.cm);
        tileBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.cn);
        tileBitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.co);
        tileBitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.cp);
        tileBitmap5 = BitmapFactory.decodeResource(getResources(), R.drawable.cq);
        tileBitmap6 = BitmapFactory.decodeResource(getResources(), R.drawable.cr);
        tileBitmap7 = BitmapFactory.decodeResource(getResources(), R.drawable.cs);
        emptyTileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ct);

    }

    private byte[] getLevelData() {
        return levelData;
    }

    /**
     * Must be called before setStartingLevel or any touch, because both read levelData.length
     * without a null check.
     */
    public final void setLevels(byte[] levelData) {
        this.levelData = levelData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;

        // The touched cell is found by integer division of the point by a third of the width and a
        // quarter of the height; with a width of 480, x = 200 falls in column 1.
        if (pressed) {
            double i = Math.floor(touchX / (screenWidth / 3));
            double j = Math.floor(touchY / (screenHeight / 4));
            paint.setColor(0xFFABCDEF);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.canvas.drawRect((float) i * (screenWidth / 3), (float) j * (screenHeight / 4), (float) i * (screenWidth / 3) + (screenWidth / 3), (float) j * (screenHeight / 4) + screenHeight / 4, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        // Paints over the highlight in black, then drops pressed so the light fill is not drawn on
        // later frames.
        if (released) {
            double i = Math.floor(touchX / (screenWidth / 3));
            double j = Math.floor(touchY / (screenHeight / 4));
            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.canvas.drawRect((float) i * (screenWidth / 3), (float) j * (screenHeight / 4), (float) i * (screenWidth / 3) + (screenWidth / 3), (float) j * (screenHeight / 4) + screenHeight / 4, paint);
            paint.setStyle(Paint.Style.STROKE);
            pressed = false;
        }
        // Two vertical lines split the top three quarters into three columns, and four horizontal
        // lines bound the three level rows. The bottom quarter is left without level cells.
        paint.setColor(0xFF888888);
        paint.setStrokeWidth(1f);
        canvas.drawLine((screenWidth / 3), 0, (screenWidth / 3), (screenHeight * 3) / 4, paint);
        canvas.drawLine((screenWidth * 2) / 3, 0, (screenWidth * 2) / 3, (screenHeight * 3) / 4, paint);

        canvas.drawLine(0, 0, screenWidth, 0, paint);
        canvas.drawLine(0, screenHeight / 4, screenWidth, screenHeight / 4, paint);
        canvas.drawLine(0, (screenHeight * 2) / 4, screenWidth, (screenHeight * 2) / 4, paint);
        canvas.drawLine(0, (screenHeight * 3) / 4, screenWidth, (screenHeight * 3) / 4, paint);

        // Holds up to nine levels (675 bytes). It is prefilled with -1, so slots past the end of
        // the data match no case below and draw nothing unless they are locked.
        byte[] grid = new byte[15 * 45];
        Arrays.fill(grid, (byte) -1);
        if (levelData != null) {
            // Copies only what remains after the page offset, so the last page may be partly
            // filled.
            int lengthToCopy = (levelData.length - page * BYTES_PER_LEVEL < grid.length) ? (levelData.length - page * BYTES_PER_LEVEL) : grid.length;
            System.arraycopy(levelData, page * BYTES_PER_LEVEL, grid, 0, lengthToCopy);

            // each level is 75 tiles in rows of alternating 8 and 7 tiles; levels fill a 3x3 grid
            int subGridW = 0, subGridH = 0;
            int tileCount = 0;
            // col starts at -1 so that its first increment gives column 0; shortRow is 0 for
            // 8-tile rows and 1 for 7-tile rows.
            int row = 0, col = -1;
            int shortRow = 0;
            for (int i = 0; i < grid.length; i++) {
                if (tileCount > BYTES_PER_LEVEL - 1) {
                    tileCount = 0;
                    // row is set to -1 because the wrap below increments it. The 75th tile ends a
                    // 7-tile row at col 6, so the next tile wraps to col 0 and row 0 and starts
                    // the next level with a long row.
                    row = -1;

                    subGridW++;
                    if (subGridW > 2) {
                        subGridW = 0;
                        subGridH++;
                        // After nine levels the position goes back to the top-left cell. With a
                        // 675-byte grid this is reached only after the last slot.
                        if (subGridH > 2) {
                            subGridH = 0;
                            tileCount = 0;
                            row = -1;
                        }
                    }
                }
                // A short row wraps after col 6 and a long row after col 7, which gives the 7 and
                // 8 tile counts.
                if (shortRow != 0) {
                    if (col >= 6) {
                        col = 0;
                        row++;
                        shortRow = (shortRow == 0) ? 1 : 0;
                    } else col++;
                } else {
                    if (col >= 7) {
                        col = 0;
                        row++;
                        shortRow = (shortRow == 0) ? 1 : 0;
                    } else col++;
                }

                // A tile is locked when its level's 0-based index is at least unlockedLevel; for
                // example, with unlockedLevel 3 every byte from 225 onward is drawn as an empty
                // tile.
                if (page * BYTES_PER_LEVEL + i > (OverviewActivity.unlockedLevel) * BYTES_PER_LEVEL - 1) {
                    drawTile(subGridH, subGridW, row, col, emptyTileBitmap, canvas);
                } else {
                    // Both numeric and character tile codes are accepted. Any other value draws
                    // nothing in that slot.
                    switch (grid[i]) {
                        case 0:
                        case '0':
                            drawTile(subGridH, subGridW, row, col, tileBitmap0, canvas);
                            break;
                        case 1:
                        case '1':
                            drawTile(subGridH, subGridW, row, col, tileBitmap1, canvas);
                            break;
                        case 2:
                        case '2':
                            drawTile(subGridH, subGridW, row, col, tileBitmap2, canvas);
                            break;
                        case 3:
                        case '3':
                            drawTile(subGridH, subGridW, row, col, tileBitmap3, canvas);
                            break;
                        case 4:
                        case '4':
                            drawTile(subGridH, subGridW, row, col, tileBitmap4, canvas);
                            break;
                        case 5:
                        case '5':
                            drawTile(subGridH, subGridW, row, col, tileBitmap5, canvas);
                            break;
                        case 6:
                        case '6':
                            drawTile(subGridH, subGridW, row, col, tileBitmap6, canvas);
                            break;
                        case 7:
                        case '7':
                            drawTile(subGridH, subGridW, row, col, tileBitmap7, canvas);
                            break;
                    }
                }

                tileCount++;
            }

            // Each cell gets its level number in the top-left corner and its score near the
            // bottom-left; i is the column and j is the 1-based row.
            if (showText) {
                paint.setColor(0xFFFFFFFF);
                paint.setTypeface(typeface);
                paint.setStyle(Paint.Style.FILL);
                int r;
                String label = "";
                for (int i = 0; i < 3; i++) {
                    for (int j = 1; j <= 3; j++) {
                        if (labels == null) {
                            // Level number = page + row * 3 + column + 1; it is left blank when it
                            // exceeds the number of levels in the data.
                            r = (page) + (j - 1) * 3 + i + 1;                    //cislovanie levelov
                            if (r <= levelData.length / BYTES_PER_LEVEL) label = String.valueOf(r); //ak existuje level
                            else label = "";
                        }
                        // r is reused as the 0-based index into OverviewActivity.scores, one less
                        // than the number shown above it.
                        r = (page) + (j - 1) * 3 + i;

                        // Both text sizes scale with textScale; the number is drawn one text
                        // height below the cell's top edge so that it fits inside the cell.
                        float size = 0.37f * textScale;
                        paint.setTextSize(size);
                        canvas.drawText(label, screenWidth * i / 3, (j - 1) * screenHeight / 4 + size, paint);

                        size = 0.26f * textScale;
                        paint.setTextSize(size);
                        label = "";
                        try {
                            // A score of 0 on a locked level is hidden. If this lookup or the cast
                            // throws, the label stays empty.
                            long score = (Long) OverviewActivity.scores.get(r);
                            if (score == 0 && r >= OverviewActivity.unlockedLevel)
                                label = "";
                            else label = String.valueOf(score);
                        } catch (Exception e) {
                        }
                        canvas.drawText(label, screenWidth * i / 3 + 5, screenHeight * j / 4 - 5, paint);
                    }
                }
            }
        } else if (alert == null) {
            // With no level data only the grid lines are drawn and this alert is shown, once.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setMessage(R.string.bC).setCancelable(false).setNegativeButton(R.string.S, new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            alert = alertDialog.create();
            alert.setTitle(R.string.N);
            alert.show();
        }
    }


    // draws one tile; odd rows are shifted by half a cell
    private void drawTile(int levelRow, int levelColumn, int row, int column, Bitmap bitmap, Canvas canvas) {

        // Rows alternate in length, and because row starts at 0 for each level, the odd rows are
        // always the 7-tile ones.
        boolean oddRow = row % 2 == 1;

        // x = column-block offset + column * cellSize + 1.5 cells; for a width of 480 (cellSize
        // 16), column block 1, column 2, this is 160 + 32 + 24 = 216, and 224 on an odd row.
        float x = (screenWidth / 3) * levelColumn + cellSize * column + (cellSize * 3) / 2;
        float y = (screenHeight / 4) * levelRow + cellSize * row + cellSize;

        // Half a cell uses integer division, so an odd cellSize rounds the shift down.
        canvas.drawBitmap(bitmap, oddRow ? x + cellSize / 2 : x, y, paint);
    }


    /**
     * Negative values go to 0, and values at or beyond the level count are ignored and leave page
     * unchanged; levelData must already be set.
     */
    public final void setStartingLevel(int level) {
        if (level < 0) page = 0;
        else if (level < (levelData.length / BYTES_PER_LEVEL)) page = level;
    }

    final public int getStartingLevel() {
        return page;
    }


    /**
     * While clickable is false every event is consumed and ignored. When it is true, only down and
     * up cause a redraw.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        if (clickable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchX = event.getX();
                    touchY = event.getY();
                    beginPress();
                    break;
                case MotionEvent.ACTION_UP:
                    // Uses the coordinates recorded on ACTION_DOWN, so the cell where the finger
                    // first touched is chosen, not the one where it lifted.
                    openLevelAt(touchX, touchY);
                    break;
                default:
                    return true;
            }
            invalidate();
        }
        // Returning true even when the view is not clickable keeps receiving the rest of each
        // gesture.
        return true;
    }

    private void beginPress() {
        pressed = true;
        released = false;
    }

    private void openLevelAt(final float touchX, final float touchY) {
        released = true;
        double i = Math.floor(touchX / (screenWidth / 3));
        double j = Math.floor(touchY / (screenHeight / 4));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStyle(Paint.Style.STROKE);
        // Converts the cell to a 1-based level: column + row * 3 + 1 + page; for example, column 2
        // in row 1 with page 0 gives level 6.
        final int lvl = (int) (i + j * 3.0 + 1.0 + page);
        // selectedLevel is updated for any existing level before the row and lock checks, so a tap
        // in the bottom quarter can change it without opening anything.
        if (lvl <= levelData.length / BYTES_PER_LEVEL) {
            selectedLevel = lvl;
            // Only the top three rows hold levels; locked levels show a message instead of the
            // dialog.
            if (touchY < (screenHeight * 3) / 4) {
                if (lvl <= OverviewActivity.unlockedLevel) {
                    showLevelDialog(lvl);
                } else Constants.showDialog(context, R.string.bh);
            }
        }
    }

    /**
     * Touches stay disabled until the D button re-enables them, so a second dialog cannot open
     * behind this one. The context must be an OverviewActivity for the R button.
     */
    private void showLevelDialog(int level) {
        setClickable(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View textEntryView = inflater.inflate(R.layout.ap, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(textEntryView).create();
        dialog.setCancelable(false);
        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Action_Man.ttf");
        ((Button) textEntryView.findViewById(R.id.R)).setTypeface(mTypeface);
        ((Button) textEntryView.findViewById(R.id.D)).setTypeface(mTypeface);
        ((TextView) textEntryView.findViewById(R.id.cF)).setTypeface(mTypeface);
        ((TextView) textEntryView.findViewById(R.id.cL)).setTypeface(mTypeface);
        ((TextView) textEntryView.findViewById(R.id.cJ)).setTypeface(mTypeface);
        ((TextView) textEntryView.findViewById(R.id.cM)).setTypeface(mTypeface);
        ((TextView) textEntryView.findViewById(R.id.cK)).setTypeface(mTypeface);
        ((TextView) textEntryView.findViewById(R.id.cd)).setTypeface(mTypeface);

        // R forwards a positive-button click to OverviewActivity.onClick, then dismisses the
        // dialog and finishes the activity; touches are not re-enabled on this path.
        textEntryView.findViewById(R.id.R).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OverviewActivity) context).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
                ((OverviewActivity) context).finish();
            }
        });
        textEntryView.findViewById(R.id.D).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClickable(true);
                dialog.dismiss();
            }
        });

        // The database takes 0-based level indexes, so level 1 is queried as 0, together with the
        // current theme.
        long highscore = DB.getScore(context, level - 1, OverviewActivity.theme);
        HighScore score = DB.getHighScore(context, level - 1, OverviewActivity.theme);
        // A stored score of 0 hides the five result lines and leaves only the title line.
        if (highscore == 0) {
            textEntryView.findViewById(R.id.cF).setVisibility(View.GONE);
            textEntryView.findViewById(R.id.cL).setVisibility(View.GONE);
            textEntryView.findViewById(R.id.cJ).setVisibility(View.GONE);
            textEntryView.findViewById(R.id.cM).setVisibility(View.GONE);
            textEntryView.findViewById(R.id.cK).setVisibility(View.GONE);
        } else {
            ((TextView) textEntryView.findViewById(R.id.cF)).setText(context.getString(R.string.R, score.getShots()));
            ((TextView) textEntryView.findViewById(R.id.cL)).setText(context.getString(R.string.cB, LevelManager.formatTime(score.getTime())));
            ((TextView) textEntryView.findViewById(R.id.cJ)).setText(context.getString(R.string.bW, score.getShots() == 0 ? 0 : (700 - score.getShots() * 5)));
            // The bonus is the high score minus the shot score (700 - shots * 5), given only when
            // time is at most 180 and never below 0; for example, 20 shots and a score of 750 give
            // 600 and a bonus of 150.
            long bonus = 0;
            if (score.getTime() > 180)
                bonus = 0;
            else
                bonus = (highscore - (700 - score.getShots() * 5));
            if (bonus < 0) bonus = 0;
            ((TextView) textEntryView.findViewById(R.id.cM)).setText(context.getString(R.string.cA, bonus));
            ((TextView) textEntryView.findViewById(R.id.cK)).setText(context.getString(R.string.bY, highscore));
        }
        ((TextView) textEntryView.findViewById(R.id.cd)).setText(context.getString(R.string.bA, level));
        // The title line always shows the level number, whether or not a score exists.
        dialog.show();

    }


    private void setLabels(int[] labels) {
        this.labels = labels;
    }

    private int[] getLabels() {
        return labels;
    }

    @Override
    public boolean isClickable() {
        return clickable;
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

}

/*
 * Draws up to nine custom levels as a 3x3 grid of small hex boards and turns taps into level
 * selection. Level data is a flat byte array of 75 tiles per level, and pageIndex counts the
 * levels skipped. onDraw copies nine levels from that offset and places each tile by level cell,
 * tile row and column. Touches paint highlight and selection rectangles into an off-screen overlay
 * that onDraw draws first. selectCell then maps the cell to a level number and opens a dialog that
 * can start play. setLevelData must come before setPageIndex or any tap, since both read
 * levelData's length.
 */
package sk.dorvaro.hexagon.customlevels.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import sk.dorvaro.flowerbuster.R;
import sk.dorvaro.hexagon.customlevels.LevelManager;
import sk.dorvaro.hexagon.customlevels.overview.OverviewActivity;

public class OverviewView extends View
{
	protected Context context;
	
	/**
	 * Each level is 75 tile bytes: ten rows alternating 8 and 7 tiles (5 × 15). Nine levels fill a
	 * page, hence the 675-byte snapshot in onDraw.
	 */
	protected static final int BYTES_PER_LEVEL = 75;
	/**
	 * Static, so every instance shares the metrics last read by updateScreenMetrics; these values
	 * are only defaults until the first construction.
	 */
	protected static int screenWidth = 320;
	protected static int screenHeight = 480;
	/**
	 * Tile spacing in pixels, set to screenWidth/30 (10 at a width of 320); drawTile offsets tiles
	 * by multiples of it.
	 */
	protected static int margin = 10;

	protected Bitmap overlayBitmap; // tells which field was touched
	protected Canvas overlayCanvas;
	
	/**
	 * Static icons for tile values 0 to 7, decoded again each time a view is constructed.
	 */
	protected static Bitmap tileIcon0;
	protected static Bitmap tileIcon1;
	protected static Bitmap tileIcon2;
	protected static Bitmap tileIcon3;
	protected static Bitmap tileIcon4;
	protected static Bitmap tileIcon5;
	protected static Bitmap tileIcon6;
	protected static Bitmap tileIcon7;

	protected byte[] levelData;
	protected int selectedLevel = -1; // [1 .. levelData.length / BYTES_PER_LEVEL]
	protected int[] levelLabels;
	protected Paint linePaint;
	protected Paint bitmapPaint;
	/**
	 * Touches are ignored until setClickable(true).
	 */
	protected boolean clickable = false;
	/**
	 * Number of levels skipped before the top-left cell, not a page number: cell n (0..8) shows
	 * level pageIndex + n + 1.
	 */
	protected int pageIndex = 0;
	
	protected boolean showLabels;
	
	/**
	 * Position of the last ACTION_DOWN; ACTION_UP selects using this rather than where the finger
	 * lifted.
	 */
	protected float touchDownX = 0;
	protected float touchDownY = 0;
	
	private Typeface typeface;
	
	public OverviewView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		
		// Must run before the overlay is created, since the bitmap size comes from the metrics
		// read here.
		updateScreenMetrics();

		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.MITER);
		linePaint.setStrokeCap(Paint.Cap.SQUARE);
		linePaint.setColor(0xffffffff);

		// Covers only the top three quarters, the 3x3 grid whose cells are screenWidth/3 by
		// screenHeight/4.
		overlayBitmap = Bitmap.createBitmap(screenWidth, screenHeight*3/4, Bitmap.Config.ARGB_8888); 
		overlayCanvas = new Canvas(overlayBitmap);
		bitmapPaint = new Paint(Paint.DITHER_FLAG); 
		showLabels = true;
		
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Action_Man.ttf");
	}

	private void updateScreenMetrics()
	{
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		margin = screenWidth/30;
		
		tileIcon0 = BitmapFactory.decodeResource(getResources(), R.drawable.cl);
		tileIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.cm);
		tileIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.cn);
		tileIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.co);
		tileIcon4 = BitmapFactory.decodeResource(getResources(), R.drawable.cp);
		tileIcon5 = BitmapFactory.decodeResource(getResources(), R.drawable.cq);
		tileIcon6 = BitmapFactory.decodeResource(getResources(), R.drawable.cr);
		tileIcon7 = BitmapFactory.decodeResource(getResources(), R.drawable.cs);
	}

	/**
	 * Kept as passed; its length divided by 75 is the level count used by labels, page bounds and
	 * selection.
	 */
	public final void setLevelData(byte[] data)
	{
		levelData = data;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint); // Highlight selected area
		
		// Draw the grid
		linePaint.setColor(getResources().getColor(R.color.ak));
		linePaint.setStrokeWidth(1);
		canvas.drawLine(screenWidth/3, 0, screenWidth/3, screenHeight*3/4, linePaint);
		canvas.drawLine(screenWidth*2/3, 0, screenWidth*2/3, screenHeight*3/4, linePaint);
		canvas.drawLine(0, screenHeight/4, screenWidth, screenHeight/4, linePaint);
		canvas.drawLine(0, screenHeight*2/4, screenWidth, screenHeight*2/4, linePaint);
		canvas.drawLine(0, screenHeight*3/4, screenWidth, screenHeight*3/4, linePaint);
		
		linePaint.setColor(0xffffffff);
		// Filled with -1 so slots past the end of the data match no case in the switch and draw
		// nothing.
		byte level_snapshot[] = new byte[675];
		Arrays.fill(level_snapshot, (byte)-1);
		
		if(levelData != null)
		{
			// Copies at most nine levels; near the end only the remaining bytes are copied, e.g. 4
			// levels left copies 300 bytes.
			int bytes_left = (levelData.length - pageIndex*BYTES_PER_LEVEL < 675) ? (levelData.length - pageIndex*BYTES_PER_LEVEL) : 675;
			System.arraycopy(levelData, pageIndex*BYTES_PER_LEVEL, level_snapshot, 0, bytes_left);
			
			int pageRow = 0, pageCol = 0; // position of the level within the page
			int rowcount = 0; // tile row within the level
			int x = -1; // tile position within the row (incremented before use)
			boolean oddRow = false; // even rows have 8 tiles, odd rows have 7
			for(int tile = 0; tile < 675; ++tile)
			{
				if(tile > 0 && tile % BYTES_PER_LEVEL == 0) // BYTES_PER_LEVEL tiles have been drawn
				{
					// Set to -1 because the row step below increments it: tile 75 follows row 9,
					// an odd row ending at x=6, so x wraps to 0 and rowcount to 0 for the new
					// level.
					rowcount = -1;
					++pageCol;
					if(pageCol > 2) // each page has 3x3 levels
					{
						pageCol = 0; // a new row has been reached in levels
						++pageRow;
						if(pageRow > 2)
						{
							pageRow = 0;
						}
					}
				}
				
				// x starts at -1 so the first tile lands on 0: tiles 0-7 take x 0-7 in row 0, then
				// tile 8 wraps to x 0 of row 1, which holds tiles 8-14.
				if(oddRow)
				{
					if(x >= 6)
					{
						x = 0; // a new row has been reached in tiles
						++rowcount;
						oddRow = !oddRow;
					}
					else
					{
						++x;
					}
				}
				else
				{
					if(x >= 7)
					{
						x = 0; // a new row has been reached in tiles
						++rowcount;
						oddRow = !oddRow;
					}
					else
					{
						++x;
					}
				}
				
				// Raw values 0-7 and ASCII digits '0'-'7' select the same icon, so data in either
				// form draws; any other byte, including the -1 filler, is skipped.
				switch(level_snapshot[tile])
				{
				case 0:
					
				case '0':
					drawTile(pageRow, pageCol, rowcount, x, tileIcon0, canvas);
					break;
					
				case 1:
					
				case '1':
					drawTile(pageRow, pageCol, rowcount, x, tileIcon1, canvas);
					break;
					
				case 2:
					
				case '2':
					drawTile(pageRow, pageCol, rowcount, x, tileIcon2, canvas);
					break;
					
				case 3:
					
				case '3':
					drawTile(pageRow, pageCol, rowcount, x, tileIcon3, canvas);
					break;
					
				case 4:
					
				case '4':
					drawTile(pageRow, pageCol, rowcount, x, tileIcon4, canvas);
					break;
					
				case 5:
					
				case '5':
					drawTile(pageRow, pageCol, rowcount, x, tileIcon5, canvas);
					break;
					
				case 6:
					
				case '6':
					drawTile(pageRow, pageCol, rowcount, x, tileIcon6, canvas);
					break;
					
				case 7:
					
				case '7':
					drawTile(pageRow, pageCol, rowcount, x, tileIcon7, canvas);
					break;
				}
			}
			
			if(showLabels)
			{
				// Text size is a sixteenth of the screen height, and each label's baseline sits
				// one text size below its cell's top-left corner.
				int fs = screenHeight/16;
				linePaint.setTextSize(fs);
				linePaint.setTypeface(typeface);
	
				for(int col = 0; col < 3; ++col)
				{
					for(int row = 1; row <= 3; ++row)
					{
						String level = "";
						// Without labels, cells are numbered by position from pageIndex + 1, left
						// to right then top to bottom; numbers past the level count stay blank.
						if(levelLabels == null)
						{
							int lnum = pageIndex + (row-1)*3 + col + 1;
							level = String.valueOf(lnum);
							if(lnum > levelData.length/BYTES_PER_LEVEL)
							{
								level = "";
							}
						}
						else
						{
							if(levelLabels.length > pageIndex + (row-1)*3 + col)
							{
								// The += appends the int sum, so labels are shown one-based: a
								// stored 4 prints 5. Cells past the array's end stay blank.
								level += levelLabels[pageIndex + (row-1)*3 + col] + 1;
							}
						}
						
						canvas.drawText(level, col*screenWidth/3, (row-1)*screenHeight/4 + fs, linePaint);
					}
				}
			}
		}
		else
		{
			// Shown on every draw while levelData is null, in place of tiles and labels.
			Toast.makeText(context, R.string.bC, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * row and col pick the level cell; rowcount and x pick the tile inside it. At width 320 (cell
	 * 106, margin 10), col 1 and x 2 on an even row give absX = 106 + 20 + 15 = 141. Odd rows add
	 * margin/2 so rows interlock like a hex grid.
	 */
	private void drawTile(int row, int col, int rowcount, int x, Bitmap tile, Canvas canvas)
	{
		float absX = (screenWidth/3)*col + margin*x + margin*3/2;
		float absY = (screenHeight/4)*row + margin*rowcount + margin;
		
		if(rowcount % 2 == 1) // odd rows
		{
			absX += margin/2;
		}
		
		canvas.drawBitmap(tile, absX, absY, linePaint);
	}
	
	public final void setPageIndex(int index)
	{
		// Requires levelData to be set. Indexes in [0, level count) are taken, negatives clamp to
		// 0, and larger values leave pageIndex unchanged.
		if(index >= 0 && index < levelData.length/BYTES_PER_LEVEL)
		{
			pageIndex = index;
		}
		else if(index < 0)
		{
			pageIndex = 0;
		}
	}
	
	public final int getPageIndex()
	{
		return pageIndex;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns true even when not clickable, so the view consumes every touch sequence.
		if(clickable)
		{
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				touchDownX = event.getX();
				touchDownY = event.getY();
				highlightCell(touchDownX, touchDownY);
				invalidate();
				break;
			// Uses the down position, so a finger that slides into another cell still selects the
			// cell first pressed.
			case MotionEvent.ACTION_UP:
				selectCell(touchDownX, touchDownY);
				invalidate();
				break;
			}
		}
		
		return true;
	}
	
	/**
	 * Paints a translucent fill over the touched cell in the overlay; on ACTION_UP selectCell
	 * paints the same cell opaque black.
	 */
	private void highlightCell(float x, float y)
	{
		double column = Math.floor(x / (screenWidth/3));
		double row = Math.floor(y / (screenHeight/4));

		linePaint.setColor(0xaadeac35);
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		overlayCanvas.drawRect((float)column*(screenWidth/3), (float)row*(screenHeight/4), (float)column*(screenWidth/3) + screenWidth/3, (float)row*(screenHeight/4) + screenHeight/4, linePaint);
		linePaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * ChooseDownloadLevelView overrides this to report the level to its activity instead of
	 * opening the dialog.
	 */
	protected void selectCell(float x, float y)
	{
		double column = Math.floor(x / (screenWidth/3));
		double row = Math.floor(y / (screenHeight/4));

		linePaint.setColor(0xff000000);
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		overlayCanvas.drawRect((float)column*(screenWidth/3), (float)row*(screenHeight/4), (float)column*(screenWidth/3) + screenWidth/3, (float)row*(screenHeight/4) + screenHeight/4, linePaint);
		linePaint.setStyle(Paint.Style.STROKE);

		// For example, the centre cell gives 3*1 + 1 + 1 = 5, plus pageIndex.
		int level = (int) (3*row + column + 1 + pageIndex);
		// discard touches when pressed empty fields
		if(level > levelData.length/BYTES_PER_LEVEL)
		{
			return;
		}
		
		selectedLevel = level;
		// A tap in the bottom quarter, below the grid, still sets selectedLevel if within the
		// level count, but opens no dialog.
		if(y < screenHeight*3/4)
		{
			showLevelDialog(level);
		}
	}
	
	/**
	 * Builds a cancelable two-button dialog whose title is formatted with lnum.
	 */
	private void showLevelDialog(final int lnum)
	{
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.ar, null);
		
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Action_Man.ttf");
		((TextView)dialogView.findViewById(R.id.cU)).setTypeface(typeface);
		((TextView)dialogView.findViewById(R.id.cE)).setTypeface(typeface);
		((Button)dialogView.findViewById(R.id.R)).setTypeface(typeface);
		((Button)dialogView.findViewById(R.id.D)).setTypeface(typeface);
		
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();
		dialog.setCancelable(true);

		((Button)dialogView.findViewById(R.id.R)).setText(R.string.bI);
		dialogView.findViewById(R.id.R).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// commit writes synchronously, so the values are stored before the game activity
				// is started.
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
				prefs.putInt("theme", 999);
				prefs.putBoolean("999theme_saved", false);
				prefs.commit();
				
				Intent intent = new Intent("sk.dorvaro.flowerbuster.GAME_CUSTOM");
				intent.putExtra("levels", LevelManager.getLevels(context));
				// startingLevel is zero-based, hence lnum - 1.
				intent.putExtra("startingLevel", lnum-1);
				context.startActivity(intent);
				((OverviewActivity)context).finish();
				dialog.dismiss();
			}
		});
		
		((Button)dialogView.findViewById(R.id.D)).setText(R.string.S);
		dialogView.findViewById(R.id.D).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Makes the view clickable again before closing.
				setClickable(true);
				dialog.dismiss();
			}
		});

		((TextView)dialogView.findViewById(R.id.cU)).setText(context.getString(R.string.bA, lnum));
		((TextView)dialogView.findViewById(R.id.cE)).setText(R.string.bB);
		
		dialog.show();
	}
	
	public final void setLevelLabels(int[] labels)
	{
		levelLabels = labels;
	}
	
	public final int[] getLevelLabels()
	{
		return levelLabels;
	}
	
	@Override
	public boolean isClickable()
	{
		return clickable;
	}
	
	@Override
	public void setClickable(boolean clickable)
	{
		this.clickable = clickable;
	}
}

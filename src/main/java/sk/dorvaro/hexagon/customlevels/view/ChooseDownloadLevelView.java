/*
 * Reuses the level grid's drawing and touch tracking, changing only what a released tap does: the
 * chosen one-based level number goes to the hosting ChooseDownloadLevelActivity instead of opening
 * the base class's play dialog.
 */
package sk.dorvaro.hexagon.customlevels.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import sk.dorvaro.hexagon.customlevels.overview.ChooseDownloadLevelActivity;

public class ChooseDownloadLevelView extends OverviewView
{
	public ChooseDownloadLevelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		showLabels = true;
	}
	
	@Override
	protected final void selectCell(float x, float y)
	{
		double column = Math.floor(x / (screenWidth/3));
		double row = Math.floor(y / (screenHeight/4));

		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linePaint.setColor(0xff000000);
		overlayCanvas.drawRect((float)column*(screenWidth/3), (float)row*(screenHeight/4), (float)column*(screenWidth/3) + screenWidth/3, (float)row*(screenHeight/4) + screenHeight/4, linePaint);
		linePaint.setStyle(Paint.Style.STROKE);

		int level = (int) (3*row + column + 1 + pageIndex);
		// discard touches when pressed empty fields
		if(level > levelData.length/BYTES_PER_LEVEL)
		{
			return;
		}
		
		selectedLevel = level;
		// As in the base class, a tap in the bottom quarter below the grid records the level but
		// notifies nothing. The context must be a ChooseDownloadLevelActivity or the cast throws.
		if(y < screenHeight*3/4)
		{
			((ChooseDownloadLevelActivity)context).onLevelSelected(level);
		}
	}
}

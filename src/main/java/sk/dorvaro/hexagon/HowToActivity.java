/*
 * Shows the how-to screen with no title bar, puts one asset font on nine text views and animates
 * the screen in each time it becomes visible. onCreate only installs the layout. onStart applies
 * the fonts, gives view Y a slide-in and the nine text views one shared fade-in, then starts them.
 * onStart and onStop open and close a Flurry session in pairs.
 */
package sk.dorvaro.hexagon;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import sk.dorvaro.flowerbuster.R;

public class HowToActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, because Android rejects
		// window feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.I);
	}
	
    @Override
    protected void onStart() {
        // Fonts and animations are set here rather than in onCreate, so they run again each time
        // the activity returns to the foreground.
        super.onStart();
        //start flurry session
        FlurryAgent.onStartSession(this);
        
        // set fonts
        Typeface action_man = Typeface.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
        ((TextView) findViewById(R.id.cu)).setTypeface(action_man);
        ((TextView) findViewById(R.id.cw)).setTypeface(action_man);
        ((TextView) findViewById(R.id.cs)).setTypeface(action_man);
        ((TextView) findViewById(R.id.ct)).setTypeface(action_man);
        ((TextView) findViewById(R.id.cv)).setTypeface(action_man);
        ((TextView) findViewById(R.id.cx)).setTypeface(action_man);
        ((TextView) findViewById(R.id.cA)).setTypeface(action_man);
        ((TextView) findViewById(R.id.cz)).setTypeface(action_man);
        ((TextView) findViewById(R.id.cy)).setTypeface(action_man);
        
        // load anims
        Animation leftSlideIn = AnimationUtils.loadAnimation(this, R.anim.m);
        Animation leftFadeIn = AnimationUtils.loadAnimation(this, R.anim.o);
        
        // set anims on objects
        findViewById(R.id.Y).setAnimation(leftSlideIn);
        
        // All nine text views get the same Animation object, so they share one timeline, while Y
        // has its own slide-in.
        findViewById(R.id.cu).setAnimation(leftFadeIn);
        findViewById(R.id.cw).setAnimation(leftFadeIn);
        findViewById(R.id.cA).setAnimation(leftFadeIn);
        findViewById(R.id.cs).setAnimation(leftFadeIn);
        findViewById(R.id.cv).setAnimation(leftFadeIn);
        findViewById(R.id.ct).setAnimation(leftFadeIn);
        findViewById(R.id.cx).setAnimation(leftFadeIn);
        findViewById(R.id.cz).setAnimation(leftFadeIn);
        findViewById(R.id.cy).setAnimation(leftFadeIn);
        
        // start anim
        findViewById(R.id.Y).getAnimation().startNow();
        
        // Each startNow resets the shared animation's start time to now, so the fade-in runs for
        // all nine views from the last of these calls.
        findViewById(R.id.cu).getAnimation().startNow();
        findViewById(R.id.cw).getAnimation().startNow();
        findViewById(R.id.cA).getAnimation().startNow();
        findViewById(R.id.cs).getAnimation().startNow();
        findViewById(R.id.cv).getAnimation().startNow();
        findViewById(R.id.ct).getAnimation().startNow();
        findViewById(R.id.cx).getAnimation().startNow();
        findViewById(R.id.cz).getAnimation().startNow();
        findViewById(R.id.cy).getAnimation().startNow();
    }
    
    @Override
    protected void onStop() {
        // Ends the Flurry session that onStart opened, so each start is matched by one end.
        super.onStop();
        //stop flurry session
        FlurryAgent.onEndSession(this);
    }
}

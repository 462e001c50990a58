/*
 * Shows an about screen: onCreate fills the title with the app name and version and fills three
 * lists from string-array resources, and onStart applies a font from assets, opens an analytics
 * session and wires the web, email and link buttons. onStop ends the analytics session that
 * onStart opened, so the two calls stay paired for each visible period. getVersionName is static
 * and is also used by the email button to tag its subject line.
 */
package sk.dorvaro.hexagon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import sk.dorvaro.flowerbuster.R;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature can't be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		CharSequence txt;
		txt = getResources().getText(R.string.about_text);
		((TextView) findViewById(R.id.about_text)).setText(txt);
		// The title reads as the app name, a space, then the version name; if the lookup fails,
		// getVersionName returns null and the concatenation shows the text "null".
		txt = getResources().getString(R.string.app_name) + " "
				+ getVersionName(this);
		((TextView) findViewById(R.id.about_title)).setText(txt);
		((TextView) findViewById(R.id.about_list_third)).setText(joinTextArray(R.array.about_list_third));
		((TextView) findViewById(R.id.about_list_second)).setText(joinTextArray(R.array.about_list_second));
		((TextView) findViewById(R.id.about_list_first)).setText(joinTextArray(R.array.about_list_first));
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		// The font is loaded from assets on each start, so it is rebuilt every time the screen
		// becomes visible.
		Typeface tf = Typeface
				.createFromAsset(getAssets(), "fonts/Action_Man.ttf");
		((TextView) findViewById(R.id.about_title)).setTypeface(tf);
		((TextView) findViewById(R.id.about_text)).setTypeface(tf);
		((TextView) findViewById(R.id.about_heading_second)).setTypeface(tf);
		((TextView) findViewById(R.id.about_list_second)).setTypeface(tf);
		((TextView) findViewById(R.id.about_heading_first)).setTypeface(tf);
		((TextView) findViewById(R.id.about_list_first)).setTypeface(tf);
		((TextView) findViewById(R.id.about_heading_third)).setTypeface(tf);
		((TextView) findViewById(R.id.about_list_third)).setTypeface(tf);
		((TextView) findViewById(R.id.email_button)).setTypeface(tf);
		((TextView) findViewById(R.id.web_button)).setTypeface(tf);
		findViewById(R.id.web_button)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.setData(Uri.parse("http://m.flowerdev.example/"));
						startActivity(intent);
					}
				});
		findViewById(R.id.email_button)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// EXTRA_EMAIL takes a String array, even for a single recipient.
						String aEmailList[] = { getString(R.string.contact_email) };
						Intent em = new Intent(Intent.ACTION_SEND);
						em.putExtra(Intent.EXTRA_TEXT, "");
						em.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)
								+ " " + getVersionName(AboutActivity.this));
						em.putExtra(android.content.Intent.EXTRA_EMAIL,
								aEmailList);
						// The message/rfc822 type narrows the chooser to apps that handle email.
						em.setType("message/rfc822");
						startActivity(Intent.createChooser(em,
								getString(R.string.email_chooser_title)));
					}
				});
		findViewById(R.id.link_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.link_url)));
				startActivity(intent);
			}
		});
	}

	/**
	 * Takes the package name from a ComponentName built on the context's own class and asks the
	 * PackageManager for that package's info; returns null when the package isn't found.
	 */
	static public String getVersionName(Context context) {
		String retval = null;
		try {
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			retval = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return retval;
	}

	/**
	 * Same lookup as getVersionName, but returns the package name, or null on failure.
	 */
	private static String getAppPackage(Context context) {
		String retval = null;
		try {
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			retval = pinfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return retval;
	}

	/**
	 * Appends each item followed by a newline, so the result ends with one: {"a","b"} gives
	 * "a\nb\n", and an empty array gives an empty string.
	 */
	private String joinTextArray(int aResource) {
		String retval = "";
		CharSequence[] str_arr;
		str_arr = getResources().getTextArray(aResource);
		for (int i = 0; i < str_arr.length; i++) {
			retval += str_arr[i].toString() + "\n";
		}
		return retval;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}

}

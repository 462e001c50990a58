/*
 * Handles crash reports in three steps. init installs one shared instance as the default
 * uncaught-exception handler. uncaughtException writes the version and stack trace into a
 * timestamped file in the app's files folder and then passes the crash to the handler that was
 * installed earlier. hasReports, sendReports and deleteReports later find those files by their
 * suffix. Every method relies on the context that init stored, so init must run first.
 */
package sk.dorvaro.hexagon.helper;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import sk.dorvaro.flowerbuster.BuildConfig;
import sk.dorvaro.flowerbuster.R;

/**
 * Writes each crash to a report file in the app's files, then hands the crash on to the handler
 * that was installed before. The menu offers waiting reports for sending by mail.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static final String REPORT_SUFFIX = ".stacktrace";
	private static final ErrorReporter instance = new ErrorReporter();

	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;

	public static ErrorReporter getInstance() {
		return instance;
	}

	/**
	 * Keeps the context and installs the handler once; later calls only replace the context.
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		// Without this check a second init would record this object as its own previous handler,
		// and a crash would then recurse through uncaughtException without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		try {
			// The name is the crash time in milliseconds plus the suffix that getReports filters
			// on.
			FileWriter writer = new FileWriter(new File(context.getFilesDir(), System.currentTimeMillis() + REPORT_SUFFIX));
			writer.write("Version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n" + trace);
			writer.close();
		} catch (IOException ignored) {
		}
		// Runs even when writing the report failed, so the earlier handler still gets the crash.
		// When no earlier handler existed the method simply returns.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, e);
		}
	}

	private File[] getReports() {
		File[] reports = context.getFilesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(REPORT_SUFFIX);
			}
		});
		// listFiles yields null when the folder cannot be listed, so callers always get an array,
		// which may be empty.
		return reports == null ? new File[0] : reports;
	}

	public boolean hasReports() {
		return getReports().length > 0;
	}

	/**
	 * Starts a mail to the contact address holding every report, then deletes them.
	 */
	public void sendReports(Context context) {
		StringBuilder body = new StringBuilder();
		for (File report : getReports()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(report));
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line).append('\n');
				}
				reader.close();
			} catch (IOException ignored) {
			}
			// A blank line after each report keeps the reports apart in the mail body. A report
			// that fails to read contributes only the lines read before the failure.
			body.append('\n');
		}
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("message/rfc822");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.contact_email) });
		mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + context.getString(R.string.aw));
		mail.putExtra(Intent.EXTRA_TEXT, body.toString());
		context.startActivity(mail);
		// Reports are deleted as soon as the mail activity is started, not once the mail is sent.
		deleteReports();
	}

	public void deleteReports() {
		for (File report : getReports()) {
			report.delete();
		}
	}
}

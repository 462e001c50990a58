/*
 * Stores the best result of each level, per theme, in one SQLite table keyed by theme and level.
 * Every public method goes through db, which reopens the shared helper when needed, so callers
 * never have to call open first. The save methods first insert an all-zero row if none exists,
 * then update it only when the new value is strictly better. The read methods sum columns, so a
 * missing row reads as zero.
 */
package sk.dorvaro.hexagon.highscores;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The best result of each level, per theme. level_time holds the best score that the result
 * dialog files as the level's time; score, shots and time hold the best result itself.
 */
public class DB extends SQLiteOpenHelper {
	/**
	 * Shared by all the static methods. It is closed and replaced whenever the application context
	 * changes.
	 */
	private static DB helper;
	private final Context context;

	private DB(Context context) {
		super(context, "scores.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The primary key on (theme, level) is what lets addRow's INSERT OR IGNORE create at most
		// one row per level.
		db.execSQL("CREATE TABLE scores (theme INTEGER NOT NULL, level INTEGER NOT NULL,"
				+ " level_time INTEGER NOT NULL DEFAULT 0, score INTEGER NOT NULL DEFAULT 0,"
				+ " shots INTEGER NOT NULL DEFAULT 0, time INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (theme, level))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Opens the database for the calls after it. Each call opens it too, when the app's context
	 * changed or nothing opened it yet.
	 */
	public static synchronized void open(Context context) {
		Context app = context.getApplicationContext();
		// Contexts are compared by identity, so a different Application instance always gets a new
		// helper.
		if (helper == null || helper.context != app) {
			if (helper != null) {
				helper.close();
			}
			helper = new DB(app);
		}
	}

	private static SQLiteDatabase db(Context context) {
		open(context);
		return helper.getWritableDatabase();
	}

	private static String[] args(Object... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}

	/**
	 * COALESCE turns a sum over no rows into 0. So the single-row reads, such as getScore for a
	 * level never played, return 0 rather than failing on a null.
	 */
	private static long sum(Context context, String column, String where, String[] args) {
		return DatabaseUtils.longForQuery(db(context),
				"SELECT COALESCE(SUM(" + column + "), 0) FROM scores WHERE " + where, args);
	}

	private static void addRow(Context context, int level, int theme) {
		db(context).execSQL("INSERT OR IGNORE INTO scores (theme, level) VALUES (?, ?)", args(theme, level));
	}

	public static void resetTheme(Context context, int theme) {
		db(context).execSQL("DELETE FROM scores WHERE theme = ?", args(theme));
	}

	public static long getLevelTime(Context context, int level, int theme) {
		return sum(context, "level_time", "theme = ? AND level = ?", args(theme, level));
	}

	/**
	 * Keeps the higher of the stored value and the one given.
	 */
	public static void saveLevelTime(Context context, int level, int theme, long value) {
		addRow(context, level, theme);
		// With 500 stored, saving 450 changes nothing and saving 600 stores 600. A new row starts
		// at 0, so a value of 0 or less is never written.
		db(context).execSQL("UPDATE scores SET level_time = ? WHERE theme = ? AND level = ? AND level_time < ?",
				args(value, theme, level, value));
	}

	public static long getTotalTime(Context context, int theme) {
		return sum(context, "level_time", "theme = ?", args(theme));
	}

	/**
	 * Keeps the given result when it scores higher than the stored one.
	 */
	public static void saveScore(Context context, int level, int theme, HighScore score) {
		addRow(context, level, theme);
		// Shots and time are replaced together with the score, and only when the new score is
		// strictly higher, so a tie keeps the older result.
		db(context).execSQL("UPDATE scores SET score = ?, shots = ?, time = ? WHERE theme = ? AND level = ? AND score < ?",
				args(score.getScore(), score.getShots(), score.getTime(), theme, level, score.getScore()));
	}

	public static HashMap<Integer, Long> loadScores(Context context, int theme) {
		HashMap<Integer, Long> scores = new HashMap<Integer, Long>();
		// Only levels with a stored row appear in the map, keyed by level number.
		Cursor cursor = db(context).rawQuery("SELECT level, score FROM scores WHERE theme = ?", args(theme));
		while (cursor.moveToNext()) {
			scores.put(cursor.getInt(0), cursor.getLong(1));
		}
		cursor.close();
		return scores;
	}

	public static long getLevelScore(Context context, int theme) {
		return sum(context, "score", "theme = ?", args(theme));
	}

	public static long getScore(Context context, int level, int theme) {
		return sum(context, "score", "theme = ? AND level = ?", args(theme, level));
	}

	/**
	 * A zero result where nothing is stored.
	 */
	public static HighScore getHighScore(Context context, int level, int theme) {
		Cursor cursor = db(context).rawQuery("SELECT shots, time, score FROM scores WHERE theme = ? AND level = ?",
				args(theme, level));
		// The HighScore constructor takes shots, time and score, which matches the column order of
		// the query above.
		HighScore score = cursor.moveToFirst() ? new HighScore(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2))
				: new HighScore(0, 0, 0);
		cursor.close();
		return score;
	}
}

/*
 * Tracks the level in play in static state. load or restore begins a record, start and setPaused
 * run and stop the clock, addShot counts shots, and getCurrent turns shots and elapsed seconds
 * into a scored HighScore. Time is kept as finished intervals in playedMillis plus, while the
 * clock runs, the interval since clockStart.
 */
package sk.dorvaro.hexagon.highscores;

import android.os.SystemClock;

/**
 * The record of the level in play: its shots and a clock of the time played, which runs from the
 * level's first shot until its end and stops while paused. The game thread and the activity both
 * call in, so every method is synchronized on the class.
 */
public class HighscoreManager {
	private static int shots;
	private static long playedMillis;
	/**
	 * -1 means the clock is stopped. Any other value is the uptime at which the current running
	 * interval began.
	 */
	private static long clockStart = -1;
	private static boolean started;
	private static boolean paused;

	/**
	 * 700 less 5 a shot, plus a bonus of the seconds under 180 when the level took 180 seconds or
	 * less.
	 */
	private static long score(int shots, long seconds) {
		// One shot in 0 seconds gives 700 - 5 + 180 = 875. Ten shots in 200 seconds give 650, with
		// no bonus. More than 140 shots make the score negative.
		long score = 700 - 5 * shots;
		if (seconds <= 180) {
			score += 180 - seconds;
		}
		return score;
	}

	/**
	 * Clears everything for a new game.
	 */
	public static synchronized void reset() {
		// load leaves paused alone, so only reset clears it.
		load();
		paused = false;
	}

	/**
	 * Starts a fresh record for the level now served.
	 */
	public static synchronized void load() {
		shots = 0;
		playedMillis = 0;
		clockStart = -1;
		started = false;
	}

	/**
	 * Stops the current record: its clock stands still until the next load.
	 */
	public static synchronized void save() {
		stopClock();
		started = false;
	}

	public static synchronized void setPaused(boolean paused) {
		HighscoreManager.paused = paused;
		if (paused) {
			stopClock();
		} else if (started && clockStart < 0) {
			// The clock restarts only when it is stopped. This keeps a repeated unpause from
			// moving clockStart and losing time already played.
			clockStart = SystemClock.uptimeMillis();
		}
	}

	/**
	 * The level's first shot starts its clock.
	 */
	public static synchronized void start() {
		started = true;
		// Reapplies the current pause state. When unpaused the clock starts now; when paused it
		// waits for setPaused(false).
		setPaused(paused);
	}

	public static synchronized void addShot() {
		shots++;
	}

	public static synchronized long getSeconds() {
		long millis = playedMillis;
		if (clockStart >= 0) {
			millis += SystemClock.uptimeMillis() - clockStart;
		}
		// Integer division truncates, so 1999 ms reads as 1 second.
		return millis / 1000;
	}

	/**
	 * Brings back a level in progress; its clock waits for the next shot.
	 */
	public static synchronized void restore(int shots, long seconds) {
		load();
		HighscoreManager.shots = shots;
		playedMillis = seconds * 1000;
	}

	public static synchronized HighScore getCurrent() {
		// The seconds are read once, so the time and the score in the result agree.
		long seconds = getSeconds();
		return new HighScore(shots, seconds, score(shots, seconds));
	}

	private static void stopClock() {
		if (clockStart >= 0) {
			playedMillis += SystemClock.uptimeMillis() - clockStart;
			clockStart = -1;
		}
	}
}

/*
 * An immutable value holding one level's shots, time in seconds and score. HighscoreManager builds
 * it for the level in play, and DB builds it for stored bests.
 */
package sk.dorvaro.hexagon.highscores;

/**
 * One level's result: its shots, its time in seconds and its score.
 */
public class HighScore {
	private final int shots;
	private final long time;
	private final long score;

	public HighScore(int shots, long time, long score) {
		this.shots = shots;
		this.time = time;
		this.score = score;
	}

	public int getShots() {
		return shots;
	}

	public long getTime() {
		return time;
	}

	public long getScore() {
		return score;
	}
}

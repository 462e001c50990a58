/*
 * Reads the installed level pack from the app's private files and gives it in two forms: the level
 * text after the three header lines, as bytes for the game, and a flat run of 75 cells a level for
 * the overview. Both context readers go through read, which yields an empty string when the file
 * cannot be opened, and so an empty result. readText is shared with the download screen.
 */
package sk.dorvaro.hexagon.customlevels;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The installed level pack. A pack is plain text: its name, its author and its date on the first
 * three lines, then its levels in the game's text format (rows of 8 and 7 cells, '0' to '7' a
 * colour, '-' empty), a blank line between levels.
 */
public class LevelManager {
	public static final String PACK_FILE = "custom_levels.txt";
	/**
	 * Five rows of 8 and five of 7 make 75.
	 */
	public static final int CELLS_PER_LEVEL = 75;
	private static final int HEADER_LINES = 3;

	/**
	 * The installed pack's cells, 75 a level, for the overview.
	 */
	public static byte[] getCells(Context context) {
		return getCells(read(context));
	}

	/**
	 * The installed pack's levels in the game's text format, for GAME_CUSTOM.
	 */
	public static byte[] getLevels(Context context) {
		return getLevelText(read(context)).getBytes();
	}

	/**
	 * The cells of each level of a pack, 75 a level: a short level is filled up with empty cells,
	 * and cells past the 75th are left out. Empty when the pack holds no level.
	 */
	public static byte[] getCells(String pack) {
		ByteArrayOutputStream cells = new ByteArrayOutputStream();
		// Levels are split on a line holding only whitespace; with no levels the single empty
		// piece adds nothing, as count stays 0 and no padding is written.
		for (String level : getLevelText(pack).split("\n\\s*\n")) {
			int count = 0;
			for (int i = 0; i < level.length() && count < CELLS_PER_LEVEL; i++) {
				char c = level.charAt(i);
				if ((c >= '0' && c <= '7') || c == '-') {
					cells.write(c);
					count++;
				}
			}
			// A level of 70 cells gets five '-' cells, so every level takes exactly 75 bytes and
			// the level count is the length divided by 75.
			for (int i = count; count > 0 && i < CELLS_PER_LEVEL; i++) {
				cells.write('-');
			}
		}
		return cells.toByteArray();
	}

	private static String getLevelText(String pack) {
		String[] parts = pack.split("\n", HEADER_LINES + 1);
		return parts.length > HEADER_LINES ? parts[HEADER_LINES].trim() : "";
	}

	private static String read(Context context) {
		try {
			return readText(context.openFileInput(PACK_FILE));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text, and closes it.
	 */
	public static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			text.write(buffer, 0, n);
		}
		in.close();
		return text.toString("UTF-8");
	}
}

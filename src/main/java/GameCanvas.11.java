import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	public static int frameCounter2;
	private static Graphics graphics;
	public static DirectGraphics directGraphics = null;
	public static String[] texts;
	private static String shootMessage = "Nice Shoot!";
	public static String[] labels = new String[4];
	public static boolean toggled = false;
	private static Image logoImage;
	static Graphics hudGraphics;
	public static int frameCounter3 = 0;
	private static int frameCounter;
	private static int selectedIndex;
	private static int roundIndex = 0;
	private static int[] selection = new int[2];
	private static int movesMade = 0;
	private static int layoutY = 0;
	private static int drawY = 0;
	private static int cursorPos = 0;
	private static int colIndex = -1;
	private static int scrollPos = 0;
	private static Entity[] entities;
	private static Arena aiPlayer;
	static byte[] layoutData;
	public static String[][] cellText;
	public static byte[] playerSlots;
	private static boolean musicReady;
	private static Player[] midiPlayers;
	private static int currentTrack;
	public static int lastPlayed;
	private static byte[][] boardCells;
	private static byte[] boardState;
	private static final byte[] bracketOffsets;
	private static byte[] inputBuffer;
	private static byte[] baseOrder;
	private static int bitPos;
	private static int bitCount;
	private static byte[] matchResults;
	private static int chunkSize;
	private static byte channelMode;
	private static boolean cupFinished;
	private static int boardSize;
	private static int careerType;
	private static int ctxD;

	static final void loadBlock(int block, int row) {
		for (int slot = 0; slot < 11; slot++) {
			// Each block holds 11 slots of 7 bytes (77 per block); byte 6 isn't written here.
			int dst = block * 77 + slot * 7;
			// Entries are 4 bytes apart; row 1 slot 0 reads offset 833, slot 1 reads 837.
			int v = 833 + 4 * (row + slot - 1);
			int off = readShort(layoutData, v);
			// Low 3 bits of byte 2 hold length minus 4, so lengths run 4 to 11.
			int len = (layoutData[v + 2] & 7) + 4;
			cellText[block][slot] = formatLabel(off, len);
			short val = layoutData[v + 3];
			// Byte 3 packs four 2-bit values, low bits first, stored as 3 minus the value, so each
			// lands in 0..3.
			playerSlots[dst + 0] = (byte) (3 - (val & 3));
			playerSlots[dst + 1] = (byte) (3 - (val >> 2 & 3));
			playerSlots[dst + 2] = (byte) (3 - (val >> 4 & 3));
			playerSlots[dst + 3] = (byte) (3 - (val >> 6 & 3));
			playerSlots[dst + 4] = (byte) randomRange(0, 4);
			playerSlots[dst + 5] = layoutData[v + 2];
		}
	}

	static final String formatLabel(int off, int len) {
		byte[] buf = new byte[len];
		// Label text starts 2989 bytes into layoutData plus the entry offset.
		System.arraycopy(layoutData, off + 1888 + 1101, buf, 0, len);
		String result;
		return result = new String(buf);
	}

	private static void loadMidiPlayers() {
		if (midiPlayers != null) return;
		try {
			DataInputStream ds = new DataInputStream("/res.bin".getClass().getResourceAsStream("/res.bin"));
			ds.skip(getResourceOffset(14));
			byte[] countBuf = new byte[4];
			ds.read(countBuf);
			// A little-endian count precedes count offsets; track i spans offsets i to i+1, so
			// only count-1 players are built and the last slot stays null.
			int count = readIntLittle(countBuf, 0);
			byte[] offsets = new byte[count * 4];
			ds.readFully(offsets, 0, count * 4);
			int last = count - 1;
			midiPlayers = new Player[last + 1];
			// Each track must fit in 5100 bytes.
			byte[] buf = new byte[5100];
			for (int i = 0; i < last; ++i) {
				ds.read(buf, 0, readIntLittle(offsets, (i + 1) * 4) - readIntLittle(offsets, i * 4));
				InputStream is = new ByteArrayInputStream(buf);
				midiPlayers[i] = Manager.createPlayer(is, "audio/midi");
				midiPlayers[i].realize();
				is.close();
			}
			ds.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void flashFeedback(int track) {
		// midiPlayers must be loaded first; a null array throws here.
		if (track < 0 || track >= midiPlayers.length) return;
		if (!musicReady) return;
		// Starts only when the track has a player and differs from the current one, or the current
		// one is null or not started (400 is Player.STARTED). Track 11 never cuts off a playing
		// track 10, and a playing track isn't restarted.
		if (midiPlayers[track] != null && (currentTrack != track && (track != 11 || currentTrack != 10) || midiPlayers[currentTrack] == null || midiPlayers[currentTrack].getState() != 400)) {
			try {
				stopTrack();
				currentTrack = track;
				midiPlayers[currentTrack].setLoopCount(1);
				midiPlayers[currentTrack].start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static void stopTrack() throws Exception {
		if (midiPlayers[currentTrack] != null) {
			// stop() leaves the player PREFETCHED (300), so the next check deallocates it; the
			// order of the two checks matters.
			if (midiPlayers[currentTrack].getState() == 400) {
				midiPlayers[currentTrack].stop();
			}
			if (midiPlayers[currentTrack].getState() == 300) {
				midiPlayers[currentTrack].deallocate();
			}
		}
	}

	public static final int pickByVariant(int a1, int a2, int a3) {
		// lastPlayed 0 takes the first value, 2 the third, anything else the second.
		if (lastPlayed == 0) return a1;
		if (lastPlayed == 2) return a3;
		return a2;
	}

	public static final boolean pickFlagByVariant(boolean b1, boolean b2, boolean b3) {
		if (lastPlayed == 0) return b1;
		if (lastPlayed == 2) return b3;
		return b2;
	}

	// Records a match between two teams and updates their goal difference;
	// returns the first team's result: 3 win, 2 draw, 1 loss.
	private static byte comparePair(int teamA, int teamB) {
		int[] ratings;
		int st;
		// bitCount is the player's team; its score is taken from Match.user and Match.rival
		// instead of being simulated.
		if (teamA == bitCount) {
			// Each fixture uses 4 bytes: teamA, teamB, goals of A, goals of B; 64 bytes allow at
			// most 16 fixtures per round.
			matchResults[chunkSize * 4] = (byte) teamA;
			matchResults[chunkSize * 4 + 1] = (byte) teamB;
			matchResults[chunkSize * 4 + 2] = (byte) Match.user.goals;
			matchResults[chunkSize * 4 + 3] = (byte) Match.rival.goals;
			++chunkSize;
			// Goal difference is a signed big-endian short in bytes 5 and 6.
			short score = (short) (readShort(boardCells[teamA], 5) + (Match.user.goals - Match.rival.goals));
			boardCells[teamA][5] = (byte) (((score & 65280) >> 8));
			boardCells[teamA][6] = (byte) (score & 255);
			score = (short) (readShort(boardCells[teamB], 5) + (Match.rival.goals - Match.user.goals));
			boardCells[teamB][5] = (byte) (((score & 65280) >> 8));
			boardCells[teamB][6] = (byte) (score & 255);
			return channelMode;
		} else if (teamB == bitCount) {
			matchResults[chunkSize * 4 + 1] = (byte) teamB;
			matchResults[chunkSize * 4] = (byte) teamA;
			matchResults[chunkSize * 4 + 3] = (byte) Match.user.goals;
			matchResults[chunkSize * 4 + 2] = (byte) Match.rival.goals;
			++chunkSize;
			st = readShort(boardCells[teamA], 5);
			st += Match.rival.goals - Match.user.goals;
			boardCells[teamA][5] = (byte) (((st & '\uff00') >> 8));
			boardCells[teamA][6] = (byte) (st & 255);
			st = readShort(boardCells[teamB], 5);
			st += Match.user.goals - Match.rival.goals;
			boardCells[teamB][5] = (byte) (((st & '\uff00') >> 8));
			boardCells[teamB][6] = (byte) (st & 255);
			// Mirrors channelMode for the player as second team: 3 and 1 swap, 2 stays.
			return (byte) (4 - channelMode);
		} else {
			(ratings = new int[2])[0] = boardCells[teamA][0];
			ratings[1] = boardCells[teamB][0];

			int avg = (ratings[0] + ratings[1]) / 2;
			int w = 0;
			// index of the higher-rated team, which gets the larger base score
			int i = ratings[0] >= ratings[1] ? 0 : 1;
			// The stronger side scores a tenth of its lead over the average, at least 1, then
			// noise, floored at 0. Ratings 90 and 50 give average 70 and base 2.
			st = (ratings[i] - avg) / 10;
			if (st == 0) st = 1;
			st += randomRange(-2, 2);
			if (st < 0) st = 0;
			w = randomRange(0, 2);
			// From round 3 on a tie gives the stronger side one more goal, so knockout matches
			// never end level.
			if (bitPos > 2 && w == st) {
				++st;
			}
			int total;
			if (i == 0) {
				total = readShort(boardCells[teamA], 5) + (st - w);
				boardCells[teamA][5] = (byte) (((total & '\uff00') >> 8));
				boardCells[teamA][6] = (byte) (total & 255);
				total = readShort(boardCells[teamB], 5) + (w - st);
				boardCells[teamB][5] = (byte) (((total & '\uff00') >> 8));
				boardCells[teamB][6] = (byte) (total & 255);
				matchResults[chunkSize * 4] = (byte) teamA;
				matchResults[chunkSize * 4 + 1] = (byte) teamB;
				matchResults[chunkSize * 4 + 2] = (byte) st;
				matchResults[chunkSize * 4 + 3] = (byte) w;
				++chunkSize;
				if (st > w) return 3;
				return st == w ? (byte) 2 : 1;
			} else {
				total = readShort(boardCells[teamB], 5) + (st - w);
				boardCells[teamB][5] = (byte) (((total & '\uff00') >> 8));
				boardCells[teamB][6] = (byte) (total & 255);
				total = readShort(boardCells[teamA], 5) + (w - st);
				boardCells[teamA][5] = (byte) (((total & '\uff00') >> 8));
				boardCells[teamA][6] = (byte) (total & 255);
				matchResults[chunkSize * 4] = (byte) teamA;
				matchResults[chunkSize * 4 + 1] = (byte) teamB;
				matchResults[chunkSize * 4 + 2] = (byte) w;
				matchResults[chunkSize * 4 + 3] = (byte) st;
				++chunkSize;
				if (st > w) return 1;
				return st == w ? (byte) 2 : 3;
			}
		}
	}

	// Plays the current round: group matches for rounds 0-2, knockout matches for rounds 3-6.
	private static void computeRound() {
		chunkSize = 0;

		int s2;
		for (s2 = 0; s2 < 64; ++s2) {
			matchResults[s2] = -1;
		}
		if (bitPos < 3) {
			for (s2 = 0; s2 < boardSize / 4; ++s2) {
				// Group fixtures by round: bitPos 0 plays 0-1 and 2-3, bitPos 1 plays 0-2 and 1-3,
				// bitPos 2 plays 0-3 and 1-2, so each team of four meets every other once.
				byte result = comparePair(s2 * 4, s2 * 4 + bitPos + 1);
				// Team stat bytes: [0] rating, [1] points, [2] wins, [3] draws, [4] losses, [5..6]
				// goal difference. 5 - result and 1 + result map 3/2/1 onto wins/draws/losses for
				// each side.
				boardCells[s2 * 4][5 - result]++;
				boardCells[s2 * 4 + bitPos + 1][1 + result]++;
				if (result == 3) {
					boardCells[s2 * 4][1] += 3;
				} else if (result == 2) {
					boardCells[s2 * 4][1]++;
					boardCells[s2 * 4 + bitPos + 1][1]++;
				} else {
					boardCells[s2 * 4 + bitPos + 1][1] += 3;
				}
				result = comparePair(s2 * 4 + (4 - bitPos) / 2, s2 * 4 + 3 - bitPos / 2);
				boardCells[s2 * 4 + (4 - bitPos) / 2][5 - result]++;
				boardCells[s2 * 4 + 3 - bitPos / 2][1 + result]++;
				if (result == 3) {
					boardCells[s2 * 4 + (4 - bitPos) / 2][1] += 3;
				} else if (result == 2) {
					boardCells[s2 * 4 + (4 - bitPos) / 2][1]++;
					boardCells[s2 * 4 + 3 - bitPos / 2][1]++;
				} else {
					boardCells[s2 * 4 + 3 - bitPos / 2][1] += 3;
				}
			}
			if (bitPos == 2) {
				for (s2 = 0; s2 < boardSize / 4; ++s2) {
					byte[] pt = new byte[4];
					short[] st = new short[4];

					int k;
					for (k = 0; k < 4; ++k) {
						pt[k] = boardCells[s2 * 4 + k][1];
						st[k] = readShort(boardCells[s2 * 4 + k], 5);
					}

					byte[] order = new byte[]{0, 1, 2, 3};

					short tb;
					for (k = 0; k < 4; ++k) {
						for (int l = k + 1; l < 4; ++l) {
							if (pt[k] < pt[l] || pt[k] == pt[l] && st[k] < st[l]) {
								tb = pt[k];
								pt[k] = pt[l];
								pt[l] = (byte) tb;
								tb = order[k];
								order[k] = order[l];
								order[l] = (byte) tb;
								tb = st[k];
								st[k] = st[l];
								st[l] = tb;
							}
						}
					}
					if (s2 * 4 <= bitCount && bitCount <= s2 * 4 + 3) {
						// on a full tie with second place, the player's team takes second place
						byte swap;
						if (order[3] + s2 * 4 == bitCount) {
							if (pt[3] == pt[1] && st[3] == st[1]) {
								swap = order[3];
								order[3] = order[1];
								order[1] = swap;
							}
						} else if (order[2] + s2 * 4 == bitCount && pt[2] == pt[1] && st[2] == st[1]) {
							swap = order[2];
							order[2] = order[1];
							order[1] = swap;
						}
						if (order[0] + s2 * 4 == bitCount || order[1] + s2 * 4 == bitCount) {
							cupFinished = false;
						} else {
							cupFinished = true;
						}
					}

					// Top two go to boardState at base ctxD % 2 * 16: winner at group*2, runner-up
					// at group*2+1.
					boardState[ctxD % 2 * 16 + s2 * 2] = (byte) (order[0] + s2 * 4);
					boardState[ctxD % 2 * 16 + s2 * 2 + 1] = (byte) (order[1] + s2 * 4);
				}

				for (s2 = 0; s2 < boardSize / 8; ++s2) {
					byte tb = boardState[ctxD % 2 * 16 + s2 * 2 + 1];
					// Exchanges the runner-up of group s2 with the winner of group s2 +
					// boardSize/8. With boardSize 32, index 1 (group 0 runner-up) trades places
					// with index 8 (group 4 winner).
					boardState[ctxD % 2 * 16 + s2 * 2 + 1] = boardState[ctxD % 2 * 16 + s2 * 2 + boardSize / 4];
					boardState[ctxD % 2 * 16 + s2 * 2 + boardSize / 4] = tb;
				}
			}
		} else if (bitPos < 7) {
			cupFinished = true;
			// Rounds 3 to 6 hold 2^(6-bitPos) matches: 8, 4, 2, then 1.
			for (s2 = 0; s2 < power(2, 6 - bitPos); ++s2) {
				// Any result but a first-team win, including 2, sends the second team through;
				// cupFinished stays true unless selection[0] advances.
				if (comparePair(boardState[bracketOffsets[bitPos - 3] + s2 * 2], boardState[bracketOffsets[bitPos - 3] + s2 * 2 + 1]) == 3) {
					boardState[bracketOffsets[bitPos - 2] + s2] = boardState[bracketOffsets[bitPos - 3] + s2 * 2];
					if (boardState[bracketOffsets[bitPos - 3] + s2 * 2] == selection[0]) {
						cupFinished = false;
					}
				} else {
					boardState[bracketOffsets[bitPos - 2] + s2] = boardState[bracketOffsets[bitPos - 3] + s2 * 2 + 1];
					if (boardState[bracketOffsets[bitPos - 3] + s2 * 2 + 1] == selection[0]) {
						cupFinished = false;
					}
				}
			}
		} else if (bitPos == 7) {
			bitPos = bitPos;
		}
	}

	// Fills the fixture list of the current round without playing it.
	private static void buildPairs() {
		chunkSize = 0;

		int s2;
		for (s2 = 0; s2 < 64; ++s2) {
			matchResults[s2] = -1;
		}

		if (bitPos < 3) {
			for (s2 = 0; s2 < boardSize >> 2; ++s2) {
				// Same schedule as computeRound; goal bytes keep -1, marking unplayed fixtures.
				matchResults[chunkSize * 4] = (byte) (s2 * 4);
				matchResults[chunkSize * 4 + 1] = (byte) (s2 * 4 + bitPos + 1);
				++chunkSize;
				matchResults[chunkSize * 4] = (byte) (s2 * 4 + (4 - bitPos) / 2);
				matchResults[chunkSize * 4 + 1] = (byte) (s2 * 4 + 3 - bitPos / 2);
				++chunkSize;
			}
		} else if (bitPos < 7) {
			for (s2 = 0; s2 < power(2, 6 - bitPos); ++s2) {
				matchResults[chunkSize * 4] = boardState[bracketOffsets[bitPos - 3] + s2 * 2];
				matchResults[chunkSize * 4 + 1] = boardState[bracketOffsets[bitPos - 3] + s2 * 2 + 1];
				++chunkSize;
			}
		}

	}

	private static int power(int base, int exp) {
		int result = 1;
		for (int i = 0; i < exp; i++) result *= base;
		return result;
	}

	private static void resetRound() {
		bitPos = 0;

		for (int j = 0; j < boardCells.length; j++) {
			// Clears the rating too; boardState must be at least as long as boardCells.
			for (int d = 0; d < 7; d++) boardCells[j][d] = 0;
			boardState[j] = -1;
		}
	}

	// Picks the participating teams, in order or at random; a random draw always includes the selected team.
	private static void shuffleOrder(boolean shuffle, int count, int range) {
		// ctxD 0 gives ids 0-31, 1 gives 32-47, anything else 0-47; range must stay within this
		// pool.
		if (ctxD == 0) for (int i = 0; i < 32; i++) baseOrder[i] = (byte) i;
		else if (ctxD == 1) for (int i = 0; i < 16; i++) baseOrder[i] = (byte) (i + 32);
		else for (int i = 0; i < 48; i++) baseOrder[i] = (byte) i;
		if (!shuffle) {
			for (int i = 0; i < count; i++) inputBuffer[i] = baseOrder[i];
		} else {
			for (int i = 0; i < inputBuffer.length; i++) inputBuffer[i] = -1;
			int k = 0;
			// count must not exceed range, or no unused id remains and the probe loop never ends.
			while (k < count) {
				int v = randomRange(0, range - 1);
				for (; ; ) {
					boolean dup = false;
					for (int i = 0; i < k; i++) {
						if (inputBuffer[i] == baseOrder[v]) {
							dup = true;
							break;
						}
					}
					if (!dup) break;
					// On a duplicate, probes the next pool index, wrapped by wrapIndex.
					v++;
					v = wrapIndex(v, range);
				}
				inputBuffer[k++] = baseOrder[v];
			}

			// With every id in range drawn there is nothing to replace; otherwise a random pick is
			// overwritten when selectedIndex is missing.
			if (count < range) {
				boolean dup = false;
				for (int i = 0; i < count; i++) if (selectedIndex == inputBuffer[i]) dup = true;
				if (!dup) inputBuffer[randomRange(0, count - 1)] = (byte) selectedIndex;
			}
		}
		commitOrder();
	}

	// Draws the standings table, sorted by points and then by goal difference.
	private static void drawBoard() {
		// careerType 1 shows the four teams of group selectedIndex; otherwise four rows of the
		// full table from rank selectedIndex.
		int n = careerType == 1 ? 4 : boardSize;
		byte[] order = new byte[n];
		for (byte i = 0; i < n; ++i) {
			order[i] = i;
		}
		byte[] pt = new byte[n];
		short[] st = new short[n];
		int k;
		if (careerType == 1) {
			for (k = 0; k < 4; ++k) {
				pt[k] = boardCells[selectedIndex * 4 + k][1];
				st[k] = readShort(boardCells[selectedIndex * 4 + k], 5);
			}
		} else {
			for (k = 0; k < n; ++k) {
				pt[k] = boardCells[k][1];
				st[k] = readShort(boardCells[k], 5);
			}
		}

		for (k = 0; k < n; ++k) {
			for (int l = k + 1; l < n; ++l) {
				if (pt[k] < pt[l] || pt[k] == pt[l] && st[k] < st[l]) {
					byte tb = pt[k];
					pt[k] = pt[l];
					pt[l] = tb;
					tb = order[k];
					order[k] = order[l];
					order[l] = tb;
					short ts = st[k];
					st[k] = st[l];
					st[l] = ts;
				}
			}
		}

		int top;
		if (careerType == 1) {
			top = 142;
			drawSeparator(102, 26);
			Font font = Font.getFont(0, 0, 0);
			graphics.setFont(font);
			char letter = (char) (65 + selectedIndex);
			String title = texts[84] + " " + letter;
			int width = font.stringWidth(title);
			// Precedence makes this (240 - width) / 2, centring the title.
			graphics.drawString(title, 240 - width >> 1, 105, 0);

			drawSideSprites(119, 110, 80, 1);
		} else {
			top = 134;
			drawSideSprites(120, 171, 46, 0);
		}

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);
		graphics.fillRect(16, top, 206, 82);

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(8355711);
		graphics.fillRect(19, top + 14, 200, 66);

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);
		for (k = 1; k < 4; ++k) {
			// Rows are 16 pixels tall; columns 28 wide from x = 46, labels centred 10 pixels in.
			graphics.drawLine(16, top + 13 + k * 16, 222, top + 13 + k * 16);
		}

		for (k = 0; k < 6; ++k) {
			graphics.drawLine(46 + k * 28, top + 16, 46 + k * 28, top + 83);
		}

		for (k = 0; k < 6; ++k) {
			drawText(graphics, texts[77 + k], 46 + k * 28 + 10, top + 4, 2, 1, 0);
		}

		for (k = 0; k < 4; ++k) {
			if (careerType == 1) {
				// the player's team blinks
				if (selectedIndex * 4 + order[k] != bitCount || frameCounter % 10 < 5) {
					drawIndexDigit(graphics, inputBuffer[selectedIndex * 4 + order[k]], 26, top + 16 + k * 16);
				}
				drawText(graphics, "" + (k + 1), 56, top + 17 + k * 16, 2, 1, 0);

				for (int col = 1; col < 5; ++col) {
					drawText(graphics, "" + boardCells[selectedIndex * 4 + order[k]][col], 46 + col * 28 + 10, top + 17 + k * 16, 2, 1, 0);
				}

				short diff = readShort(boardCells[selectedIndex * 4 + order[k]], 5);
				drawText(graphics, "" + diff, 206 - 10, top + 17 + k * 16, 2, 1, 0);
			} else {
				if (order[selectedIndex + k] != bitCount || frameCounter % 10 < 5) {
					drawIndexDigit(graphics, inputBuffer[order[k + selectedIndex]], 26, top + 16 + k * 16);
				}

				drawText(graphics, "" + (selectedIndex + k + 1), 56, top + 17 + k * 16, 2, 1, 0);

				for (int col = 1; col < 5; ++col) {
					drawText(graphics, "" + boardCells[order[k + selectedIndex]][col], 46 + col * 28 + 10, top + 17 + k * 16, 2, 1, 0);
				}

				short diff = readShort(boardCells[order[k + selectedIndex]], 5);
				drawText(graphics, "" + diff, 206 - 10, top + 17 + k * 16, 2, 1, 0);
			}
		}

		drawFrame(16, top, 206, 82);
	}

}

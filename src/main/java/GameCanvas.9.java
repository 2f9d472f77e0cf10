import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
	public static int mapColumns;

	public static int[] mapHeights;
	public static int cameraMinX;

	private static boolean audioEnabled;
	private static Player bgmPlayer;
	private static int midiTrack;
	private static int pendingBgm;

	private static Player sfxPlayer;
	private static Player[] playerPool;
	private static byte[][] sampleBuffers;
	private static int pendingTrack;

	private static byte[] inputBuffer;
	private static int inputLength;

	private static long range;
	private static long code;

	private static byte[] outputBuffer;
	private static int inputPos;

	private static short[] levelTiles;

	public static int extraFlags;

	public static void reset() {
		extraFlags = -2;
	}

	/**
	 * With blood off, ids 0 and 8 take columns 3 and 4 into 0 and 1, and id 9 takes column 1 into
	 * 0; the old values are overwritten, so calling this again changes nothing and nothing
	 * restores them.
	 */
	private static void updateStates(int id, Sprite sprite) {
		if (!bloodEnabled) {
			if (id == 0) {
				for (int i = 0; i < sprite.states.length; i++) {
					sprite.states[i][0] = sprite.states[i][3];
					sprite.states[i][1] = sprite.states[i][4];
				}
			} else if (id == 8) {
				for (int i = 0; i < sprite.states.length; i++) {
					sprite.states[i][0] = sprite.states[i][3];
					sprite.states[i][1] = sprite.states[i][4];
				}
			} else if (id == 9) {
				for (int i = 0; i < sprite.states.length; i++) {
					sprite.states[i][0] = sprite.states[i][1];
				}
			}
		}
	}

	static int[] columnOffsets;
	private static short[] glyphKerning;
	private static long frameDelta;
	private static int[] mixBuffer;
	private static int[] valueTable;

	private static final Random random = new Random();

	private static boolean bloodEnabled;

	private static byte[] colorData;

	private static int mapType;

	/**
	 * Tracks below 12 are MIDI on bgmPlayer; 12 and up are WAV on sfxPlayer. State 400 is
	 * Player.STARTED, so a running track with an equal or lower number blocks the request. Errors
	 * are printed and dropped.
	 */
	public static void playTrack(int pTrack) {
		if (!audioEnabled) return;
		if (pTrack < 0) return;

		try {
			if (pTrack < 12) {
				if (sampleBuffers[pTrack] == null) {
					return;
				} else if (bgmPlayer != null && bgmPlayer.getState() == 400 && midiTrack <= pTrack) {
					return;
				}

				if (midiTrack != pTrack) {
					if (bgmPlayer != null) {
						stopMidi();
					}

					bgmPlayer = Manager.createPlayer(new ByteArrayInputStream(sampleBuffers[pTrack]), "audio/midi");
					bgmPlayer.prefetch();
					bgmPlayer.realize();
				} else {
					bgmPlayer.stop();
				}

				// Only tracks 2 and 9 loop without end.
				if (pTrack == 9 || pTrack == 2) {
					bgmPlayer.setLoopCount(-1);
				}

				bgmPlayer.start();
				midiTrack = pTrack;
			} else {
				if (sampleBuffers[pTrack] == null) {
					return;
				} else if (bgmPlayer != null && bgmPlayer.getState() == 400 && midiTrack <= pTrack) {
					return;
				} else if (sampleBuffers[pTrack] == null || (sfxPlayer != null && sfxPlayer.getState() == 400 && pendingBgm < pTrack)) {
					return;
				} else if (pendingBgm == pTrack && sfxPlayer.getState() == 400) {
					return;
				}

				if (midiTrack != pTrack) {
					if (sfxPlayer != null) {
						stopSfx();
					}

					// these samples come from the preloaded player pool
					if (pTrack != 15 &&
							pTrack != 18 &&
							pTrack != 14 &&
							pTrack != -1 &&
							pTrack != 17 &&
							pTrack != 12) {
						sfxPlayer = Manager.createPlayer(new ByteArrayInputStream(sampleBuffers[pTrack]), "audio/x-wav");
					} else {
						sfxPlayer = playerPool[pTrack];
					}

					sfxPlayer.prefetch();
					sfxPlayer.realize();
				} else {
					sfxPlayer.stop();
				}

				sfxPlayer.start();
				pendingBgm = pTrack;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int stopMidi() {
		try {
			if (bgmPlayer == null) {
				return -1;
			}
			bgmPlayer.stop();
			bgmPlayer.deallocate();
			bgmPlayer.close();
			bgmPlayer = null;
			midiTrack = -1;
		} catch (Exception e) {
		}

		return -1;
	}

	/**
	 * Pool players (12, 14, 15, 17, 18) are only stopped, not closed, so playerPool can start them
	 * again.
	 */
	private static int stopSfx() {
		try {
			if (sfxPlayer == null) {
				return -1;
			} else if (pendingBgm != 15 &&
					pendingBgm != 18 &&
					pendingBgm != 14 &&
					pendingBgm != -1 &&
					pendingBgm != 17 &&
					pendingBgm != 12) {
				sfxPlayer.stop();
				sfxPlayer.deallocate();
				sfxPlayer.close();
				sfxPlayer = null;
				pendingBgm = -1;
			} else {
				sfxPlayer.stop();
			}
		} catch (Exception e) {
		}

		return -1;
	}

	private static void playPending() {
		if (pendingTrack >= 0) {
			playTrack(pendingTrack);
			pendingTrack = -1;
		}
	}

	/**
	 * Past the end of input this returns 0xFF and never throws.
	 */
	private static int readByte() {
		if (inputPos == inputLength) {
			return 255;
		} else {
			return inputBuffer[inputPos++] & 255;
		}
	}

	/**
	 * Probabilities are 11-bit (2048 means 1.0) and move 1/32 of the way toward the decoded bit.
	 * When range drops below 2^24, one more byte is shifted in.
	 */
	private static int decodeBit(int index) {
		long bound = (range >> 11) * (long) levelTiles[index];
		if (code < bound) {
			range = bound;
			int step = 2048 - levelTiles[index];
			levelTiles[index] = (short) (levelTiles[index] + (step >> 5));
			if (range < 16777216L) {
				code = code << 8 | (long) readByte();
				range <<= 8;
			}

			return 0;
		} else {
			range -= bound;
			code -= bound;
			levelTiles[index] = (short) (levelTiles[index] - (levelTiles[index] >> 5));
			if (range < 16777216L) {
				code = code << 8 | (long) readByte();
				range <<= 8;
			}

			return 1;
		}
	}

	/**
	 * Reads bits MSB first. For 3 bits, sym goes from 1 to 8..15, and the result is 0..7.
	 */
	private static int decodeTree(int base, int bits) {
		int sym = 1;

		for (int k = bits; k > 0; --k) {
			sym = (sym << 1) + decodeBit(base + sym);
		}

		return sym - (1 << bits);
	}

	/**
	 * Choice bit at base, second choice at base+1. Low and mid trees have 8 entries per posState.
	 * Results are 0..271; the caller adds 2.
	 */
	private static int decodeLength(int base, int posState) {
		if (decodeBit(base) == 0) {
			return decodeTree(base + 2 + (posState << 3), 3);
		} else if (decodeBit(base + 1) == 0) {
			return 8 + decodeTree(base + 130 + (posState << 3), 3);
		} else {
			return 16 + decodeTree(base + 258, 8);
		}
	}

	/**
	 * Reads bits LSB first, so bit k of the result is the k-th bit decoded.
	 */
	private static int decodeReverse(int base, int bits) {
		int sym = 1;
		int result = 0;

		for (int k = 0; k < bits; ++k) {
			int bit = decodeBit(base + sym);
			sym = (sym << 1) + bit;
			result |= bit << k;
		}

		return result;
	}

	// LZMA decoder: a 13-byte header (properties and unpacked size) followed by the range-coded data
	private static void decompress(byte[] input) {
		byte[] header = new byte[13];
		byte[] payload = new byte[input.length - 13];
		System.arraycopy(input, 0, header, 0, 13);
		System.arraycopy(input, 13, payload, 0, payload.length);
		int[] props = new int[5];

		int outLength;
		for (outLength = 0; outLength < 5; ++outLength) {
			props[outLength] = header[outLength] & 255;
		}

		outLength = 0;

		// Unpacked size is little-endian in header bytes 5..8. Bytes 9..12 are not read, so the
		// size must fit in an int.
		for (int majorCount = 0; majorCount < 4; ++majorCount) {
			outLength += (header[majorCount + 5] & 255) << (majorCount << 3);
		}

		// Properties byte = pb*45 + lp*9 + lc. For 93: pb=2, lp=0, lc=3, and the table holds 1846
		// + (768 << 3) = 7990 probabilities.
		int d = props[0];
		int majorCount = 0;

		while (d >= 45) {
			++majorCount;
			d -= 45;
		}

		int minorCount;
		for (minorCount = 0; d >= 9; ++minorCount) {
			d -= 9;
		}

		int lcBits = d;
		int numStates = 1846 + (768 << lcBits + minorCount);
		outputBuffer = new byte[outLength];
		levelTiles = new short[numStates];
		int outSize = outLength;
		int pb = majorCount;
		int lp = minorCount;
		int lc = lcBits;
		byte[] data = payload;
		int probCount = numStates << 1;
		int literalBase = 1846 + (768 << lcBits + minorCount);
		int inLen = data.length;
		short[] probs = levelTiles;
		byte state = 0;
		byte matchFlag = 0;
		byte prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		int posMask = (1 << pb) - 1;
		int lpMask = (1 << lp) - 1;
		byte spare = 0;
		if (probCount >= literalBase << 1) {
			for (int i = 0; i < literalBase; ++i) {
				// 1024 is probability one half.
				probs[i] = 1024;
			}

			int pos = inLen;
			byte[] src = data;
			inputBuffer = src;
			inputLength = pos;
			inputPos = 0;
			code = 0L;
			range = 4294967295L;

			// The first of these five bytes is the stream's leading zero byte.
			for (int k = 0; k < 5; ++k) {
				code = code << 8 | (long) readByte();
			}

			while (outPos < outSize) {
				int posBit = outPos & posMask;
				// Table offsets: 0 isMatch, 192 isRep, 204/216/228 rep choices, 240 isRep0Long,
				// 432 slots, 688 and 802 distance bits, 818 and 1332 lengths.
				if (decodeBit(0 + (state << 4) + posBit) == 0) {
					int base = 1846
							+ 768
							* (
							((outPos & lpMask) << lc)
									+ ((prevByte & 255) >> 8 - lc)
					);

					if (state < 4) {
						state = 0;
					} else if (state < 10) {
						state = (byte) (state - 3);
					} else {
						state = (byte) (state - 6);
					}

					// After a match, the next literal is decoded against the byte at rep0. Once a
					// bit differs, decoding falls back to the plain tree.
					if (matchFlag != 0) {
						byte matchByte = outputBuffer[outPos - rep0];
						int probIdx = base;
						int sym = 1;

						do {
							int matchBit = matchByte >> 7 & 1;
							matchByte = (byte) (matchByte << 1);
							int bit = decodeBit(probIdx + (matchBit + 1 << 8) + sym);
							sym = sym << 1 | bit;

							if (matchBit != bit) {
								for (; sym < 256; sym = sym << 1 | decodeBit(probIdx + sym)) {
								}
								break;
							}
						} while (sym < 256);

						prevByte = (byte) (sym & 255);
						matchFlag = 0;
					} else {
						int probIdx = base;
						int prevBit = 1;

						int bit;
						do {
							bit = decodeBit(probIdx + prevBit);
							prevBit = prevBit << 1 | bit;
						} while (prevBit < 256);

						prevByte = (byte) (prevBit & 255);
					}

					outputBuffer[outPos++] = prevByte;
				} else {
					matchFlag = 1;
					int len;
					if (decodeBit(state + 192) == 1) {
						if (decodeBit(state + 204) == 0) {
							// A short rep copies one byte at rep0.
							if (decodeBit(240 + (state << 4) + posBit) == 0) {
								state = (byte) (state < 7 ? 9 : 11);
								prevByte = (byte) (outputBuffer[outPos - rep0] & 255);
								outputBuffer[outPos++] = prevByte;
								continue;
							}
						} else {
							int tmp;
							if (decodeBit(state + 216) == 0) {
								tmp = rep1;
							} else {
								if (decodeBit(state + 228) == 0) {
									tmp = rep2;
								} else {
									tmp = rep3;
									rep3 = rep2;
								}

								rep2 = rep1;
							}

							rep1 = rep0;
							rep0 = tmp;
						}

						len = decodeLength(1332, posBit);
						state = (byte) (state < 7 ? 8 : 11);
					} else {
						rep3 = rep2;
						rep2 = rep1;
						rep1 = rep0;
						state = (byte) (state < 7 ? 7 : 10);
						len = decodeLength(818, posBit);
						int slot;
						if ((slot = decodeTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
							// For slot 9: numBits 3, base 24, and three reverse bits give 24..31.
							int numBits = (slot >> 1) - 1;
							int dist = (2 | slot & 1) << numBits;
							if (slot < 14) {
								rep0 = dist + decodeReverse(dist + 688 - slot - 1, numBits);
							} else {
								int directBits = numBits - 4;
								long rangeTmp = range;
								long codeTmp = code;
								int direct = 0;

								for (int k = directBits; k > 0; --k) {
									rangeTmp >>= 1;
									direct <<= 1;
									if (codeTmp >= rangeTmp) {
										codeTmp -= rangeTmp;
										direct |= 1;
									}

									if (rangeTmp < 16777216L) {
										rangeTmp <<= 8;
										codeTmp = codeTmp << 8 | (long) readByte();
									}
								}

								// decodeReverse reads the static range and code, so the local
								// copies must be written back first.
								range = rangeTmp;
								code = codeTmp;
								int alignBase;
								rep0 = (alignBase = dist + (direct << 4)) + decodeReverse(802, 4);
							}
						} else {
							rep0 = slot;
						}

						// Distances are stored less one.
						++rep0;
					}

					len += 2;

					// Stops at outSize even if len remains.
					do {
						prevByte = (byte) (outputBuffer[outPos - rep0] & 255);
						outputBuffer[outPos++] = prevByte;
					} while (--len > 0 && outPos < outSize);
				}
			}
		}

		levelTiles = null;
		inputBuffer = null;
		System.gc();
	}

	private static InputStream openCompressedResource(String name) {
		try {
			// The resource starts with a big-endian int length. Any failure returns null.
			DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
			byte[] compressed = new byte[in.readInt()];
			in.readFully(compressed);
			in.close();
			decompress(compressed);
			ByteArrayInputStream out = new ByteArrayInputStream(outputBuffer);
			// Clearing the static leaves the stream the only holder of the output.
			outputBuffer = null;
			return out;
		} catch (Exception e) {
			return null;
		}
	}
}

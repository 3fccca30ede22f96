package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable, CommandListener,
		ProgressListener, GameEventListener
{
	Command exitCommand;

	int scrollOffset;

	String statusText;

	private static String[] stringTable;

	private static byte[] data;

	private int bufferSize;

	private long interval;

	private static long checkOffset;

	private static MIDlet midlet;

	private Image splashImage;

	private byte version = 2;

	private final byte[] rc4State = new byte[256];

	private int rc4I;

	private int rc4J;

	private int digestA;

	private int digestB;

	private int digestC;

	private int digestD;

	private int digestE;

	private long digestLength;

	private int bufferPos;

	private byte[] blockBuffer;

	private int[] digestWords;

	private static int debugEnabled;

	private static int checksum6 = 1543786976;

	private static int checksum12 = 19547;

	private static long checksum15 = -1241812718;

	// SHA-1 compression of one 64-byte block
	private void processBlock(byte[] block, int offset)
	{
		int[] words = digestWords;
		int idx = 0;
		while (idx < 16)
		{
			words[idx] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16
					| (block[offset + 2] & 0xff) << 8 | block[offset + 3]
					& 0xff;
			idx++;
			offset += 4;
		}
		for (int t = 16; t < 80; t++)
		{
			int x = words[t - 3] ^ words[t - 8] ^ words[t - 14]
					^ words[t - 16];
			words[t] = x << 1 | x >>> 31;
		}
		int a, b, c, d, e;
		a = digestA;
		b = digestB;
		c = digestC;
		d = digestD;
		e = digestE;
		int i;
		for (i = 0; i < 20; i++)
		{
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[i]
					+ 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; i < 40; i++)
		{
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i]
					+ 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; i < 60; i++)
		{
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e
					+ words[i] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; i < 80; i++)
		{
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i]
					- 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		digestA += a;
		digestB += b;
		digestC += c;
		digestD += d;
		digestE += e;
		digestLength += 512L;
	}

	// Pads the pending block, appends the bit length and writes the 20-byte digest
	private final void finish(byte[] out, int outOffset)
	{
		byte[] buf = blockBuffer;
		if (buf != null)
		{
			int pos = bufferPos;
			// digestLength counts bits in whole blocks, so the bits still pending in the buffer
			// are added here.
			long bitLength = digestLength + (pos << 3);
			buf[pos++] = (byte) 128;
			// With the 0x80 byte written at 56 or later there is no room for the 8-byte bit
			// length, so one extra padded block is processed first.
			if (pos > 56)
			{
				for (; pos < 64; pos++)
					buf[pos] = 0;
				processBlock(buf, 0);
				pos = 0;
			}
			for (; pos < 56; pos++)
				buf[pos] = 0;
			writeInt(buf, 56, (int) (bitLength >> 32));
			writeInt(buf, 60, (int) bitLength);
			processBlock(buf, 0);
			// Clearing the buffers makes a second finish skip padding and just rewrite the digest,
			// but update then fails until the state is set up again.
			blockBuffer = null;
			digestWords = null;
		}
		writeInt(out, outOffset, digestA);
		writeInt(out, outOffset + 4, digestB);
		writeInt(out, outOffset + 8, digestC);
		writeInt(out, outOffset + 12, digestD);
		writeInt(out, outOffset + 16, digestE);
	}

	private final byte[] digest()
	{
		byte[] result = new byte[20];
		finish(result, 0);
		return result;
	}

	private final void update(byte[] in, int inOffset, int inLen)
	{
		if (bufferPos > 0)
		{
			int fill = 64 - bufferPos;
			if (inLen >= fill)
			{
				System.arraycopy(in, inOffset, blockBuffer, bufferPos, fill);
				processBlock(blockBuffer, 0);
				bufferPos = 0;
				inOffset += fill;
				inLen -= fill;
			}
		}
		for (; inLen >= 64; inLen -= 64)
		{
			processBlock(in, inOffset);
			inOffset += 64;
		}
		System.arraycopy(in, inOffset, blockBuffer, bufferPos, inLen);
		bufferPos += inLen;
	}

	public static Displayable currentDisplayable()
	{
		// Returns null until incrementStartCount has run at least once.
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: debugEnabled < 1 ? null : Display.getDisplay(midlet)
						.getCurrent();
	}

	private void incrementStartCount()
	{
		debugEnabled++;
	}

	private static int readInt(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
				| (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
	}

	// Decrypts a versioned blob: RC4 keyed by a SHA-1 of the header and key,
	// with a trailing SHA-1 over the header and plaintext for integrity
	private byte[] decrypt(byte[] key, byte[] src)
	{
		int length = src.length;
		// The minimum of 36 bytes is the 8-byte header, 8 bytes of length and marker, and the
		// 20-byte SHA-1 trailer.
		if (length < 36 || src[0] != version)
			throw new IllegalArgumentException();
		initDigest();
		update(src, 1, 7);
		update(key, 0, key.length);
		// The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the key, so the version byte
		// is not part of it.
		initRc4(digest());
		byte[] plain = new byte[length - 8];
		rc4Crypt(src, 8, plain, 0, length - 8);
		initDigest();
		update(src, 0, 8);
		// The integrity hash covers the whole 8-byte header and the plaintext without its last 20
		// bytes. For a 100-byte blob, plain holds 92 bytes, the hash covers 72 of them and the
		// digest sits at plain[72..91].
		update(plain, 0, length - 28);
		byte[] expected = digest();
		for (int k = 0; k < 20; k++)
			if (expected[k] != plain[length - 28 + k])
				throw new IllegalArgumentException();
		int outLength = readInt(plain, 0);
		int marker = readInt(plain, 4);
		byte[] result = new byte[outLength];
		if (marker != -1)
			throw new IllegalArgumentException();
		// This copies length - 36 bytes of payload. A stored length smaller than that makes
		// arraycopy throw, and a larger one leaves the tail of the result zero.
		System.arraycopy(plain, 8, result, 0, (length - 28) - 8);
		return result;
	}

	private byte[] decryptData()
	{
		try
		{
			byte[] key = new byte[16];
			System.arraycopy(decodeString("b7h4a63e").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("gch47=5c").getBytes(), 0, key, 8, 8);
			return decrypt(key, data);
		} catch (Exception e)
		{
			return null;
		}
	}

	private void loadResources()
	{
		try
		{
			data = decryptData();
			int offset = 0;
			for (int i = 0; i < stringTable.length; i++)
			{
				stringTable[i] = new StringBuffer().append("")
						.append(
								(data[offset] & 0xff) << 24
										| (data[offset + 1] & 0xff) << 16
										| (data[offset + 2] & 0xff) << 8
										| data[offset + 3] & 0xff).toString();
				offset += 4;
			}
			splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (splashImage == null)
				midlet.notifyDestroyed();
		} catch (Exception e)
		{
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private static final void DrawEffect(Graphics graphics, String text, int x,
			int y)
	{
		graphics.setColor(0);
		// Four one-pixel offsets draw a black outline, then the white text goes on top. The anchor
		// 20 is TOP | LEFT.
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, 20);
	}

	public void initialize() throws Exception
	{
		((iApp) midlet).reinitialize();
		((iApp) midlet).resumeGame();
	}

	private void doNothing()
	{
	}

	public GameCanvas(MIDlet app)
	{
		bufferSize = 64;
		interval = 2048L;
		checkOffset = 0L;
		// midlet must be set before loadResources, which destroys it on failure.
		midlet = app;
		loadResources();
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void startThread()
	{
		new Thread(this).start();
	}

	public static boolean verifyEntry6()
	{
		// True when the hash does not match the stored value.
		return checksum6 != hashString(stringTable[6]) - checkOffset;
	}

	public static boolean verifyEntry15()
	{
		return checksum15 != hashString(stringTable[15]) - checkOffset;
	}

	public static boolean verifyEntry12()
	{
		return checksum12 != hashString(stringTable[12]) - checkOffset;
	}

}

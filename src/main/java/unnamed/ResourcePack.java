/*
 * Loads a packed resource file into memory and serves images and UTF-8 strings from it by name.
 * The stream holds three 4-byte header ints (total length, index size, entry count), then the
 * index, then the joined entry data, and every byte is XORed with 0x37 as it is read. parseIndex
 * turns the index into parallel name, length and offset arrays over data, and indexOf finds
 * entries for getImage and getString. openStream looks for the bytes in the jar, then under a
 * ".tg" path, then in a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourcePack {

	private byte[][] entryNames; // entry names

	private short[] entryLengths; // entry lengths

	/**
	 * entryOffsets[i] is where entry i starts in data, and it ends at that offset plus
	 * entryLengths[i].
	 */
	public int[] entryOffsets; // entry offsets in data

	public byte[] data; // data (image & text & etc...)

	private int idxSize;

    private int count; // number of entries

    private int length; // total length

	/**
	 * Stays false when the stream is null or an IOException occurs while reading.
	 */
	public boolean loaded; // did load successfully

	public static byte key = (byte) 0x6d;

	public ResourcePack(String path) {
		load(openStream(path));
	}

    public ResourcePack() {
    }

    /**
     * Drops every '/' and '.', so "/img/a.png" becomes "imgapng", the record store name that
     * openStream uses.
     */
    public static String stripPath(String path) {
        String s = "";
        for (int idx = 0; idx < path.length(); idx++) {
            if (path.charAt(idx) != '/' && path.charAt(idx) != '.') {
                s += path.charAt(idx);
            }
        }
        return s;
    }

	public void load(InputStream in) {
		byte[] buffer; // read buffer
		int idx;
        if (in != null) {
            try {
                // read total length
                buffer = new byte[4];
                in.read(buffer);
                for (idx = 0; idx < buffer.length; idx++) {
                    buffer[idx] ^= 0x37;
                }
                length = GameCanvas.readInt(buffer);

                // read index size
                in.read(buffer);
                for (idx = 0; idx < buffer.length; idx++) {
                    buffer[idx] ^= 0x37;
                }
                idxSize = GameCanvas.readInt(buffer);

                // read count
                in.read(buffer);
                for (idx = 0; idx < buffer.length; idx++) {
                    buffer[idx] ^= 0x37;
                }
                count = GameCanvas.readInt(buffer);

                // read index
                buffer = new byte[idxSize];
                new DataInputStream(in).readFully(buffer);
                for (idx = 0; idx < buffer.length; idx++) {
                    buffer[idx] ^= 0x37;
                }
                parseIndex(buffer);

                // read data
                data = new byte[length - idxSize - 12];
                new DataInputStream(in).readFully(data);
                for (idx = 0; idx < data.length; idx++) {
                    data[idx] ^= 0x37;
                }

                // close stream
                in.close();
                in = null;
                System.gc();

                // allocated
                loaded = true;

            } catch (IOException e) {
                loaded = false;
            }
        }
        System.gc();
	}

	public void release() {
		entryNames = null;
		entryLengths = null;
		entryOffsets = null;
		data = null;
		System.gc();
	}

    public static InputStream openStream(String path) {
        InputStream in = null;
        boolean isOK = false;
        try {
            in = "o".getClass().getResourceAsStream(path);
            if (in == null) {
                String cryptPath = null;
                // Builds the fallback path by cutting at the first '.' and appending ".tg", so
                // "/a/b.png" becomes "/a/b.tg"; with no '.' the path stays null.
                for (int i = 0; i < path.length(); i++) {
                    if (path.charAt(i) == '.') {
                        String h = path.substring(0, i);
                        cryptPath = h + ".tg";
                        break;
                    }
                }
                in = "o".getClass().getResourceAsStream(cryptPath);
            }

            if (in != null) {
                isOK = true;
            } else {
                isOK = false;
            }
        } catch (Exception e) {
            isOK = false;
        }
        if (!isOK) {
            try {
                // As a last resort, reads record 1 of a record store named by stripPath; the true
                // flag creates that store empty if it does not exist.
                RecordStore rs = RecordStore.openRecordStore(stripPath(path),
                        true);
                if (rs.getNumRecords() > 0) {
                    byte[] getData = rs.getRecord(1);
                    in = new ByteArrayInputStream(getData);
                    isOK = true;
                }
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
        return isOK ? in : null;
    }

	public Image getImage(String name) {
		Image image = null;
		int index = indexOf(name);
		if (index == -1) {
			return null;
		}
		try {
			// Decodes the image in place from the shared data array, using the entry's offset and
			// length.
			image = Image.createImage(data, entryOffsets[index], entryLengths[index]);
		} catch (Exception e0) {
			return null;
		}
		return image;
	}

	public String getString(String name) {
		int index = indexOf(name);
		if (index == -1) {
			return null;
		}
		return getStringAt(index);
	}

	public String getStringAt(int keyIndex) {
		return GameCanvas.decodeUtf8(data, entryOffsets[keyIndex], entryLengths[keyIndex]);
	}

	public int indexOf(String name) {
		if (name == null) {
			return -1;
		}
		// getBytes uses the platform default charset, and entryMatches compares from the second
		// byte, so "/bg.png" matches a stored name "bg.png".
		byte[] buffer = name.getBytes();
		for (int idx = 0; idx < entryOffsets.length; idx++) {
			if (entryMatches(idx, buffer)) {
				return idx;
			}
		}
		return -1;
	}

	private boolean entryMatches(int idx, byte[] buffer) {
		// if length do not match, not correct
		if (entryNames[idx].length != buffer.length - 1) {
			return false;
		}
		// if content do not match, not correct (first byte of buffer is skipped)
		for (int idxh = 1; idxh < buffer.length; idxh++) {
			if (entryNames[idx][idxh - 1] != buffer[idxh]) {
				return false;
			}
		}
		return true;
	}

	private void parseIndex(byte[] buffer) {
		// step 1. count words
		// 2. count forward to each word, until find a return char, or reach end
		// 3. 4 bytes convert to int - entry length
		// 4. put resource
		int idx, idx1, n, index, offset;

		// init
		entryNames = new byte[this.count][];
		this.entryOffsets = new int[this.count];
        this.entryLengths = new short[this.count];

		n = 0;
		index = 0;
		offset = 0;
		String h = new String(buffer);
		for (idx = 0; idx < buffer.length; idx++) {
			// Each entry ends at a 0x0D byte or at the last position and holds a 4-byte big-endian
			// length followed by the name bytes.
			if (buffer[idx] == 0x0D || idx == h.length() - 1) {
				// Segments of four bytes or fewer carry no name and are not counted as entries.
				if (idx - index - 4 > 0) {
					// The short cast keeps only the low two bytes, so a length reads correctly
					// only when it is below 32768.
					entryLengths[n] = (short) ((buffer[index] << 24)	| (buffer[index + 1] << 16) | (buffer[index + 2] << 8) | (buffer[index + 3] & 0xff));
					entryOffsets[n] = offset;
					// Offsets are running sums in index order: lengths 10 and 20 give offsets 0
					// and 10.
					offset += entryLengths[n];
					entryNames[n] = new byte[idx - index - 4];
					for (idx1 = 0; idx1 < entryNames[n].length; idx1++) {
						entryNames[n][idx1] = buffer[index + 4 + idx1];
					}
					index = idx + 1;
					n++;
				}
			}
		}
		System.gc();
	}
}

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Builds the game's .tg resource packs from readable files, in the format ResourcePack reads:
 * three 4-byte big-endian ints (total length, index size, entry count), the index (per entry a
 * 4-byte length and the name, each ended by 0x0D), then the entries' bytes; every byte XORed
 * with 0x37.
 *
 * Usage: java tools/Pack.java OUT_DIR PACK_DIR... (each PACK_DIR becomes OUT_DIR/NAME.tg).
 * Scripts (.s) and unit configs (.r) are text: lines end with '\r' and one extra first character
 * is put in front, which decodeUtf8 drops. A map (.map) is written as text and packed into
 * loadMap's layout. Other files (images) are packed as they are.
 */
public class Pack {

	public static void main(String[] args) throws Exception {
		File out = new File(args[0]);
		out.mkdirs();
		for (int a = 1; a < args.length; a++) {
			File dir = new File(args[a]);
			Files.write(new File(out, dir.getName() + ".tg").toPath(), pack(dir));
		}
	}

	static byte[] pack(File dir) throws Exception {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (File f : files) {
			String name = f.getName();
			byte[] body = Files.readAllBytes(f.toPath());
			if (name.endsWith(".s") || name.endsWith(".r")) {
				String text = " " + new String(body, StandardCharsets.UTF_8).replace("\r\n", "\n").replace('\n', '\r');
				body = text.getBytes(StandardCharsets.UTF_8);
			} else if (name.endsWith(".map")) {
				body = map(new String(body, StandardCharsets.UTF_8));
			}
			// parseIndex splits the index at every 0x0D byte, so no length byte may be 0x0D.
			while (hasCr(body.length)) {
				body = Arrays.copyOf(body, body.length + 1);
				body[body.length - 1] = ' ';
			}
			if (body.length >= 32768) {
				throw new IllegalArgumentException(name + " is too large for a pack entry");
			}
			writeInt(index, body.length);
			index.write(name.getBytes(StandardCharsets.UTF_8));
			index.write(0x0D);
			data.write(body);
		}
		// readInt sign-extends the middle bytes, so the total length is padded until they are
		// below 0x80.
		int total = 12 + index.size() + data.size();
		while (((total >> 8) & 0x80) != 0 || ((total >> 16) & 0x80) != 0) {
			data.write(0);
			total++;
		}
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		writeInt(pack, total);
		writeInt(pack, index.size());
		writeInt(pack, files.length);
		index.writeTo(pack);
		data.writeTo(pack);
		byte[] bytes = pack.toByteArray();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= 0x37;
		}
		return bytes;
	}

	static boolean hasCr(int n) {
		return (n & 0xff) == 0x0D || ((n >> 8) & 0xff) == 0x0D || ((n >> 16) & 0xff) == 0x0D;
	}

	static void writeInt(ByteArrayOutputStream out, int n) {
		out.write(n >> 24);
		out.write(n >> 16);
		out.write(n >> 8);
		out.write(n);
	}

	/**
	 * Text layout: "COLUMNS ROWS TILE_WIDTH TILE_HEIGHT", then one line per row with a cell per
	 * word ("ground" or "ground/overlay"; a zero or negative ground blocks the cell), then one
	 * line per tile script: "CELL_INDEX SCRIPT_NAME". Lines starting with '#' are comments.
	 */
	static byte[] map(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] lines = Arrays.stream(text.split("\n")).map(String::trim)
				.filter(l -> !l.isEmpty() && !l.startsWith("#")).toArray(String[]::new);
		String[] size = lines[0].split("\\s+");
		int rows = Integer.parseInt(size[1]);
		for (String s : size) {
			out.write(Integer.parseInt(s));
		}
		for (int r = 1; r <= rows; r++) {
			for (String cell : lines[r].split("\\s+")) {
				String[] layers = cell.split("/");
				out.write(Integer.parseInt(layers[0]));
				out.write(layers.length > 1 ? Integer.parseInt(layers[1]) : 0);
			}
		}
		out.write(lines.length - rows - 1);
		for (int l = rows + 1; l < lines.length; l++) {
			String[] entry = lines[l].split("\\s+");
			int cell = Integer.parseInt(entry[0]);
			byte[] name = entry[1].getBytes(StandardCharsets.UTF_8);
			out.write(cell >> 8);
			out.write(cell);
			out.write(name.length);
			out.write(name, 0, name.length);
		}
		return out.toByteArray();
	}
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds a colour variant of an indexed PNG: the PLTE entries are replaced by the given 0xRRGGBB
 * values and that chunk's CRC is recomputed. TileMap uses it for recoloured sprite sheets.
 */
public final class ImageBuilder {
	private String path;
	private PackedPngArchive archive;
	private int[] palette;

	public final void setSource(String path) {
		this.path = path;
		this.archive = null;
	}

	public final void setSource(String path, PackedPngArchive archive) {
		this.path = path;
		this.archive = archive;
	}

	/**
	 * Entry i of the palette becomes rgb[i]; entries past the end of rgb are kept.
	 */
	public final void setPalette(int[] rgb) {
		this.palette = rgb;
	}

	/**
	 * Returns null when the PNG cannot be read or decoded, as BinaryUtil.loadImage does.
	 */
	public final Image build() {
		byte[] data = archive != null ? archive.readEntry(path) : readFile(path);
		if (data == null) {
			return null;
		}
		if (palette != null) {
			// Chunks follow the 8-byte signature: u32 length, 4-byte type, data, u32 CRC of type
			// and data.
			int pos = 8;
			while (pos + 8 <= data.length) {
				int length = BinaryUtil.readInt(data, pos);
				if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
					int start = pos + 8;
					for (int i = 0; i < palette.length && i * 3 + 2 < length; i++) {
						data[start + i * 3] = (byte) (palette[i] >> 16);
						data[start + i * 3 + 1] = (byte) (palette[i] >> 8);
						data[start + i * 3 + 2] = (byte) palette[i];
					}
					BinaryUtil.writeInt(data, start + length, BinaryUtil.crc32(data, pos + 4, length + 4));
					break;
				}
				pos += 12 + length;
			}
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * ".png" is appended unless the name already ends with it, as in BinaryUtil.loadImage.
	 */
	private static byte[] readFile(String path) {
		if (!path.toLowerCase().endsWith(".png")) {
			path = path + ".png";
		}
		InputStream in = null;
		try {
			in = ImageBuilder.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
}

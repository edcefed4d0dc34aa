/*
 * Gzip-compresses strings into lowercase hex text and restores them, using byte-level encode and
 * decode plus hex helpers underneath. gpAppDataEncode passes the string's bytes through encode and
 * then bin2hex. gpAppDataDecode runs hex2bin, then decode, then builds a string. Both use the
 * platform default charset, and failures come back as empty strings.
 */
package net.galrinia.greepachi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GPGzip {
	// アプリ側で使用するgzipデータ
	public static String gpAppDataEncode(String data)
	{
		final byte[] comp = GPGzip.encode(data.getBytes());
		if(comp==null){ return ""; }
		return bin2hex(comp);
	}

	public static String gpAppDataDecode(String data)
	{
		final byte[] decomp = GPGzip.decode(hex2bin(data));
		if(decomp==null){ return ""; }
		return new String(decomp);
	}


	// gzip 圧縮（byte）
	public static byte[] encode(byte[] data) {
		if (data.length <= 0) { return data; }	// データがない場合は何もしない
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		GZIPOutputStream gzout = null;
		try {
			gzout = new GZIPOutputStream(ba);
			gzout.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				gzout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The buffer is read only after gzout.close(), which writes the gzip trailer; copying it
		// earlier would give truncated data.
		final byte[] result = ba.toByteArray();
		try {
			ba.flush();
			ba.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// gzip 伸長（byte）
	public static byte[] decode(final byte[] data)
	{
		if (data.length <= 0) { return data; }	// データがない場合は何もしない
		final ByteArrayInputStream bi = new ByteArrayInputStream(data);
		GZIPInputStream gzin = null;
		byte[] buf;
		try {
			gzin = new GZIPInputStream(bi);
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			for (;;) {
				int b = gzin.read();
				if (b < 0) break;
				bo.write(b);
			}
			buf = bo.toByteArray();
		} catch (final IOException e) {
			e.printStackTrace();
			// Corrupt or non-gzip input ends here, and gpAppDataDecode turns the null into "".
			return null;
		}
		finally {
			if (gzin != null) {
				try {
					gzin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buf;
	}
    // bin to hex
    public static String bin2hex(byte[] src) {
        StringBuffer sb = new StringBuffer();

        for (byte element : src) {
            // Masking makes each byte unsigned: -1 becomes 255, giving "ff", and 10 gives "a",
            // which is padded below to "0a".
            String hex = Integer.toHexString(element & 0xff);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    // hex to bin
    public static byte[] hex2bin(String src) {
        // There are two hex digits per byte, so "0aff" yields {10, -1}; an odd trailing digit is
        // dropped.
        byte[] aa = new byte[src.length() / 2];
        for (int i = 0; i < aa.length; i++) {
            aa[i] = (byte) Integer.parseInt(src.substring(i * 2, (i + 1) * 2), 16);
        }
        return aa;
    }
}

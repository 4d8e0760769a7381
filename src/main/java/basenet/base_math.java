/*
 * Byte helpers for buffers: little-endian int packing and unpacking, and reading zero-terminated
 * strings.
 */
package basenet;

public final class base_math {
	// 整数转为4字节，低位在前
	public static byte[] tolh(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}

	// 从buf的index处读出低位在前的4字节整数
	public static int vtolh(byte[] buf, int index) {
		// Masking with 0xff stops sign extension; bytes 01 00 00 80 give 0x80000001.
		return (buf[index] & 0xff) | (buf[index + 1] & 0xff) << 8
				| (buf[index + 2] & 0xff) << 16 | (buf[index + 3] & 0xff) << 24;
	}

	// 从buf的index处读出以0结尾的字符串
	public static String byteToStr(byte[] buf, int index) {
		int end = index;
		// A 0 byte must exist at or after index, or the scan runs past the array end.
		while (buf[end] != 0) {
			end++;
		}
		// Bytes decode with the platform default charset.
		return new String(buf, index, end - index);
	}
}

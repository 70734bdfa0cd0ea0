package service;

public class ServiceImpl {

	/**
	 * Copies len chars of src from srcPos into dst from dstPos, one byte each.
	 */
	public static void charToByte(byte[] dst, int dstPos, char[] src, int srcPos, int len) {
		for (int i = 0; i < len; i++) {
			dst[dstPos + i] = (byte) src[srcPos + i];
		}
	}
}

/*
 * Stand-in for the DDS middleware's char sequence, which no registry serves.
 */
package dds;

public class CharSeq {
	char[] m_chars = new char[0];

	public int size() {
		return m_chars.length;
	}

	/**
	 * Fills dst with the sequence's chars and returns it.
	 */
	public char[] toArrayChar(char[] dst) {
		System.arraycopy(m_chars, 0, dst, 0, m_chars.length);
		return dst;
	}
}

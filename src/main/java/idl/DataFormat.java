package idl;

import dds.CharSeq;

/**
 * IDL sample type: one fragment of a packet.
 */
public class DataFormat {
	public PktHdr pkt_hdr = new PktHdr();
	public CharSeq payload = new CharSeq();
}

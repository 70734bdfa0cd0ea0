package idl;

/**
 * IDL packet header: the whole packet's length and this fragment's number.
 */
public class PktHdr {
	public int pkt_len;
	public int pkt_id;
}

package idl;

/**
 * IDL sample type: the system control table and the signal processing data.
 */
public class CmpSigProcDataFormat {
	public int[] SysCtrlTable = new int[64];
	public short[] usSigProcData = new short[1024];
}

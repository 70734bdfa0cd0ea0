/*
 * Stand-in for the DDS middleware's domain participant, which no registry serves. Samples travel
 * through a folder: the system property dds.dir, by default "dds" under java.io.tmpdir.
 */
package dds;

import java.io.File;

public class DDSParticipant {
	public enum IDLType { CmpSigProcDataFormatType }

	private static final DDSParticipant s_participant = new DDSParticipant();

	File m_dir = new File(System.getProperty("dds.dir", new File(System.getProperty("java.io.tmpdir"), "dds").getPath()));

	public static DDSParticipant getDDSParticipant() {
		return s_participant;
	}
}

/*
 * Stand-in for the DDS middleware's topic reader, which no registry serves. A topic is the folder
 * <dds.dir>/<domain>/<topicName>/ and a sample is a file moved into it whole. A read takes the
 * first file in name order, decodes it big-endian and deletes it.
 */
package dds;

import idl.CmpSigProcDataFormat;
import idl.DataFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

public class DDSCommunication {
	public enum PubOrSubType { Sub }

	File m_topicDir;

	public DDSCommunication(DDSParticipant participant, int domain, DDSParticipant.IDLType idlType, PubOrSubType pubOrSubType, String topicName) {
		m_topicDir = new File(new File(participant.m_dir, String.valueOf(domain)), topicName);
		m_topicDir.mkdirs();
	}

	/**
	 * Fills SysCtrlTable and then usSigProcData; a shorter file leaves the rest as it was.
	 * Returns 0, or -1 when no sample waits.
	 */
	public int cmmDataRead(CmpSigProcDataFormat recvIdl) {
		ByteBuffer sample = takeSample();
		if (sample == null) {
			return -1;
		}
		for (int i = 0; i < recvIdl.SysCtrlTable.length && sample.remaining() >= 4; i++) {
			recvIdl.SysCtrlTable[i] = sample.getInt();
		}
		for (int i = 0; i < recvIdl.usSigProcData.length && sample.remaining() >= 2; i++) {
			recvIdl.usSigProcData[i] = sample.getShort();
		}
		return 0;
	}

	/**
	 * Fills pkt_len and pkt_id, then the payload with the rest of the file, one char a byte.
	 * Returns 0, or -1 when no sample waits.
	 */
	public int cmmDataRead(DataFormat recvIdl) {
		ByteBuffer sample = takeSample();
		if (sample == null) {
			return -1;
		}
		recvIdl.pkt_hdr.pkt_len = sample.getInt();
		recvIdl.pkt_hdr.pkt_id = sample.getInt();
		char[] payload = new char[sample.remaining()];
		for (int i = 0; i < payload.length; i++) {
			payload[i] = (char) (sample.get() & 0xFF);
		}
		recvIdl.payload.m_chars = payload;
		return 0;
	}

	private ByteBuffer takeSample() {
		String[] names = m_topicDir.list();
		if (names == null || names.length == 0) {
			return null;
		}
		Arrays.sort(names);
		File file = new File(m_topicDir, names[0]);
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			Files.delete(file.toPath());
			return ByteBuffer.wrap(data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}

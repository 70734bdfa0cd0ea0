/*
 * Runs MoniRecvDataThread end to end: samples are dropped as files into a temporary DDS folder,
 * and the decoded result is caught on a Redis channel on localhost. The order matters here. The
 * folder property is set first. The subscription is confirmed before the thread starts. The thread
 * is stopped before the listener is released.
 */
package appcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class MoniRecvDataThreadTest {

	@Test
	public void publishesDecodedSamplesOfTheArrowsTopics() throws Exception {
		Path ddsDir = Files.createTempDirectory("dds");
		// This must come before anything touches DDSParticipant, because its folder is read once
		// when that class is initialised.
		System.setProperty("dds.dir", ddsDir.toString());
		// The nanoTime suffix keeps each run's channel apart from any other publisher.
		String channel = "simulation-test-" + System.nanoTime();

		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		CountDownLatch subscribed = new CountDownLatch(1);
		JedisPubSub subscriber = new JedisPubSub() {
			@Override
			public void onSubscribe(String channelName, int subscribedChannels) {
				subscribed.countDown();
			}

			@Override
			public void onMessage(String channelName, String message) {
				messages.add(message);
			}
		};
		Jedis jedis = new Jedis("127.0.0.1");
		// subscribe blocks until unsubscribed, so it runs on its own thread.
		Thread listener = new Thread(() -> jedis.subscribe(subscriber, channel));
		listener.start();
		// Redis pub/sub drops messages that no subscriber hears, so the test waits until the
		// subscription is in place.
		subscribed.await(10, TimeUnit.SECONDS);

		// main's two arrows, one to a 一致性对比 node, one inside component A, one from a node with
		// an empty name and one of the wrong form
		MoniRecvDataThread thread = new MoniRecvDataThread("127.0.0.1", channel, Arrays.asList(
				"1576026568967142667316|1576026581622458621140",
				"1576026617773771572671|1576026689749856403971",
				"1576026581622458621140|1576026617773771572671",
				"1576026568967142667316|5",
				"6|1576026568967142667316",
				"1576026568967142667316|1576026581622458621140|5"),
				"src/test/resources/flow.xml", "src/test/resources/CtrlTable.h");

		// The first 256 bytes fill the 64 ints of SysCtrlTable. SYS_CTRL_TAB takes its first 20
		// bytes: 0x5555AAAA is read as 1431677610, (5 << 29) | 7 splits into uiMode 5 and uiRsv 7,
		// and 0x1234 is read as 4660. The 28 bytes after that go to usSigProcData.
		ByteBuffer sample = ByteBuffer.allocate(256 + 28);
		sample.putInt(0x5555AAAA).putFloat(1.5f).putInt((5 << 29) | 7).putInt(0x1234).putShort((short) 300).putShort((short) 9);
		sample.position(256);
		sample.put("RADAR_01".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).putShort((short) -2).putShort((short) 3).putShort((short) 4);
		sample.putDouble(2.5).put((byte) 7).put((byte) 8).put((byte) 9).put((byte) 10);
		moveSample(ddsDir, "CmpAtoCmpB_SIM", sample.array());
		moveSample(ddsDir, "CmpCtoCmpD", ByteBuffer.allocate(8).putInt(0x12345678).array());

		thread.start();
		// the topics are polled in the set's order
		String first = messages.poll(10, TimeUnit.SECONDS);
		String second = messages.poll(10, TimeUnit.SECONDS);
		// Either topic may be read first, so the decoded message is moved into first and the other
		// is expected to be "{}".
		if ("{}".equals(first)) {
			first = second;
			second = "{}";
		}
		thread.stopRunning();
		thread.join(10000);
		// Unsubscribing makes subscribe return, so the listener thread can end and be joined.
		subscriber.unsubscribe();
		listener.join(10000);
		jedis.close();

		assertEquals("{}", second);
		JSONObject data = JSON.parseObject(first);
		assertEquals("CmpAtoCmpB_SIM", data.getString("id"));
		assertEquals("1431677610|同步码", data.getString("FrameId"));
		JSONObject sysCtrlTab = data.getJSONObject("SYS_CTRL_TAB");
		assertEquals("1.5|增益", sysCtrlTab.getString("fGain"));
		assertEquals("5|模式", sysCtrlTab.getString("uiMode"));
		assertEquals("7|0 reserved", sysCtrlTab.getString("uiRsv"));
		assertEquals("4660|指针", sysCtrlTab.getString("pNext"));
		assertEquals("300|计数", sysCtrlTab.getString("usCount"));
		assertEquals("9|", sysCtrlTab.getString("sLevel"));
		JSONObject dspCtrlTab = data.getJSONObject("DSP_CTRL_TAB");
		assertEquals("RADAR_01|名称", dspCtrlTab.getString("cName[8]"));
		assertEquals("1 -2 3 4|波束", dspCtrlTab.getString("sBeam[2][2]"));
		assertEquals("2.5|", dspCtrlTab.getString("dRange"));
		byte[] rest = data.getBytes("Data");
		// The 1024 shorts of usSigProcData make 2048 bytes. DSP_CTRL_TAB uses 8 + 8 + 8 = 24 of
		// them, so Data starts at the bytes 7, 8, 9, 10.
		assertEquals(2048 - 24, rest.length);
		assertEquals(Arrays.asList((byte) 7, (byte) 8, (byte) 9, (byte) 10), Arrays.asList(rest[0], rest[1], rest[2], rest[3]));

		assertFalse(thread.isAlive());
		// The topic set must hold exactly these four names, so the malformed arrows add none of
		// their own.
		assertEquals(new HashSet<>(Arrays.asList("CmpAtoCmpB_SIM", "CmpCtoCmpD", "CmpBtoCmpC", "CmpBtoCmpC_SIM")), thread.m_topicSet);
	}

	private static void moveSample(Path ddsDir, String topicName, byte[] sample) throws Exception {
		Path topicDir = Files.createDirectories(ddsDir.resolve("0").resolve(topicName));
		// The temporary file lies in ddsDir itself, on the same file system, so the atomic move
		// can work, and outside the topic folder, so it is not listed as a sample.
		Path file = Files.write(Files.createTempFile(ddsDir, "sample", ".bin"), sample);
		// The reader takes whole files, so an atomic move keeps it from ever reading a
		// half-written sample.
		Files.move(file, topicDir.resolve("1.bin"), StandardCopyOption.ATOMIC_MOVE);
	}
}

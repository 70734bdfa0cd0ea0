/*
 * Subscribes to DDS topics derived from a flow-model XML and decodes their control tables into
 * maps that are published as JSON on a Redis channel. run fixes the order of work: getSpbInfo
 * fills m_SpbIdToCmp, getTopicList reads that map to build m_topicSet, Struc.parseStruct fills
 * m_structTypeToMember from the header, and recvData then polls each topic until stopRunning is
 * called. parseMoniData, parseCtrlTab and the value readers share one bit cursor that walks the
 * members in declaration order. A member is described by a "type|name|mark|bits" string from
 * Struc.
 */
package appcontrol;

import EvteRo.Struc;

import com.alibaba.fastjson.JSON;

import dds.DDSCommunication;
import dds.DDSParticipant;

import idl.CmpSigProcDataFormat;
import idl.DataFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import redis.clients.jedis.Jedis;

import service.BytesUtils;
import service.ServiceImpl;

public class MoniRecvDataThread extends Thread {
	DDSParticipant m_ddsParticipant = DDSParticipant.getDDSParticipant();
	String m_redisIP;
	String m_redisChannelName;
	String m_flowFilePath;
	String m_ctrlTabFilePath;
	List<String> m_arrowList;
	
	Map<String,String> m_SpbIdToCmp;	// <spbId,cmpName|SpbConfig>
	Set<String> m_topicSet; // 订阅主题列表
	int m_iDomain = 0;
	
	/**
	 * Set by stopRunning from another thread; volatile makes the write visible to the recvData
	 * loop, which checks it only after a full pass over all topics.
	 */
	volatile boolean m_bStop = false;
	Map<String,DDSCommunication> m_TopicToDDSCom;
	Map<String, List<String>> m_structTypeToMember;
	
	/**
	 * The arrow list is kept as given. m_structTypeToMember stays null until run parses the
	 * header.
	 */
	public MoniRecvDataThread( String redisIP, String redisChannelName, List<String> arrowList, String flowFilePath, String ctrlTabFilePath){
		m_redisIP = redisIP;
		m_redisChannelName = redisChannelName;
		m_SpbIdToCmp = new HashMap<>();
		m_topicSet = new HashSet<>();
		m_arrowList = arrowList;
		m_flowFilePath = flowFilePath;
		m_ctrlTabFilePath = ctrlTabFilePath;
		m_TopicToDDSCom = new HashMap<>();

	}
	
	public void stopRunning() {
		m_bStop = true;
	}
	
	@Override
	public void run() {
		// 解析工程文件的数据
		getSpbInfo();
		
		// 解析工程文件的链路信息，并计算dds topic 名
		getTopicList();
		
		// 解析临控数据的头文件
		m_structTypeToMember = new HashMap<>();
    	// Fills the map keyed by struct name; parseMoniData later looks up "SYS_CTRL_TAB" and
    	// "DSP_CTRL_TAB" in it.
    	Struc.parseStruct(m_ctrlTabFilePath, m_structTypeToMember );
		
		// 接收数据
		recvData();
		
		// Reached only after recvData returns, that is after stopRunning.
		System.out.print(m_topicSet);
		
		
	}

	/**
	 * 解析工程文件
	 */
	private void getSpbInfo() 
	{
		File flowModelFile = new File(m_flowFilePath);
		SAXReader reader = new SAXReader();
		// 禁止加载外部实体
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document doc = null;
		try {
			doc = reader.read(flowModelFile);
			Element root = doc.getRootElement();

			// Only direct "node" children of the root are read.
			Iterator<Element> rootChild = root.elementIterator("node");
			while (rootChild.hasNext()) {
				Element nodeEle = rootChild.next();
				String spbId = nodeEle.attributeValue("id");
				Element levelEle = nodeEle.element("层级属性");
				// 获取部件名,SPB配置信息
	            String cmpName = levelEle.element("所属部件").attributeValue("name");
	            String simuConfig = levelEle.element("部署配置").element("仿真配置").attributeValue("name");
	            // Nodes with an empty component name or simulation config get no entry, so links
	            // touching them produce no topic.
	            if (! cmpName.isEmpty() && ! simuConfig.isEmpty() )
	            {
	            	m_SpbIdToCmp.put( spbId, cmpName+"|"+simuConfig );
	            }
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each arrow is "startSpbId|endSpbId". For a link from component A with config 实时处理 to
	 * component B, the topic is "CmpAtoCmpB"; 仿真 gives "CmpAtoCmpB_SIM", 一致性对比 adds both, and any
	 * other config adds nothing. The set absorbs duplicate links.
	 */
	private void getTopicList() 
	{
		for (String arrow : m_arrowList) 
		{
			String[] startAndEnd = arrow.split("\\|");
			if( startAndEnd.length == 2 ) 
			{
				String startSpbId = startAndEnd[0];
				String endSpbId = startAndEnd[1];
				if( m_SpbIdToCmp.containsKey(startSpbId) 
						&& m_SpbIdToCmp.containsKey(endSpbId))
				{
					String[] startCmpInfo = m_SpbIdToCmp.get( startSpbId ).split("\\|");
					String[] endCmpInfo =  m_SpbIdToCmp.get( endSpbId ).split("\\|");
					// A component name or config that itself holds '|' splits into more than two
					// parts, and the link is dropped.
					if( startCmpInfo.length != 2 || endCmpInfo.length != 2 ){
						continue;
					}
					String startCmpName = startCmpInfo[0];
					String endCmpName = endCmpInfo[0];
					if( startCmpName.equals(endCmpName) ){	// 同一部件的链路不处理
						continue;
					}
					String simuConfig = startCmpInfo[1];   // 主题名只与起始部件有关
					String topicName = "Cmp"
										+startCmpName
										+"toCmp"
										+endCmpName;
					
					if( simuConfig.equals("实时处理") ){
						m_topicSet.add( topicName );
					}
					else if( simuConfig.equals("仿真") ){
						m_topicSet.add( topicName+"_SIM");
					}
					else if( simuConfig.equals("一致性对比")) {
						m_topicSet.add(topicName);
						m_topicSet.add( topicName+"_SIM");
					}
				}
			}
		}
	}
	
	/**
	 * Decodes only when the first SysCtrlTable word equals 0x5555AAAA; otherwise an empty map is
	 * returned and recvData still publishes it as "{}". Table values are "value|mark" strings, so
	 * FrameId carries the mark too.
	 */
	private Map<String, Object> parseMoniData( CmpSigProcDataFormat recvIdl,String topicName ) {
		Map<String,Object> packDataMap = new HashMap<>();
		if( recvIdl.SysCtrlTable[0] == 0x5555AAAA ) {
			packDataMap.put("tabNameList", "SYS_CTRL_TAB|DSP_CTRL_TAB" );
			
			Map<String,String> sysCtrlTab =  new LinkedHashMap<>();
			byte[] sysCtrlTabByte = BytesUtils.intsToBytes( recvIdl.SysCtrlTable );
			parseCtrlTab( sysCtrlTabByte , m_structTypeToMember.get("SYS_CTRL_TAB") , sysCtrlTab );
			packDataMap.put("SYS_CTRL_TAB", sysCtrlTab);
			
			byte[] sigProcDataByte = BytesUtils.shortsToBytes( recvIdl.usSigProcData );	// DSP_CTRL_TAB;
			Map<String,String> dspCtrlTab =  new LinkedHashMap<>();
			// The bytes left after the DSP table's members become the "Data" payload.
			sigProcDataByte = parseCtrlTab( sigProcDataByte, m_structTypeToMember.get("DSP_CTRL_TAB"), dspCtrlTab) ;
			packDataMap.put("DSP_CTRL_TAB", dspCtrlTab);
			packDataMap.put("Data", sigProcDataByte);
			
			packDataMap.put("id", topicName);
			
			if( sysCtrlTab.containsKey("uiCtrlSynCode")) {
				packDataMap.put("FrameId", sysCtrlTab.get("uiCtrlSynCode"));
			}
			
		}
		
		return packDataMap;
	}
	
	/**
	 * 接收数据
	 */
	private void recvData() {
		// 对主题列表创建 DDSCommObj
		for (String topicName : m_topicSet) 
		{
			// All subscribers are created before polling starts, so the loop's lookups find an
			// entry for every topic in m_topicSet.
			DDSCommunication	ddsCom = new DDSCommunication(
	    			m_ddsParticipant,
	    			m_iDomain,
	    			DDSParticipant.IDLType.CmpSigProcDataFormatType,
	    			DDSCommunication.PubOrSubType.Sub,
	    			topicName
	    			);
			m_TopicToDDSCom.put(topicName, ddsCom);
		}
		
		while(! m_bStop ) 
		{
			for (String topicName : m_topicSet)
			{
				DDSCommunication ddsCom = m_TopicToDDSCom.get(topicName);
				CmpSigProcDataFormat recvIdl = new CmpSigProcDataFormat();
				int ret = ddsCom.cmmDataRead(recvIdl);
				// A nonzero result means no sample was read; the topic is skipped until the next
				// pass.
				if( ret != 0 ) {
					continue;
				}
				Map<String,Object> packDataMap = parseMoniData( recvIdl,topicName );
				// A new Redis connection is opened and closed for each published message.
				Jedis jedis = new Jedis(m_redisIP);
				String data = JSON.toJSONString(packDataMap);
				jedis.publish(m_redisChannelName, data);
				jedis.close();
				System.out.printf("recved topicName:%s\n", topicName);
			}
		}
	}


	/**
	 * 分包接收，组成一包完整的数据
	 */
	private byte[] readMoniData(DDSCommunication ddsCom) {
		byte[] dataByte = null;
		int dataSize = 0; // 接收到的包的实际大小
		while (true) 
		{
			DataFormat recvIdl = new DataFormat();
			int ret = ddsCom.cmmDataRead(recvIdl);
	
			if (ret != 0) {
				continue;
			}

			if (dataByte == null) {
				if (recvIdl.pkt_hdr.pkt_len < 0) {
					continue;
				}
				dataByte = new byte[recvIdl.pkt_hdr.pkt_len];
			}
			// 按包序号计算在 dataByte 中的起始位置，超出范围的包不拷入
			long lOffset = (long) recvIdl.pkt_hdr.pkt_id * 64000L;
			long lPayloadSize = recvIdl.payload.size();
			if (lOffset < 0 || lPayloadSize < 0 || lOffset + lPayloadSize > dataByte.length) {
				continue;
			}
			char[] dataChar = new char[recvIdl.payload.size()];
			// 按包序号计算在 dataByte 中的起始位置，将负载内容拷入
			ServiceImpl.charToByte(dataByte, (int) lOffset, recvIdl.payload.toArrayChar(dataChar), 0, recvIdl.payload.size());

			dataSize += recvIdl.payload.size();

			if (dataSize >= recvIdl.pkt_hdr.pkt_len)// 数据已接收完全，setData
			{
				// A count above pkt_len, such as after a repeated fragment, discards the packet
				// and returns null.
				if (dataSize > recvIdl.pkt_hdr.pkt_len) {
					dataByte = null; // 清空数组
				}
				break;
			}
		}
		return dataByte;
	}
	
	/**
	 * 解析系统控制表或者处理控制表
	 */
	private byte[] parseCtrlTab( byte[] moniDataByte, List<String> structMember, Map<String, String> ctrlTab)
	{
		// Bit cursor across all members, so bit fields pack together. For "int a:3" then "short
		// b": a has start byte 0, cursor 3, end byte 0, rest bit 5; b has start byte 0, cursor 19,
		// end byte 2, rest bit 5.
		int iReadBit = 0; // 已读的位数
		for (String strMem : structMember ) 
		{
			String[] varInfo = strMem.split("\\|");
			String varType = varInfo[0];
			String varName = varInfo[1];
			String varMark = varInfo[2];
			int varSize = Integer.parseInt(varInfo[3]);
			
			int iArraySize = 1;
			if( varName.contains("[") ) {
				iArraySize = getArraySize( varName );
			}
			
			int iStartByte = iReadBit / 8;
			iReadBit += (varSize * iArraySize);
			int iEndByte = (iReadBit-1) / 8;
			int iRestBit = (iReadBit % 8) == 0 ? 0 : (8 - iReadBit % 8) ;
			
			String varValue;
			if( iArraySize > 1 ) 
			{
				varValue = getArrayVarValue(moniDataByte, iStartByte, iArraySize, varSize, varType);
			}
			else 
			{
				varValue = getVarValue(moniDataByte, iStartByte, iEndByte, iRestBit, varSize, varType);
			}
			
			// Keys are the raw member names, brackets included; a repeated name overwrites the
			// earlier value.
			ctrlTab.put( varName, varValue+"|"+varMark );
		}
		
		// 根据已读的字节数，取下一个包之后的临控数据
		int iRestDataSize = moniDataByte.length - iReadBit / 8;
		byte[] newMoniDataByte = new byte[iRestDataSize];
		System.arraycopy(moniDataByte, iReadBit / 8, newMoniDataByte, 0, iRestDataSize);
		
		return newMoniDataByte;
		
	}
	
	/**
	 * The field's bytes are placed at the end of an 8-byte buffer, read as a long, shifted right
	 * past the trailing unused bits, then masked to varSize bits.
	 */
	private String getVarValue( byte[] varByte, int startIndex, int endIndex, int iRestBit, int varSize, String varType )
	{
		String varValue = "";
		
		int iVarByte = endIndex - startIndex + 1;
		// 取低 varSize 位的掩码
		long lCut = varSize >= 64 ? -1L : (1L << varSize) - 1;
		long lValue = 0;
		byte[] valueByte = new byte[8];
		System.arraycopy(varByte, startIndex, valueByte, 8 - iVarByte , iVarByte );
		lValue = lCut & ( BytesUtils.getLong(valueByte) >> iRestBit );

		if( varType.equals("char") ) {
			varValue = String.valueOf((char)lValue);
		}
		else if( varType.contains("short")
				|| varType.contains("int")
				|| varType.contains("long")
				|| varType.contains("UINT32")
				) 
		{
			// 有符号类型按符号位扩展
			if( ! varType.contains("unsigned") && ! varType.contains("UINT32") && ! varType.contains("*") ) {
				// Sign extension: for varSize 3 and raw value 5 (binary 101), shifting left 61
				// then arithmetically right 61 gives -3. Unsigned, UINT32 and pointer types are
				// left as read.
				lValue = ( lValue << (64 - varSize) ) >> (64 - varSize);
			}
			varValue = String.valueOf(lValue);
		}
		else if(  varType.equals("float") ) {
			varValue = String.valueOf(Float.intBitsToFloat((int) lValue));
		}
		else if( varType.equals("double")) {
			varValue = String.valueOf(Double.longBitsToDouble(lValue));
		}
		// Types not matched by any branch, such as struct members, give an empty string.
		return varValue;
	}
	
	/**
	 * Elements are read from whole bytes at startIndex + i * element size, so the array's bit
	 * offset within its first byte is not used. A char array with bytes 'A','B','C','D' becomes
	 * "ABCD"; other arrays become space-separated numbers. Any 2-byte type is read with getShort,
	 * and 4- or 8-byte types not named in a branch add nothing.
	 */
	private String getArrayVarValue( byte[] varByte, int startIndex, int iArraySize, int varSize, String varType)
	{
		String varValue = "";
		int iVarByte = varSize / 8;
		for (int i = 0; i < iArraySize; i ++ )
		{
			if( iVarByte == 1 ) {
				if( varType.equals("char")) {
					varValue += (char)varByte[startIndex + i ];
				}
				else {
					varValue += String.valueOf(varByte[startIndex + i ]);
					varValue +=" ";
				}
			}
			else if( iVarByte == 2 ) {
				varValue += String.valueOf(BytesUtils.getShort( varByte, startIndex + i * iVarByte));
				varValue +=" ";
			}
			else if( iVarByte == 4 ) {
				if( varType.equals("int")
						|| varType.equals("unsigned int")
						|| varType.equals("UINT32")) {
					varValue += String.valueOf(BytesUtils.getInt( varByte, startIndex + i * iVarByte));
					varValue +=" ";
				}
				else if( varType.equals("float")) {
					varValue += String.valueOf(BytesUtils.getFloat( varByte, startIndex + i * iVarByte));
					varValue +=" ";
				}
			}
			else if( iVarByte == 8 ) {
				if( varType.equals("double")) {
					varValue += String.valueOf(BytesUtils.getDouble(varByte, startIndex + i *iVarByte));
					varValue +=" ";
				}
				else if( varType.contains("long")) {
					varValue += String.valueOf(BytesUtils.getLong(varByte, startIndex + i * iVarByte));
					varValue +=" ";
				}
			}
		}
		varValue = varValue.trim();
		return varValue;
	}
	private int getArraySize(String varName) {
		// The greedy match keeps the text after the last '[', and the dimensions before it are
		// multiplied in, so "a[16]" gives 16 and "a[2][3]" gives 6.
		String arraySize = varName.replaceAll("^.*\\[", "");
		arraySize = arraySize.replaceAll("\\].*", "");
		arraySize = arraySize.trim();
		String varNameRest = varName.replaceAll("\\[[^\\[]*$", "");
		int iRestSize = varNameRest.contains("[") ? getArraySize(varNameRest) : 1;
		return iRestSize * Integer.parseInt(arraySize);
	}
	
	/**
	 * Both paths are replaced only when at least two arguments are given; the thread publishes to
	 * channel "simulation" on the local Redis host and is never stopped here.
	 */
	public static void main(String[] args) 
	{
		List<String> arrowList = new ArrayList<>();
		arrowList.add("1576026568967142667316|1576026581622458621140");
		arrowList.add("1576026617773771572671|1576026689749856403971");
		String flowFilePath = "D:\\14S_GJK_GIT\\gjk\\gjk\\project\\14S_1211\\14所防空\\模型\\流程建模.xml";
		String ctrlTabFilePath = "E:\\npc\\visual_radar\\zc\\test\\include\\CtrlTable.h";
		if (args.length >= 2) {
			flowFilePath = args[0];
			ctrlTabFilePath = args[1];
		}
		MoniRecvDataThread  thread= new MoniRecvDataThread("127.0.0.1", "simulation", arrowList, flowFilePath, ctrlTabFilePath);
		thread.start();
	}
	
	
}

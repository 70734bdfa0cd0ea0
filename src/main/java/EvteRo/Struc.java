package EvteRo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Struc {
	
	/**
	 * Reads the header line by line. A line containing "struct" opens a block, and the next line
	 * containing "}" closes it. Each block is handed to dealdataStruct and then cleared, so a
	 * nested brace ends the block early. A numeric #define replaces its name where it gives an array
	 * size or a bit width. Read errors are only printed, and the map keeps whatever was parsed
	 * before them.
	 */
	public static void parseStruct(String filePath,Map<String,List<String>> structTypeToMember )
	{
		List<String> paraList = new ArrayList<String>();
		Map<String,String> macroToValue = new HashMap<>();	// <宏名,数值>
		int flagStruct = 0;
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),"utf-8"))) {
		     String str = null;
		     while((str = bufferedReader.readLine()) != null)
		     {
		    	 if( str.matches("^\\s*#define\\s+\\w+\\s+\\d+\\b.*") ) {
		    		 macroToValue.put( str.replaceAll("^\\s*#define\\s+(\\w+).*", "$1"), str.replaceAll("^\\s*#define\\s+\\w+\\s+(\\d+).*", "$1") );
		    	 }
		    	 for (Map.Entry<String,String> macro : macroToValue.entrySet()) {
		    		 str = str.replaceAll("([\\[:]\\s*)" + macro.getKey() + "\\b", "$1" + macro.getValue());
		    	 }
		    	 if( flagStruct == 0 ) {
		    		 if( str.contains( "struct" )) {
		    			 paraList.add( str );
		    			 flagStruct = 1;
		    		 }
		    	 }
		    	 else if( flagStruct == 1 ) {
		    		 if( str.contains("}")) {
		    			 flagStruct = 0;
		    			 paraList.add( str );
		    			 dealdataStruct( paraList, structTypeToMember );
		    			 paraList.clear();
		    		 }
		    		 else {
		    			 paraList.add( str );
		    		 }
		    	 }
		     }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	//处理一组数据的方法
	public static void dealdataStruct(List<String> data,Map<String,List<String>> structTypeToMember) {
		String structName;
		// For a typedef the name comes from the last line, e.g. "} SYS_CTRL_TAB;" gives
		// "SYS_CTRL_TAB". Otherwise it comes from the first line, e.g. "struct A {" gives "struct
		// A".
		if (data.get(0).startsWith("typedef")) {
			structName = data.get(data.size() - 1);
			structName = structName.replaceAll("[\\s]+", "");
			structName = structName.replaceAll(";.*", "");
			structName = structName.replaceAll("}", "");
		} else {
			structName = data.get(0);
			structName = structName.replaceAll("[\\s]+", " ");
			structName = structName.replaceAll("[\\s]*\\{", " ");
			structName = structName.trim();
		}
		
		List<String> list = new ArrayList<>();
		int iMultiLineMarkFlag = 0;	// 标识多行注释
		// Skips the first and last lines, which hold the header and the closing brace.
		for (int i = 1; i < data.size() - 1; i++) {
			String dealData = data.get(i);
			
			if(iMultiLineMarkFlag == 1) {	// 多行注释
				if(dealData.contains("*/")) {	// 多行注释结尾
					iMultiLineMarkFlag = 0;
				}
				continue;
			}
			else if(dealData.matches("^.*/\\*.*") 
			&& ! dealData.matches("^.*/\\*.*\\*/.*")) {	// 多行注释开头，其前可有成员
				iMultiLineMarkFlag = 1;
				if(dealData.matches("^\\s*/\\*.*")) {
					continue;
				}
			}
			if (dealData.matches("^\\s*\\w.*")) {
				// 处理备注
				String varMark = "";
				if (dealData.contains("/")) {
					int iNoteBegin = dealData.indexOf('/') + 2;
					int iNoteEnd = dealData.lastIndexOf("*/");	// 处理一行备注 /* ... */
					if(iNoteEnd == -1) {
						iNoteEnd = dealData.length(); 
					}
					
					if (iNoteBegin < iNoteEnd) {	// /* marken */
						varMark = dealData.substring(iNoteBegin, iNoteEnd); // 去掉多余的 /*
					}
					
					varMark = varMark.trim();
				}
				
				// Everything from the first '/' is dropped, so the comment text must be taken out
				// before this.
				dealData = dealData.replaceAll("/.*", " ");
				// 删除分号后面的内容 ; int xx 去掉 ; ;
				dealData = dealData.replaceAll(";.*", "");
				// Attaches the star to the type, e.g. "int * p" becomes "int* p", so the split
				// below cuts after the last '*'.
				dealData = dealData.replaceAll(" \\*", "*");

				// 把多余的空格消掉
				dealData = dealData.replaceAll("[\\s]+", " ");
				dealData = dealData.replaceAll(" \\*", "\\*");

				dealData = dealData.trim();

				// Bit-field width, e.g. "unsigned int f : 3" gives 3, which replaces the type
				// size.
				String[] strList = dealData.split(":");
				String strVarBit = null;
				if (strList.length == 2) {
					strVarBit = strList[1].trim();
				}
				dealData = dealData.replaceAll(":.*", "");
				dealData = dealData.trim();

				// 对变量类型与变量名分离
				int iTypeIndex = 0;
				int iNameIndex = 0;
				if (dealData.contains("*")) {	// 指针
					iTypeIndex = dealData.lastIndexOf("*") + 1;
					iNameIndex = iTypeIndex;
					if (dealData.charAt(iTypeIndex) == ' ')	// f(V *B[100]) 指针 数组  两类混合情况
					{
						iNameIndex = iTypeIndex + 1;
					}
				} else {	// 普通变量
					// "unsigned int a" gives type "unsigned int" and name "a". A one-word line
					// gives -1 and is dropped by the check below.
					iTypeIndex = dealData.lastIndexOf(" ");	// int *? int a
					iNameIndex = iTypeIndex + 1;
				}

				if (iTypeIndex > 0 && iNameIndex > 0) {
					String varType = dealData.substring(0, iTypeIndex);
					String varName = dealData.substring(iNameIndex, dealData.length());
					int varSize = 0;
					if (strVarBit != null) {
						varSize = Integer.parseInt(strVarBit);
					} else {
						varSize = getVarSizeByType(varType);
					}

					// Record format "type|name|mark|bits", which parseCtrlTab splits on '|'.
					String strTypeAndName = varType + "|" + varName + "|" + varMark + "|" + varSize;
					list.add(strTypeAndName);
				}
			}
		}
		// A struct with the same name replaces the earlier entry.
		structTypeToMember.put(structName, list);
	}
	
	/**
	 * Returns the size in bits. Unknown types default to 4 bytes, so the result is 32. Only the
	 * exact "char" gets 1 byte. "short" maps to 2 bytes. '*' is tested before "long", so "long*"
	 * is 32 bits, while double is 64.
	 */
	private static int getVarSizeByType( String varType ) {
		int varSize = 4; // byte

		// 数据类型在此定义或者转制
		if (varType.equals("char")) {
			varSize = 1;
		} else if (varType.contains("short")) {
			varSize = 2;
		} else if (varType.equals("int") 
				|| varType.equals("float") 
				|| varType.equals("unsigned int")
				|| varType.equals("UINT32")) 
		{
			varSize = 4;
		} else if (varType.equals("double")) {
			varSize = 8;
		} 
		else if( varType.contains("*")) {
			varSize = 4;
		}
		else if (varType.contains("long")) {
			varSize = 8;
		}

		varSize = varSize * 8;	// bit
		
		return varSize;
	}
	
    /**
     * Prints each parsed struct name followed by its member records.
     */
    public static void main(String[] args) {
    	Map<String,List<String>> structTypeToMember = new HashMap<>();
    	String filePath = "E:\\npc\\visual_radar\\zc\\test\\include\\CtrlTable.h";
    	if (args.length > 0) {
    		filePath = args[0];
    	}
    	parseStruct(filePath,structTypeToMember);
    	Iterator<Map.Entry<String, List<String>>> stru = structTypeToMember.entrySet().iterator();
    	while (stru.hasNext()) {
			Map.Entry<String, List<String>> entry = stru.next();
			System.out.println(entry.getKey());
			List<String> list = entry.getValue();
			for (int i = 0; i < list.size(); i++) {
				System.out.println( list.get(i) + ";" );
	    	}
			System.out.println();
		}
    }

}

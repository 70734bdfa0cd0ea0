/*
 * Checks that Struc.parseStruct reads the header file into a map from struct type name to that
 * struct's member records. Each record joins type, member name, comment and bit width with '|'.
 */
package EvteRo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StrucTest {

	@Test
	public void parsesStructNamesAndMemberRecords() {
		Map<String, List<String>> structTypeToMember = new HashMap<>();
		Struc.parseStruct("src/test/resources/CtrlTable.h", structTypeToMember);

		// A tagged struct keeps its "struct" keyword in the key, while the other two keys are bare
		// names.
		assertEquals(new HashSet<>(Arrays.asList("SYS_CTRL_TAB", "struct DSP_HEAD", "DSP_CTRL_TAB")), structTypeToMember.keySet());
		// A bit field keeps its declared width (3 and 29), a pointer counts 32, and a member
		// without a comment leaves that field empty.
		assertEquals(Arrays.asList(
				"unsigned int|uiCtrlSynCode|同步码|32",
				"float|fGain|增益|32",
				"unsigned int|uiMode|模式|3",
				"unsigned int|uiRsv|0 reserved|29",
				"int*|pNext|指针|32",
				"unsigned short|usCount|计数|16",
				"short|sLevel||16"), structTypeToMember.get("SYS_CTRL_TAB"));
		assertEquals(Arrays.asList("int|iFlag||32"), structTypeToMember.get("struct DSP_HEAD"));
		// Array members keep their brackets in the name, and the width is that of one element.
		assertEquals(Arrays.asList("char|cName[8]|名称|8", "short|sBeam[2][2]|波束|16", "double|dRange||64"),
				structTypeToMember.get("DSP_CTRL_TAB"));
	}
}

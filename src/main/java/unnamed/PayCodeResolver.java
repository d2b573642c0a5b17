/*
 * Builds a PayOrder for SMS billing from caller ids and an amount, using key:value lines from the
 * resource /dcn.bin. buildOrder validates the ids, then resolveSmsCodes reads the file and picks
 * one of two code entries. Within that entry, the current time picks one of its
 * semicolon-separated alternatives, and the ids are spliced into the code at its '|' separator, or
 * the part after the separator is turned into a base-62 short form. Results come back as a
 * five-element string array; when its last element is "true", resolveChannelCodes adds a second
 * destination and code. The file is re-read on every call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PayCodeResolver {
   /**
    * Any failure surfaces as this same IllegalArgumentException, including a missing key whose
    * null reaches decodeString or a code without '|'. For example, "A|B" with ids 123, 456, 01,
    * 000 and amount 10 gives A12345601000B-10.
    */
   private static String[] resolveChannelCodes(String cpId, String gameId, String actionId, String machineId, String amount) {
		try {
			String config = readConfig();
			String code = decodeString(lookupConfigValue(config, "DJFreeCode"));
			String dest = decodeString(lookupConfigValue(config, "DJFreeDest"));
			// The test is indexOf > 0, so a ';' at position 0 does not count as a list. The
			// destination list is read at the same index, so it needs at least as many entries as
			// the code list.
			if (code.indexOf(';') > 0) {
				String[] codeArray = splitString(code, ";");
				String[] destArray = splitString(dest, ";");
				int randomIndex = (int) (System.currentTimeMillis() % (long) codeArray.length);
				code = codeArray[randomIndex];
				dest = destArray[randomIndex];
			}

			int separatorIndex = code.indexOf('|');
			String fullCode = new StringBuffer()
					.append(code.substring(0, separatorIndex))
					.append(cpId)
					.append(gameId)
					.append(actionId)
					.append(machineId)
					.append(code.substring(separatorIndex + 1))
					.append("-").append(amount).toString();
			return new String[] { dest, fullCode };
		} catch (Exception e) {
			throw new IllegalArgumentException("未找到免费代码！");
		}
	}

	private static String[] resolveSmsCodes(String cpId, String gameId,
			String actionId, String machineId) {
		try {
			String config = readConfig();

			String code1 = lookupConfigValue(config, "DJSMSCode1");
			String code2 = lookupConfigValue(config, "DJSMSCode2");

			if ((code1 == null || code1.length() == 0)
					&& (code2 == null || code2.length() == 0)) {
				throw new IllegalArgumentException("必须提供至少一个收费代码！");
			}

			// The second entry is also taken whenever the first is missing or empty, whatever the
			// time.
			boolean useSecond = false;
			if (code2 != null && code2.length() > 0
					&& System.currentTimeMillis() % 10L < 7L || // 70% 概率使用第二个
					code1 == null || code1.length() == 0) {
				useSecond = true;
			}

			if (useSecond) {
				String baseCode = decodeString(code2);
				String destNumber = decodeString(lookupConfigValue(config,
						"DJSMSDest2"));
				String description = lookupConfigValue(config, "DJSMSDesc2");
				String shortCodeFlag = lookupConfigValue(config,
						"DJSMSShortCode2");
				boolean isShortCode = "1".equals(shortCodeFlag);

				// The entry number (2 here, 1 for the first entry) is returned as the third
				// element, and buildOrder divides the amount by it.
				int allowChannel = 2;

				// 处理多代码情况（分号分隔）
				if (baseCode.indexOf(';') > 0) {
					String[] codeArray = splitString(baseCode, ";");
					String[] destArray = splitString(destNumber, ";");
					String[] descArray = splitString(description, ";");

					// The same index selects from the code, destination, description and, when
					// present, short-code flag lists, so all of them must line up by position.
					int randomIndex = (int) (System.currentTimeMillis() % codeArray.length);

					if (shortCodeFlag != null && shortCodeFlag.length() > 0) {
						String[] flagArray = splitString(shortCodeFlag, ";");
						isShortCode = "1".equals(flagArray[randomIndex]);
					}

					baseCode = codeArray[randomIndex];
					destNumber = destArray[randomIndex];
					description = descArray[randomIndex];
				}

				// The code must contain '|'. In short form, the part after the separator is parsed
				// by toBase62Code as a number, so it must be digits.
				int separatorIndex = baseCode.indexOf('|');
				// The check ignores case, so "x123" counts too. Such a destination is returned
				// without its first character, and the code keeps only the part before '|'.
				boolean isImsiCode = destNumber.toUpperCase().startsWith("X");

				String finalCode;
				// 目标号码以 X 开头时只取分隔符前的部分
				if (isImsiCode) {
					finalCode = baseCode.substring(0, separatorIndex);
				} else {
					// 生成短代码或完整代码
					finalCode = isShortCode ? baseCode.substring(0,
							separatorIndex)
							+ toBase62Code(cpId, gameId, baseCode
									.substring(separatorIndex + 1))
							: baseCode.substring(0, separatorIndex) + cpId
									+ gameId + actionId + machineId
									+ baseCode.substring(separatorIndex + 1);
				}

				// 目标号码（X前缀则去除）、完整代码、通道、描述、X 前缀标识
				return new String[] {
						isImsiCode ? destNumber.substring(1) : destNumber,
						finalCode, String.valueOf(allowChannel), description, isImsiCode ? "true" : "false" };
			} else {
				// 处理第一个代码（逻辑同上）
				String baseCode = decodeString(code1);
				String destNumber = decodeString(lookupConfigValue(config,
						"DJSMSDest1"));
				String description = lookupConfigValue(config, "DJSMSDesc1");
				String shortCodeFlag = lookupConfigValue(config,
						"DJSMSShortCode1");
				boolean isShortCode = "1".equals(shortCodeFlag);

				int allowChannel = 1;

				// 处理多代码情况
				if (baseCode.indexOf(';') > 0) {
					String[] codeArray = splitString(baseCode, ";");
					String[] destArray = splitString(destNumber, ";");
					String[] descArray = splitString(description, ";");

					int randomIndex = (int) (System.currentTimeMillis() % codeArray.length);

					if (shortCodeFlag != null && shortCodeFlag.length() > 0) {
						String[] flagArray = splitString(shortCodeFlag, ";");
						isShortCode = "1".equals(flagArray[randomIndex]);
					}

					baseCode = codeArray[randomIndex];
					destNumber = destArray[randomIndex];
					description = descArray[randomIndex];
				}

				boolean isImsiCode = destNumber.toUpperCase().startsWith("X");
				int separatorIndex = baseCode.indexOf('|');

				// The same rules apply as for the second entry. With "AB|7" and ids 123 and 456,
				// short form gives AB05BAN. Full form, with action 01 and machine 000, gives
				// AB123456010007.
				String finalCode = isImsiCode ? baseCode.substring(0,
						separatorIndex)
						: isShortCode ? baseCode.substring(0, separatorIndex)
								+ toBase62Code(cpId, gameId, baseCode
										.substring(separatorIndex + 1)) : baseCode
								.substring(0, separatorIndex)
								+ cpId
								+ gameId
								+ actionId + machineId + baseCode.substring(separatorIndex + 1);

				return new String[] { isImsiCode ? destNumber.substring(1) : destNumber, finalCode, String.valueOf(allowChannel),
						description, isImsiCode ? "true" : "false" };
			}
		} catch (IOException e) {
			IOException ex = e;
			e.printStackTrace();
			// Only a failed read of the file is mapped here. A missing key or a malformed entry
			// throws its own runtime exception unchanged.
			throw new IllegalArgumentException("未找到收费代码！");
		}
	}

	public static PayOrder buildOrder(String cpId, String gameId,
			String actionId, String machineId, String amount)
			throws IllegalArgumentException {
		validateParams(cpId, gameId, actionId, machineId, amount);

		PayOrder payOrder = new PayOrder();

		// 参数预处理
		String machine = machineId != null ? machineId : "000";
		String action = actionId != null ? actionId : "00";
		int totalFee = Integer.parseInt(amount);

		// 获取计费信息
		String[] smsCodes = resolveSmsCodes(cpId, gameId, action, machine);

		// 基础计费参数
		int chargeLevel = Integer.parseInt(smsCodes[2]);
		payOrder.text = smsCodes[0]; // 目标号码
		payOrder.path = smsCodes[1]; // 支付代码
		payOrder.height = chargeLevel;
		payOrder.value = smsCodes[3]; // 描述
		// This is integer division by the entry number: amount "10" gives 10 with the first entry
		// and 5 with the second.
		payOrder.width = totalFee / chargeLevel;

		// 目标号码带 X 前缀时附加免费代码
		if (smsCodes[4].equals("true")) {
			String[] channelCodes = resolveChannelCodes(cpId, gameId, action,
					machine, amount);
			payOrder.name = channelCodes[0];
			payOrder.label = channelCodes[1];
		}

		return payOrder;
	}

	private static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	private static void validateParams(String cpId, String gameId,
			String actionId, String machineId, String amount)
			throws IllegalArgumentException {

		// 厂商ID/游戏ID校验
		boolean validCpGame = cpId != null && gameId != null
				&& cpId.length() == 3 && gameId.length() == 3
				&& isNumeric(cpId) && isNumeric(gameId);

		if (!validCpGame) {
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		}

		// 动作ID校验
		if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) {
			throw new IllegalArgumentException("无效动作ID！");
		}

		// 机型ID校验
		if (machineId != null
				&& (machineId.length() != 3 || !isNumeric(machineId))) {
			throw new IllegalArgumentException("无效机型ID！");
		}

		// The amount must be one or two characters, parse as an integer and be even: "10" and "8"
		// pass, while "5" and "100" fail.
		if (amount != null && amount.length() <= 2 && isNumeric(amount)) {
			int fee = Integer.parseInt(amount);

			if (fee % 2 != 0) {
				throw new IllegalArgumentException("无效计费金额！");
			}
		} else {
			throw new IllegalArgumentException("无效计费金额！");
		}
	}

	private static String readConfig() throws IOException {
		StringBuffer configData = new StringBuffer();
		InputStream inputStream = null;

		try {
			// The stream is null when the resource is absent; that is reported as an IOException,
			// which resolveSmsCodes turns into its "not found" IllegalArgumentException.
			inputStream = new Object().getClass().getResourceAsStream(
					"/" + "dcn" + ".bin");
			if (inputStream == null) {
				throw new IOException("/dcn.bin");
			}
			byte[] buffer = new byte[512];
			int bytesRead = 0;

			while ((bytesRead = inputStream.read(buffer)) > 0) {
				configData.append(new String(buffer, 0, bytesRead, "UTF-8"));
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		// Carriage returns become spaces, which the trim in lookupConfigValue strips from line
		// ends, so CRLF files parse the same as LF files.
		return configData.toString().replace('\r', ' ');
	}

	/**
	 * Returns the text after the first ':' of the first trimmed line that starts with key, or
	 * null. Only lines ending in a newline are examined, and a newline as the very first character
	 * ends the scan at once. A line without ':' is returned whole.
	 */
	private static String lookupConfigValue(String config, String key) {
		int startIndex = 0;
		int endIndex = config.indexOf("\n");

		String line = null;

		while (endIndex > 0) {
			line = config.substring(startIndex, endIndex).trim();

			if (line.startsWith(key)) {
				return line.substring(line.indexOf(':') + 1);
			}

			startIndex = endIndex + 1;
			endIndex = config.indexOf("\n", startIndex);
		}
		return null;
	}

	/**
	 * Empty fields are kept: "a;;b" gives [a, , b], "a;" gives [a, ], and a string without the
	 * separator gives a one-element array.
	 */
	private static String[] splitString(String str, String separator) {
		Vector parts = new Vector();
		int separatorLength = separator.length();
		int currentIndex = 0;

		while (str.indexOf(separator, currentIndex) >= currentIndex) {
			int separatorPos = str.indexOf(separator, currentIndex);

			if (separatorPos == currentIndex) {
				parts.addElement("");
			} else {
				parts.addElement(str.substring(currentIndex, separatorPos));
			}
			currentIndex = separatorPos + separatorLength;
		}

		if (currentIndex < str.length()) {
			parts.addElement(str.substring(currentIndex));
		} else {
			parts.addElement("");
		}

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Drops the last character, then shifts digits and capitals within their ranges. Digits 0 to 2
	 * move up by 7 and 3 to 9 move down by 3; A to C move up by 23 and D to Z move down by 3;
	 * other bytes stay. "D3x?" becomes "A0x".
	 */
	private static String decodeString(String encoded) {
		String content = encoded.substring(0, encoded.length() - 1);
		byte[] inputBytes = content.getBytes();
		byte[] outputBytes = new byte[inputBytes.length];

		for (int i = 0; i < inputBytes.length; i++) {
			byte currentByte = inputBytes[i];

			// 处理数字范围 (0-9)
			if (currentByte >= 48 && currentByte <= 57) {
				currentByte = (byte) (currentByte <= 50 ? currentByte + 7
						: currentByte - 3);

			}
			// 处理大写字母范围 (A-Z)
			else if (currentByte >= 65 && currentByte <= 90) {
				currentByte = (byte) (currentByte <= 67 ? currentByte + 23
						: currentByte - 3);
			}

			outputBytes[i] = currentByte;
		}

		return new String(outputBytes);
	}

	/**
	 * The three ids are parsed as one decimal number, written in base 62 with digits 0-9, A-Z and
	 * a-z, and padded with leading zeros to five characters.
	 */
	private static String toBase62Code(String cpId, String gameId,
			String channelId) {
		// 组合号码并转换为整数
		int combinedNumber = Integer.parseInt(cpId + gameId + channelId);

		// 参数校验
		if (combinedNumber > 916132831) {

			throw new IllegalArgumentException("cpId:" + cpId + "gameId:"
					+ gameId + "channelId:" + channelId
					+ ", too large! unsupports!@_@");
		}

		// Base62编码处理
		byte[] tempBuffer = new byte[200]; // 临时缓冲区
		int bufferIndex = 0; // 缓冲区索引

		// Digits come out least significant first: 1234567 gives N, A, B, 5, which filterPositive
		// reverses to 5BAN before padding to 05BAN.
		do {
			// 计算当前位的余数
			int remainder = combinedNumber % 62;

			// 字符映射逻辑（数字->字母->小写字母）
			byte encodedChar;
			if (remainder >= 10 && remainder < 36) {
				// 大写字母范围（A~Z）
				encodedChar = (byte) (remainder - 10 + 'A');
			} else if (remainder >= 36 && remainder < 62) {
				// 小写字母范围（a~z）
				encodedChar = (byte) (remainder - 36 + 'a');
			} else {
				// 数字范围（0~9）
				encodedChar = (byte) (remainder - 0 + '0');
			}

			// 存入编码数组
			tempBuffer[bufferIndex++] = encodedChar;

			// 更新数字值
			if (combinedNumber < 62) {
				// Stopping once the value is below 62 still stores the last digit, so 0 yields "0"
				// and then "00000".
				break;
			}
			combinedNumber = (combinedNumber - remainder) / 62;
		} while (true);

		// 过滤有效编码并转换
		String encodedStr = new String(filterPositive(tempBuffer));

		// 长度对齐处理
		int paddingLength = 5 - encodedStr.length();
		if (paddingLength == 0) {
			return encodedStr;
		}

		// 添加前导零
		StringBuffer paddedResult = new StringBuffer();
		for (int p = 0; p < paddingLength; p++) {
			paddedResult.append('0');
		}
		paddedResult.append(encodedStr);

		return paddedResult.toString();
	}

	/**
	 * Reverses the whole array and keeps its last validCount bytes. Unused slots are 0 and sit at
	 * the front after reversing, so the result is the written digits in reverse order.
	 */
	private static byte[] filterPositive(byte[] source) {
		// 创建临时数组用于反转
		byte[] tempBuffer = new byte[source.length];
		int validCount = 0;

		// 反转字节数组并统计有效字节
		for (int i = 0; i < source.length; i++) {
			byte currentByte = source[i];
			if (currentByte > 0) {
				validCount++;
			}
			// 反转存储（从后向前填充）
			tempBuffer[source.length - i - 1] = currentByte;
		}

		// 提取有效数据范围
		byte[] result = new byte[validCount];
		for (int j = 0; j < validCount; j++) {
			// 从反转后的缓冲区尾部截取有效数据
			result[j] = tempBuffer[tempBuffer.length - validCount + j];
		}

		return result;
	}
}

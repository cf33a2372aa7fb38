package edu.belriza.utils;

/**
 * <CODE>EncryptionUtil</CODE> 提供信息加密解密功能。<br>  可从命令行单独运行解密工具，详细信息参看MAIN方法。
 * <blockquote>例：
 * <pre>
 *java edu.belriza.utils.EncryptionUtil -type <type> [-d <num> | -k <key>] inputString
 *-type:encode or decode
 * </pre></blockquote>
 */
public class EncryptionUtil {
	/**
	 * 使用指定的 pDepth 进行编码。
	 * 
	 * @param pData 需要编码的信息。
	 * @param pDepth 编码用的加密匙，可正可负。
	 * @return 编码后的信息。
	 */
	public static String encode(String pData, int pDepth) {
		String Newdata = "";
		int tempasc = 0;
		int vchar = 0;
		int datalength = pData.length();
		// Shift cipher per char. Depth 0 becomes 35 and depth above 92 becomes 92. Sums above 125
		// wrap down by 93, e.g. depth 35 on 'a' (97) gives 132, then 39.
		for (vchar = 0; vchar <= datalength - 1; vchar++) {
			if (pDepth == 0)
				pDepth = 35;
			if (pDepth > 92)
				pDepth = 92;
			tempasc = pData.charAt(vchar) + pDepth;
			if (tempasc > 125)
				tempasc = tempasc - 93;
			Newdata += (char) tempasc;
		}
		return Newdata;
	}

	/**
	 * 使用指定的 key 进行编码。
	 * 
	 * @param pData 需要编码的信息。
	 * @param key 编码用的密钥。
	 * @return 编码后的信息。
	 */
	public static String encode(String pData, String key) {
		int pDepth = 0;
		// Depth is the integer average of the key's char codes: "ab" gives (97 + 98) / 2 = 97,
		// which encode caps to 92. An empty key throws ArithmeticException.
		int length = key.length();
		for (int i = 0; i < length;) {
			pDepth += key.charAt(i++);
		}
		pDepth = pDepth / length;
		return encode(pData, pDepth);
	}

	/**
	 * 使用指定的 pDepth 进行解码。
	 * 
	 * @param pData 需要解码的信息。
	 * @param pDepth 解码用的加密匙，可正可负。
	 * @return 解码后的信息。
	 */
	public static String decode(String pData, int pDepth) {
		String Newdata = "";
		int tempasc = 0;
		int vchar = 0;
		int datalength = pData.length();
		// Inverse of encode, wrapping below 33 up by 93. For chars 33..125 and the same
		// non-negative depth it restores encode's input.
		for (vchar = 0; vchar <= datalength - 1; vchar++) {
			if (pDepth == 0)
				pDepth = 35;
			if (pDepth > 92)
				pDepth = 92;
			tempasc = pData.charAt(vchar) - pDepth;
			if (tempasc < 33)
				tempasc = tempasc + 93;
			Newdata += (char) tempasc;
		}
		return Newdata;
	}

	/**
	 * 使用指定的 key 进行解码。
	 * 
	 * @param pData 需要解码的信息。
	 * @param key 解码用的密钥。
	 * @return 解码后的信息。
	 */
	public static String decode(String pData, String key) {
		int pDepth = 0;
		int length = key.length();
		for (int i = 0; i < length;) {
			pDepth += key.charAt(i++);
		}
		pDepth = pDepth / length;
		return decode(pData, pDepth);
	}

	/**
	 * 该类的单独运行解密工具方法，支持命令行解密功能。
	 * <blockquote>例：
	 * <pre>
	 * java edu.belriza.utils.EncryptionUtil -type <type> [-d <num> | -k <key>] inputString
	 * -type :encode or decode
	 * </pre></blockquote>
	 */
	public static void main(String[] args) {
		// Exactly five arguments. -k averages the key like encode(String, String); -d must parse
		// to a positive int. Any depth of 0 or less prints usage.
		if ((args != null) && (5 == args.length)) {
			if (("-type".equals(args[0]))
					&& (("-k".equals(args[2])) || ("-d".equals(args[2])))) {
				String type = args[1];
				String keyOrDepth = args[3];
				String inputString = args[4];
				int depth = -1;
				if ("-k".equals(args[2])) {
					int length = keyOrDepth.length();
					depth = 0;
					for (int i = 0; i < length;) {
						depth += keyOrDepth.charAt(i++);
					}
					depth = depth / length;
				} else if ("-d".equals(args[2]))
					try {
						depth = Integer.parseInt(keyOrDepth);
					} catch (Exception e) {
						System.out.println("-d : Number ,Greater than 0.");
					}
				if (depth <= 0) {
					System.out
							.println("Usage: java edu.belriza.utils.EncryptionUtil -type <type> [-d <num> | -k <key>] inputString");
				} else {
					String outputString;
					if ("decode".equals(type)) {
						outputString = decode(inputString, depth);
						System.out.println("OUTPUT: " + outputString);
					} else if ("encode".equals(type)) {
						outputString = encode(inputString, depth);
						System.out.println("OUTPUT: " + outputString);
					} else {
						System.out.println("-type : encode or decode");
					}
				}

			} else {
				System.out
						.println("Usage: java edu.belriza.utils.EncryptionUtil -type <type> [-d <num> | -k <key>] inputString");
			}
		} else {
			System.out
					.println("Usage: java edu.belriza.utils.EncryptionUtil -type <type> [-d <num> | -k <key>] inputString");
			System.out.println("-type <type>:encode or decode");
		}
	}
}

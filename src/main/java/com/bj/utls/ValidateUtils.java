/*
 * Static regex checks for email addresses and numeric strings; both return false on empty input,
 * as judged by CodeUtils.isEmpty, and otherwise require the whole string to match. main prints
 * sample email results.
 */
package com.bj.utls;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtils {
	public static boolean isEmail(String email) {
		if (CodeUtils.isEmpty(email)) {
			return false;
		} else {
			Pattern pattern = Pattern
					.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z0-9\\.]+)$");
			Matcher matcher = pattern.matcher(email);
			return matcher.matches();
		}
	}

	/**
	 * 验证数字
	 * @param number
	 * @return
	 */
	public static boolean isNumber(String number) {
		if (CodeUtils.isEmpty(number)) {
			return false;
		} else {
			// Example: "-3.5" matches as sign "-", digits "3", dot, then "5"; a trailing dot such
			// as "3." fails because at least one digit must follow.
			Pattern pattern=Pattern.compile("(-|[0-9])?[0-9]*(\\.?)[0-9]+");
			Matcher matcher = pattern.matcher(number);
			return matcher.matches();
		}
	}
	public static void main(String[] args) {
		System.out.println(isEmail("demo.88@21cn.com"));
		System.out.println(isEmail("tester@qq.com"));
		System.out.println(isEmail("@qq.com"));
		System.out.println(isEmail("tester@"));
		System.out.println(isEmail("8@qq.com"));
		System.out.println(isEmail("tester@.com"));
		System.out.println(isEmail("tester@q.com"));
		System.out.println(isEmail("tester@qq.com.cn"));
	}
}

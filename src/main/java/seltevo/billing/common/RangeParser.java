/*
 * Parses a list of numeric prefix ranges, optionally led by a shared prefix before "|", and tests
 * whether the leading digits of a number fall into one of them. The constructor fills rangeList
 * and the shared-prefix fields once. checkPrefixWithResult then cuts the shared prefix off the
 * number and scans the ranges in insertion order, stopping at the first hit. checkPrefix is the
 * boolean form of the same test.
 */
package seltevo.billing.common;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

/**
 * Парсер диапазонов префиксов.
 *
 * DEF|GEO_FROM[-GEO_TO]{,[GEO_FROM[-GEO_TO]]}
 *
 */
public class RangeParser {

	private List<Range> rangeList = new ArrayList<Range>();
	private long commonPrefix;
	private int commonPrefixLength;

	public static class CheckResult {
		public boolean result;		// резуьтат проверки
		public int length;			// длина совпавшего префикса
	}

	private static class Range {
		public long from;
		public long to;
		public int length;
	}

	/**
	 * Загружает данные и парсит строку
	 */
	public RangeParser(String data) throws BaseException {
		rangeList.clear();
		// The shared prefix is read only when "|" follows at least one character; otherwise
		// commonPrefixLength stays at or below zero and the whole string goes to the tokenizer.
		commonPrefixLength = data.indexOf("|");
		if (commonPrefixLength > 0) {
			try {
				commonPrefix = Long.parseLong(data.substring(0, commonPrefixLength));
			} catch (Exception e) {
				throw new BaseException("Неверный единый префикс: " + data.substring(0, commonPrefixLength));
			}
			data = data.substring(commonPrefixLength + 1);
		}
		StringTokenizer st = new StringTokenizer(data, ";,");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim().replaceAll("\\s", "");
			Range range = new Range();
			int lengthFrom = 0;
			int lengthTo = 0;
			int pos = token.indexOf("-");
			if (pos > 0) {
				try {
					String fromToken = token.substring(0, pos).trim();
					String toToken = token.substring(pos + 1).trim();
					lengthFrom = fromToken.length();
					lengthTo = toToken.length();
					range.from = Long.parseLong(fromToken);
					range.to = Long.parseLong(toToken);
				} catch (Exception e) {
					throw new BaseException("Ошибка разбора диапазона: " + token);
				}
			} else {
				// single number
				try {
					range.from = range.to = Long.parseLong(token);
					lengthFrom = lengthTo = token.length();
				} catch (Exception e) {
					throw new BaseException("Ошибка парсинга префикса: " + token);
				}
			}
			// Lengths count written digits, so leading zeros matter: "0900-0999" gives length 4,
			// and "90-100" is rejected because 2 differs from 3.
			if (lengthFrom != lengthTo) {
				throw new BaseException("Не совпадают длины префкисов: " + token);
			}
			range.length = lengthFrom;
			if (range.from > range.to) {
				throw new BaseException("Конец диапазона меньше начала: " + token);
			}
			rangeList.add(range);
		}
	}

	/**
	 * Проверяет, попадает ли номер в один из диапазонов.
	 */
	public boolean checkPrefix(String number) {
		return checkPrefixWithResult(number).result;
	}

	/**
	 * For "7|900-999" and number "79161234567", the shared prefix "7" matches and is cut off,
	 * leaving "9161234567". The first three digits, 916, lie within 900..999, so result is true
	 * with length 1 + 3 = 4. A number no longer than the shared prefix fails without any range
	 * being checked.
	 */
	public CheckResult checkPrefixWithResult(String number) {
		CheckResult result = new CheckResult();
		result.result = false;
		if (commonPrefixLength > 0) {
			if (commonPrefixLength < number.length()) {
				String start = number.substring(0, commonPrefixLength);
				number = number.substring(commonPrefixLength);
				result.result = (Utils.parseLong(start) == commonPrefix);
				result.length += commonPrefixLength;
			}
		} else {
			result.result = true;
		}
		if (result.result) {
			result.result = false;
			long prefix = 0;
			long lastPrefix = 0;
			int lastLength = 0;
			for (Range range : rangeList) {
				// Ranges longer than the remaining digits are skipped.
				if (range.length > number.length()) {
					continue;
				}
				// Reuses the value parsed for the previous non-matching range when lengths agree,
				// so only adjacent ranges of equal length share one parse.
				if (range.length == lastLength) {
					prefix = lastPrefix;
				} else {
					prefix = Utils.parseLong(number.substring(0, range.length));
				}
				result.result = range.from <= prefix && prefix <= range.to;
				if (result.result) {
					result.length += range.length;
					break;
				}
				lastPrefix = prefix;
				lastLength = range.length;
			}
		}
		return result;
	}
}

package seltevo.billing.server.radius;

import seltevo.billing.common.IPUtils;

import ru.seltevo.common.Utils;

/**
 * Holds one attribute as its code and raw value bytes. The length field is kept alongside the
 * bytes and is updated by every setter.
 */
public class RadiusAttribute {

	protected int length;
	protected byte[] byteValue;
	protected final int code;
	private AttributeParams attributeParams;

	public RadiusAttribute(int code) {
		this.code = code;
	}

	/**
	 * Получить значение атрибута в виде целого числа
	 * @return число
	 */
	public final int getIntValue() {
		return Utils.convertBytesToInt(byteValue);
	}

	/**
	 * Задать значение атрибута в виде целого числа
	 * @param value
	 */
	public final void setIntValue(int value) {
		byteValue = Utils.convertIntToBytes(value);
		length = 4;
	}

	/**
	 * Получить значение атрибута в виде строки
	 * @return строка
	 */
	public String getStringValue() {
		String result = null;
		if (byteValue != null) {
			try {
				// ISO-8859-1 maps each byte to one char, so any byte array becomes a string of the
				// same length. Returns null when no value is set.
				result = new String(byteValue, "ISO-8859-1");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Задать значение атрибута в виде строки
	 * @param value строка
	 */
	public void setStringValue(String value) {
		// Taking the length from the char count is exact: ISO-8859-1 encodes each char as one
		// byte, and unmappable chars become a single '?'.
		length = value.length();
		try {
			byteValue = value.getBytes("ISO-8859-1");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Получить значение атрибута в виде массива байт
	 * @return массив байт
	 */
	public final byte[] getByteValue() {
		return byteValue;
	}

	/**
	 * Задать значение атрибута в виде массива байт
	 * @param value массив байт
	 */
	public final void setByteValue(byte[] value) {
		length = value.length;
		// The caller's array is stored as is, so later changes to it show up in this attribute.
		byteValue = value;
	}

	/**
	 * Получить длину значения атрибута
	 * @return длина  значения атрибута
	 */
	public final int getAttrLength() {
		return length;
	}

	/**
	 * Получить код атрибута
	 * @return код атрибута
	 */
	public final int getAttrCode() {
		return code;
	}

	@Override
	public String toString() {
		String result = "undef";
		// Looks the code up only in the standard table, ignoring attributeParams. Needs
		// RadiusAttributes.init() to have run first.
		AttributeParams attribute = RadiusAttributes.getAttributeParams(code);
		if (attribute != null) {
			result = valueToString(attribute);
		}
		return result;
	}

	protected String valueToString(AttributeParams attribute) {
		String result = "undef";
		// Types come from RadiusAttributes: 0 string, 1 integer, 2 ipaddr. Any other type gives
		// "undef".
		switch (attribute.getType()) {
			case 0:
				result = getStringValue();
				break;
			case 1:
				result = String.valueOf(Utils.IuTol(getIntValue()));
				break;
			case 2:
				result = IPUtils.convertIpToString(getIntValue());
				break;
		}
		return result;
	}

	/**
	 * Загрузить данные атрибута из строки
	 * @param value строка
	 */
	public void loadFromString(String value) {
		AttributeParams attribute = RadiusAttributes.getAttributeParams(code);
		if (attribute != null) {
			valueFromString(attribute, value);
		}
	}

	protected void valueFromString(AttributeParams attribute, String value) {
		switch (attribute.getType()) {
			case 0:
				setStringValue(value);
				break;
			case 1:
				// Text that is not a number is stored as -1.
				setIntValue(Utils.parseInt(value, -1));
				break;
			case 2:
				setIntValue(IPUtils.convertStringIPtoInt(value));
				break;
		}
	}

	@Override
	public RadiusAttribute clone() {
		// Needs a value to be set: a null byteValue throws NullPointerException. attributeParams
		// is not carried over.
		RadiusAttribute result = new RadiusAttribute(code);
		result.byteValue = new byte[byteValue.length];
		result.length = length;
		System.arraycopy(byteValue, 0, result.byteValue, 0, byteValue.length);
		return result;
	}

	public final AttributeParams getAttributeParams() {
		return attributeParams;
	}

	public final void setAttributeParams(AttributeParams attributeParams) {
		this.attributeParams = attributeParams;
	}

}

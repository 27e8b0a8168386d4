package seltevo.billing.common;

/**
 * @deprecated Используйте класс TimeUtils #TimeUtils
 */
@Deprecated
public class CommonTimeUtils extends TimeUtils{
}

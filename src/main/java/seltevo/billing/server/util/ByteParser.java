package seltevo.billing.server.util;

import seltevo.billing.common.BaseException;
import ru.seltevo.common.Utils;

/**
 * Класс для разбора входящих данных.
 */
public class ByteParser
{
    // входящий поток
    private byte[] data;

    /**
     * The array is kept by reference, not copied, so later changes by the caller show up in every
     * getter. A null array is accepted: length() then returns 0 and every getter throws
     * BaseException.
     */
    public ByteParser(byte[] binary)
    {
        this.data = binary;
    }

    /**
     * Возвращает размер внутреннего массива в байтах.
     *
     * @return Размер входящего потока в байтах.
     */
    public int length()
    {
        return data == null ? 0 : data.length;
    }

    /**
     * Возвращает выделенный целочисленный фрагмент потока.
     *
     * @param pos                   позиция, с которой начинается целочисленный фрагмент потока
     * @param valueLength           размер искомого целочисленного фрагмента потока
     * @param valueDescr            строковое значение, описывающее целочисленный фрагмент потока
     *                              (используется для вывода ошибки)
     * @return                      целочисленное значение искомого фрагмента потока
     * @throws BaseException        в случае, если неверно указаны параметры поиска искомого фрагмента
     */
    public int getInt(int pos, int valueLength, String valueDescr)
            throws BaseException
    {
        int res = 0;
        // The end check is written as data.length - valueLength < pos so that pos + valueLength
        // cannot overflow int. The cap of 4 matters because Java masks int shift counts to five
        // bits: a fifth byte would shift by 32, which is 0, and overwrite the low byte.
        if (
                data == null ||
                        pos < 0 || valueLength <= 0 ||
                        valueLength > 4 || (data.length - valueLength < pos)
                )
        {
            throw new BaseException("int parse error: can't find int param " + valueDescr +
                    " with start pos = " + pos +
                    "; and length = " + valueLength);
        }
        byte b = 0;
        // Big-endian: the byte at pos ends up most significant. If Utils.BuToI gives 1 and 2 for
        // bytes 0x01 0x02, length 2 yields 0x0102 = 258. With length 4 the top byte lands in the
        // sign bit, so the result can be negative.
        for (int i = 0; i < valueLength; i++)
        {
            b = data[pos + valueLength - i - 1];
            res |= (Utils.BuToI(b) << i * 8);
        }
        return res;
    }

    /**
     * Little-endian variant of getInt: the byte at pos is least significant, so the same bytes
     * 0x01 0x02 give 0x0201 = 513. The bounds rules are the same as in getInt.
     */
    public int getIntSwap(int pos, int valueLength, String valueDescr)
            throws BaseException
    {
        int res = 0;
        if (
                data == null ||
                        pos < 0 || valueLength <= 0 ||
                        valueLength > 4 || (data.length - valueLength < pos)
                )
        {
            throw new BaseException("int parse error: can't find int param " + valueDescr +
                    " with start pos = " + pos +
                    "; and length = " + valueLength);
        }
        byte b = 0;
        for (int i = 0; i < valueLength; i++)
        {
            b = data[pos + i];
            res |= (Utils.BuToI(b) << i * 8);
        }
        return res;
    }

    /**
     * Reads the same byte order as getIntSwap and differs only in the error message text.
     */
    public int getReverseInt(int pos, int valueLength, String valueDescr)
            throws BaseException
    {
        int res = 0;
        if (
                data == null ||
                        pos < 0 || valueLength <= 0 ||
                        valueLength > 4 || (data.length - valueLength < pos)
                )
        {
            throw new BaseException("int reverse parse error: can't find int param " + valueDescr +
                    " with start pos = " + pos +
                    "; and length = " + valueLength);
        }
        byte b = 0;
        for (int i = 0; i < valueLength; i++)
        {
            b = data[pos + i];
            res |= (Utils.BuToI(b) << i * 8);
        }
        return res;
    }

    /**
     * Возвращает длинный целочисленный фрагмент потока.
     *
     * @param pos                   позиция, с которой начинается целочисленный фрагмент потока
     * @param valueLength           размер искомого целочисленного фрагмента потока
     * @param valueDescr            строковое значение, описывающее целочисленный фрагмент потока
     *                              (используется для вывода ошибки)
     * @return                      целочисленное значение искомого фрагмента потока
     * @throws BaseException        в случае, если неверно указаны параметры поиска искомого фрагмента
     */
    public long getLong(int pos, int valueLength, String valueDescr)
            throws BaseException
    {
        long res = 0;
        // At most 8 bytes, because a ninth byte would shift by 64, which Java reduces to 0 for
        // long.
        if (
                data == null ||
                        pos < 0 || valueLength <= 0 ||
                        valueLength > 8 || (data.length - valueLength < pos)
                )
        {
            throw new BaseException("long parse error:" +
                    "can't find long param " + valueDescr +
                    " with start pos = " + pos +
                    "; and length = " + valueLength);
        }
        byte b = 0;
        for (int i = 0; i < valueLength; i++)
        {
            b = data[pos + valueLength - i - 1];
            // The cast to long must come before the shift. An int shift of 32 or more would wrap
            // around and corrupt the low bytes.
            res |= ((long) Utils.BuToI(b) << i * 8);
        }
        return res;
    }

    /**
     * Little-endian counterpart of getLong: the byte at pos is least significant.
     */
    public long getReverseLong(int pos, int valueLength, String valueDescr)
            throws BaseException
    {
        long res = 0;
        if (
                data == null ||
                        pos < 0 || valueLength <= 0 ||
                        valueLength > 8 || (data.length - valueLength < pos)
                )
        {
            throw new BaseException("long reverse parse error: can't find long param " + valueDescr +
                    " with start pos = " + pos +
                    "; and length = " + valueLength);
        }
        byte b = 0;
        for (int i = 0; i < valueLength; i++)
        {
            b = data[pos + i];
            res |= ((long) Utils.BuToI(b) << i * 8);
        }
        return res;
    }

    /**
     * Возвращает массив байтов из потока.
     *
     * @param pos                   текущая позиция в потоке
     * @param bytesNumber           количество байтов, которое нужно извлечь
     * @param valueDescr            строка, описывающая элемент потока
     *                              (используется для вывода ошибки)
     * @return                      массив байтов, извлечённых из потока
     * @throws BaseException        ошибка разбора
     */
    public byte[] getBytes(int pos, int bytesNumber, String valueDescr)
            throws BaseException
    {
        byte[] res = null;
        // Zero-length requests are rejected, so a returned array always holds at least one byte.
        if (
                data == null ||
                        pos < 0 || bytesNumber <= 0 ||
                        (data.length - bytesNumber < pos)
                )
        {
            throw new BaseException("bytes parse error: can't find byte[] param " + valueDescr +
                    " with start pos = " + pos +
                    "; and length = " + bytesNumber);
        }
        res = new byte[bytesNumber];
        // The result is a fresh array, so the caller may modify it without touching the parsed
        // data.
        System.arraycopy(data, pos, res, 0, bytesNumber);
        return res;
    }

    /**
     * Returns the bytes in reverse order: 0x01 0x02 0x03 at pos come back as 0x03 0x02 0x01.
     */
    public byte[] getBytesSwap(int pos, int bytesNumber, String valueDescr)
            throws BaseException
    {
        byte[] res = null;
        if (
                data == null ||
                        pos < 0 || bytesNumber <= 0 ||
                        (data.length - bytesNumber < pos)
                )
        {
            throw new BaseException("bytes parse error: can't find byte[] param " + valueDescr +
                    " with start pos = " + pos +
                    "; and length = " + bytesNumber);
        }
        res = new byte[bytesNumber];
        for (int i = 0; i < bytesNumber; i++)
        {
            res[i] = data[pos + bytesNumber - 1 - i];
        }
        return res;
    }
}

/*
 * Turns a URL path of the form type|[widthxheight|]data into a GIF barcode image served through
 * the URLConnection API. All the work happens in the constructor: the path is split, the data is
 * URL-decoded, the type picks a ZXing writer with its own default size and margin, and the
 * resulting bit matrix is written to GIF bytes held in memory. Any failure along the way is kept
 * as an IOException instead of being thrown. getInputStream later either returns the bytes or
 * throws that stored error. For the EAN types the check digit is computed here, so callers pass
 * the digits without it.
 */
package seltevo.billing.common.protocol.barcodenew;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * UrlConnection, создающий изображение штрих-кода в формате gif
 */
public class BarcodeUrlConnectionZxing extends URLConnection
{
    /**
     * Holds the finished GIF bytes. It stays null if the barcode could not be built; error then
     * holds why, and getInputStream throws it.
     */
    private InputStream inputStream;
    /**
     * Set only in the constructor's catch block, so it is non-null exactly when inputStream stayed
     * null.
     */
    private IOException error;

    /**
     * Путь url имеет вид: тип|[ширинаxвысота|]код
     * 
     * @param url
     */
    public BarcodeUrlConnectionZxing(URL url)
    {
        super(url);

        // The path holds everything: type, optional size and data; a leading slash, if present, is
        // dropped first.
        String code = url.getPath();

        if(code.startsWith("/"))
            code = code.substring(1);

        // -1 marks a size not given in the URL; each type branch below replaces it with its own
        // default.
        int width = -1;
        int height = -1;

        try
        {
            // The type is the text before the first '|'. A path with no '|' makes indexOf return
            // -1 and substring throw, which ends in the catch below.
            int pos = code.indexOf('|');
            String codeType = code.substring(0, pos);
            code = code.substring(pos + 1);

            /* Строка типа 100x50 */

            pos = code.indexOf('|');
            // A second '|' means the optional size segment is present; otherwise everything after
            // the type is the data. A size without 'x', or with non-numeric parts, throws and is
            // caught below.
            if(pos != -1)
            {
                String size = code.substring(0, pos);
                code = code.substring(pos + 1);

                String sizes[] = size.split("x");
                width = Integer.valueOf(sizes[0]);
                height = Integer.valueOf(sizes[1]);
            }

            // Decoding comes before the <SOH> replacement, so the marker may arrive
            // percent-encoded; URLDecoder also turns '+' into a space.
            code = urldecode(code);

            // Each literal <SOH> marker in the decoded data becomes the control character with
            // code 1.
            code = code.replace("<SOH>", String.valueOf((char) 1));

            BitMatrix bitMatrix = null;

            // Code 128 defaults to 150x50 with a margin of 5; the other types below use a margin
            // of 2.
            if(codeType.equalsIgnoreCase("128a") || codeType.equalsIgnoreCase("128"))
            {
                if(width == -1)
                    width = 150;
                if(height == -1)
                    height = 50;
            
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, Integer.valueOf(5));
                
                bitMatrix = (new Code128Writer()).encode(code, BarcodeFormat.CODE_128, width, height, hints);
            }
            else if(codeType.equalsIgnoreCase("EAN-13") || codeType.equalsIgnoreCase("EAN13"))
            {
                // The caller supplies exactly 12 digits and the check digit is appended, so
                // EAN13Writer receives 13. Passing 13 digits or any non-digit throws in the
                // checksum code and ends in the catch.
                code += calcChecksumEAN13(code);

                if(width == -1)
                    width = 150;
                if(height == -1)
                    height = 50;
                                
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, Integer.valueOf(2));

                bitMatrix = (new EAN13Writer()).encode(code, BarcodeFormat.EAN_13, width, height, hints);
            }
            else if(codeType.equalsIgnoreCase("EAN-8") || codeType.equalsIgnoreCase("EAN8"))
            {
                // Same as EAN-13 but with 7 input digits, giving an 8-digit code and a smaller
                // default width of 100.
                code += calcChecksumEAN8(code);

                if(width == -1)
                    width = 100;
                if(height == -1)
                    height = 50;
                
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, Integer.valueOf(2));

                bitMatrix = (new EAN8Writer()).encode(code, BarcodeFormat.EAN_8, width, height, hints);
            }
            else if(codeType.equalsIgnoreCase("PDF417"))
            {
                if(width == -1)
                    width = 150;
                if(height == -1)
                    height = 50;
                                
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, Integer.valueOf(2));
                // Compaction is off and UTF-8 is set as the character set, so non-ASCII data is
                // encoded as UTF-8 bytes.
                hints.put(EncodeHintType.PDF417_COMPACT, Boolean.valueOf(false));
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

                bitMatrix = (new PDF417Writer()).encode(code, BarcodeFormat.PDF_417, width, height, hints);
            }
            else if(codeType.equalsIgnoreCase("QR") || codeType.equalsIgnoreCase("QRcode") || codeType.equalsIgnoreCase("QR-code"))
            {
                if(width == -1)
                    width = 150;
                // QR defaults to a square 150x150 and uses error correction level L, the lowest.
                if(height == -1)
                    height = 150;
                                
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, Integer.valueOf(2));
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

                bitMatrix = (new QRCodeWriter()).encode(code, BarcodeFormat.QR_CODE, width, height, hints);
            }
            else if(codeType.equalsIgnoreCase("2of5i") || codeType.equalsIgnoreCase("2of5") || codeType.equalsIgnoreCase("ITF"))
            {
                if(width == -1)
                    width = 150;
                if(height == -1)
                    height = 50;
                                
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, Integer.valueOf(2));

                bitMatrix = (new ITFWriter()).encode(code, BarcodeFormat.ITF, width, height, hints);
            }
            else
            {
                // This is thrown into the catch below, so an unknown type also fails
                // getInputStream.
                throw new IOException("unknown barcode type \"" + codeType + "\"");
            }


            // Reached only when a branch set bitMatrix; the GIF bytes are kept in memory so
            // getInputStream has nothing left to do.
            ByteArrayOutputStream bs = new ByteArrayOutputStream(2000);

            MatrixToImageWriter.writeToStream(bitMatrix, "gif", bs);
            
            inputStream = new ByteArrayInputStream(bs.toByteArray());
        }
        catch(Exception e)
        {
            // Catches failures from parsing, decoding, checksum and encoding alike, so bad input
            // never makes the constructor throw; the stored message includes the whole URL.
            e.printStackTrace();
            error = new IOException("barcode " + url + ": " + e, e);
        }        
    }
    

    /**
     * Nothing to do here because the constructor has already built the image.
     */
    @Override
    public void connect() throws IOException
    {
    }


    @Override
    public InputStream getInputStream() throws IOException
    {
        // The same stream instance is returned on every call, so once it has been read to the end,
        // later callers get no more bytes.
        if(inputStream == null)
            throw error;
        return inputStream;
    }


    @Override
    public String getContentType()
    {
        return "image/gif";
    }
    
    private static int calcChecksumEAN13(String first12Digits)
    {
        char[] chars = first12Digits.toCharArray();

        if (chars.length != 12)
        {
            throw new IllegalArgumentException("FIXME");
        }

        return calcChecksumUPC(chars);
    }

    private static int calcChecksumEAN8(String first7Digits)
    {
        char[] chars = first7Digits.toCharArray();

        if (chars.length != 7)
        {
            throw new IllegalArgumentException("FIXME");
        }

        return calcChecksumUPC(chars);
    }

    // основной расчет контрольной цифры
    private static int calcChecksumUPC(char[] barcode)
    {

        // Rejects any character outside 0-9 before weighting, so the arithmetic below can rely on
        // each char being a digit.
        for(int i=0; i<barcode.length; i++)
        {
            if (barcode[i] < '0' || barcode[i] > '9')
            {
                throw new IllegalArgumentException("FIXME");
            }
        }

        // First multiply the right-most digit by 3 and continue moving left
        // alternately multiplying by 1 and 3. Sum all bars multiplied by these
        // weighted values
        int total = 0;

        for (int i = barcode.length - 1; i >= 0; i--)
        {

            // Subtracting 48, the code of '0', turns the digit character into its value.
            int digit = barcode[i] - 48;

            // Weight 3 falls on positions 1, 3, 5 and so on, counted from the right. For EAN-8
            // 1234567: 7*3 + 6 + 5*3 + 4 + 3*3 + 2 + 1*3 = 60.
            boolean multiply = (barcode.length - i) % 2 == 1;

            total += multiply ? 3 * digit : digit;
        }

        // The check digit is the number that must be added to the sum to make it
        // a multiple of 10
        int mod10 = total % 10;

        // For EAN-13 123456789012 the weighted total is 92, so mod10 is 2 and the check digit is
        // 8. A total that is already a multiple of 10, such as the 60 above, gives 0, not 10.
        return mod10 == 0 ? 0 : 10 - mod10;
    }

    /**
     * Prints check digits for a few sample inputs as a quick manual check of the checksum code.
     */
    public static void main(String[] args)
    {
        System.out.println(calcChecksumEAN8("1234567"));
        System.out.println(calcChecksumEAN8("1111111"));
        System.out.println(calcChecksumEAN13("123456789012"));
        System.out.println(calcChecksumEAN13("111111111111"));
        System.out.println(calcChecksumEAN13("111111111113"));
    }


    /**
     * функция, обратная функции {@link java.net.URLEncoder#encode(String, String)}, с использованием кодировки utf-8
     * 
     * @param s
     * @return
     */
    public static String urldecode(final String s)
    {
        try
        {
            // UTF-8 is one of the standard charsets on the Java platform, so the fallback of
            // returning the input unchanged is not reached in practice.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            return s;
        }
    }
}

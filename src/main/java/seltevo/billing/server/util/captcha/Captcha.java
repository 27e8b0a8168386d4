/*
 * Generates a six-character image challenge, keeps its answer in the HTTP session and checks a
 * user's reply against it. captcha picks the characters with SecureRandom and draws them through
 * renderText with random fonts, colours, noise lines and rotation. render then applies the marble
 * and ripple filters enabled in the server setup and crops the image, and captcha writes it as
 * PNG. The answer, request path and action parameter are stored as session attributes; validate
 * compares the reply case-insensitively and then removes them, so each answer can be checked only
 * once.
 */
package seltevo.billing.server.util.captcha;

import seltevo.billing.server.Server;
import seltevo.billing.server.util.Config;

import com.jhlabs.image.MarbleFilter;
import com.jhlabs.image.RippleFilter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class Captcha
{
    /**
     * Non-secure generator used only for visual variation such as colours, noise lines, fonts and
     * rotation; the answer characters come from secureRandom instead.
     */
    private static final Random random = new Random();

    private static final SecureRandom secureRandom = new SecureRandom();

    private static final Font[] fonts;

    /**
     * Answer alphabet of 27 characters, 9 digits and 18 letters; the digit 5 is not in it, nor in
     * the digits-only pool below.
     */
    private static final char[] symbols = new char[]
    { '0', '1', '2', '3', '4', '6', '7', '8', '9', 'A', 'B', 'C', 'E', 'F', 'K', 'L', 'M', 'N', 'P', 'R', 'T', 'U', 'X', 'H', 'W', 'Y', 'V' };

    private static final char[] digits = new char[]
    { '0', '1', '2', '3', '4', '6', '7', '8', '9' };

    /**
     * One colour is picked per image: a slightly lighter shade draws the noise lines and the
     * colour itself draws the text.
     */
    private static final Color[] colors = new Color[]
    { Color.red, new Color( 0, 200, 0 ), Color.magenta, Color.orange };

    /**
     * Builds the font list once, at class load, from the font families installed on the host, so
     * the choice of fonts is fixed until the class is reloaded. If font lookup throws, four fixed
     * fonts are used instead.
     */
    static
    {
        Font[] _fonts;
        try
        {
            List<Font> fontList = new ArrayList<Font>();
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            for (String s : ge.getAvailableFontFamilyNames())
            {
                if ("Verdana".equalsIgnoreCase(s))
                {
                    fontList.add(new Font("Verdana", Font.PLAIN, 30));
                    fontList.add(new Font("Verdana", Font.PLAIN, 26));
                }
                else if ("Courier".equalsIgnoreCase(s))
                {
                    fontList.add(new Font("Courier", Font.BOLD, 30));
                }
                else if ("Arial".equalsIgnoreCase(s))
                {
                    fontList.add(new Font("Arial", Font.BOLD, 30));
                }
                else if ("Lucida Sans Typewriter".equalsIgnoreCase(s))
                {
                    fontList.add(new Font("Lucida Sans Typewriter", Font.PLAIN, 30));
                }
                else if ("Lucida Bright".equalsIgnoreCase(s))
                {
                    fontList.add(new Font("Lucida Bright", Font.ITALIC, 30));
                }
                else if ("SansSerif".equalsIgnoreCase(s))
                {
                    fontList.add(new Font("SansSerif", Font.PLAIN, 30));
                }
                else if ("Times New Roman".equalsIgnoreCase(s))
                {
                    fontList.add(new Font("Times New Roman", Font.PLAIN, 30));
                }
                else if ("DejaVu LGC Sans".equalsIgnoreCase(s))
                {
                    fontList.add(new Font("DejaVu LGC Sans", Font.PLAIN, 30));
                }
                else if ("DejaVu LGC Serif".equalsIgnoreCase(s))
                {
                    fontList.add(new Font("DejaVu LGC Serif", Font.PLAIN, 30));
                }

                // These two lines sit inside the family loop, so Dialog at sizes 30 and 26 is
                // added once for every installed family, which weights random picks strongly
                // toward Dialog.
                fontList.add(new Font("Dialog", Font.PLAIN, 30));
                fontList.add(new Font("Dialog", Font.PLAIN, 26));
            }
            _fonts = fontList.toArray(new Font[fontList.size()]);
        }
        catch (Throwable e)
        {
            // if fonts will not available
            _fonts = new Font[]
            {
                    new Font( "Arial", Font.BOLD, 30 ),
                    new Font( "Courier", Font.BOLD, 30 ),
                    new Font( "LucidaTypewriterBold", Font.PLAIN, 30 ),
                    new Font( "LucidaBrightItalic", Font.ITALIC, 30 )
            };
            e.printStackTrace();
        }
        fonts = _fonts;
    }

    /**
     * Captcha settings read from the server setup with built-in defaults; a flag turns its effect
     * on when its integer value is above zero.
     */
    private static class Conf
        extends Config
    {
        private final boolean marble;
        private final float marbleAmout;
        private final float marbleTurbulence;
        private final boolean ripple;
        private final float rippleXAmplitude;
        private final float rippleYAmplitude;
        private final float rippleXWavelength;
        private final float rippleYWavelength;
        private final boolean rotate;
        private final int lines;

        public Conf(int mid, ModuleSetup moduleSetup, Setup serverSetup)
        {
            super(mid, moduleSetup, serverSetup);
            marble = serverSetup.getInt("captcha.marble", 1) > 0;
            ripple = serverSetup.getInt("captcha.ripple", 1) > 0;
            rotate = serverSetup.getInt("captcha.rotate", 1) > 0;
            marbleAmout = serverSetup.getFloat("captcha.marble.amount", 1.0f);
            marbleTurbulence = serverSetup.getFloat("captcha.marble.turbulence", 0.1f);
            rippleXAmplitude = serverSetup.getFloat("captcha.ripple.xamplitude", 6f);
            rippleYAmplitude = serverSetup.getFloat("captcha.ripple.yamplitude", 1.3f);
            rippleXWavelength = serverSetup.getFloat("captcha.ripple.xwavelength", 32f);
            rippleYWavelength = serverSetup.getFloat("captcha.ripple.ywavelength", 32f);
            lines = serverSetup.getInt("captcha.lines", 5);
        }
    }

    private static BufferedImage render(String text)
    {
        // The configuration for id 0 is looked up on every render rather than held by this class.
        Conf conf = Server.getSetupData().getConfig(0, Conf.class);

        BufferedImage result = renderText(text, 0, 0, conf.lines, conf.rotate);

        if (conf.marble)
        {
            MarbleFilter marble = new MarbleFilter();
            marble.setAmount(conf.marbleAmout);
            marble.setTurbulence(conf.marbleTurbulence);
            // Each filter gets a null destination, so it returns a new image that replaces result.
            result = marble.filter(result, null);
        }

        if (conf.ripple)
        {
            RippleFilter ripple = new RippleFilter();
            ripple.setWaveType(RippleFilter.NOISE);
            ripple.setXAmplitude( conf.rippleXAmplitude );
            ripple.setYAmplitude( conf.rippleYAmplitude );
            ripple.setXWavelength( conf.rippleXWavelength );
            ripple.setYWavelength( conf.rippleYWavelength );
            result = ripple.filter(result, null);
        }

        // crop margins
        BufferedImage cropped = new BufferedImage( 150, 45, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics2D gfx = cropped.createGraphics();
        // Copies the 160x45 region from (35,10) to (195,55) of the 200x60 canvas into the 150x45
        // target, trimming the margins and narrowing the width slightly.
        gfx.drawImage( result, 0, 0, 150, 45, 35, 10, 195, 55, null );
        result = cropped;

        return result;
    }

    private static BufferedImage renderText(String text, int width, int height, int lines, boolean rotate)
    {
        // Both arguments are overwritten, so every canvas is 200x60 and the rest of the layout
        // depends on these sizes.
        width = 200;
        height = 60;

        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D gfx = result.createGraphics();

        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        hints.add(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
        gfx.setRenderingHints(hints);

        gfx.setBackground(Color.WHITE);
        gfx.clearRect(0, 0, width, height);

        // draw random lines
        Color clr = colors[random.nextInt(colors.length)];
        // Each channel rises by 5, capped at 255; for example orange (255,200,0) becomes
        // (255,205,5) for the lines.
        gfx.setColor(new Color(Math.min(255, clr.getRed() + 5), Math.min(255, clr.getGreen() + 5), Math.min(255, clr.getBlue() + 5)));

        // i starts between 1 and lines-1 and counts down to 0 inclusive, so between 2 and lines
        // segments are drawn, 2 to 5 with the default of 5; a lines value below 2 makes nextInt
        // throw IllegalArgumentException.
        for (int i = random.nextInt(lines - 1) + 1; i >= 0; i--)
        {
            switch (random.nextInt(2))
            {
                // Case 1 runs from x 10..59 to x 140..189, crossing the text area; the default
                // joins two random points inside a 10-pixel margin. In both cases y stays within
                // 10..49.
                case 1:
                    gfx.drawLine(random.nextInt(width / 4) + 10, random.nextInt(height - 20) + 10, random.nextInt(width / 4) + width - width / 4 - 10, random
                            .nextInt(height - 20) + 10);
                    break;
                default:
                    gfx.drawLine(random.nextInt(width - 20) + 10, random.nextInt(height - 20) + 10, random.nextInt(width - 20) + 10, random
                            .nextInt(height - 20) + 10);
            }
        }

        gfx.setColor(clr);

        char[] wc = text.toCharArray();
        FontRenderContext frc = gfx.getFontRenderContext();

        // Glyphs start at x=40 on a baseline at y=45; each one moves the pen right by its visual
        // width plus 6 pixels.
        int startPosX = 40;
        AffineTransform oldTransform = gfx.getTransform();
        for (int i = 0; i < wc.length; i++)
        {
            char[] itchar = { wc[i] };
            // get the random font
            int choiceFont = random.nextInt(fonts.length);
            Font itFont = fonts[choiceFont];
            gfx.setFont(itFont);
            GlyphVector gv = itFont.createGlyphVector(frc, itchar);
            if (rotate)
            {
                AffineTransform tx = new AffineTransform();
                // The angle is (0..8 minus 4)/10, so between -0.4 and 0.4 radians, around the
                // glyph's visual centre. setTransform replaces the previous rotation rather than
                // adding to it, and the original transform is restored after the loop.
                tx.rotate((random.nextInt(9) - 4) / 10d, startPosX + gv.getVisualBounds().getCenterX(), 45d + gv.getVisualBounds().getCenterY());
                gfx.setTransform(tx);
            }
            gfx.drawChars(itchar, 0, itchar.length, startPosX, 45);
            startPosX = startPosX + (int) gv.getVisualBounds().getWidth() + 6;
        }
        gfx.setTransform(oldTransform);

        return result;
    }

    public static void captcha( HttpServletRequest request, HttpServletResponse response, HttpSession session, boolean save)
    {
        captcha(request, response, session, save, false);
    }
    
    /**
     * With save set, a stored image is sent again, so reloading the page shows the same challenge;
     * otherwise, or when the soft reference was cleared, a new answer and image are made. The
     * digits-only pool is used when the argument or a session flag asks for it.
     */
    public static void captcha( HttpServletRequest request, HttpServletResponse response, HttpSession session, boolean save, boolean onlyDigits)
    {
        byte[] arr = null;
        if (save)
        {
            // the saved image is kept in a soft reference
            Object image = session.getAttribute("seltevo.billing.util.captcha.Capthca.image");
            // The image is kept behind a SoftReference so the JVM may drop it under memory
            // pressure, which then leads to a new challenge; a plain byte array is also accepted.
            if (image instanceof SoftReference)
                arr = (byte[]) ((SoftReference<?>) image).get();
            else
                arr = (byte[]) image;
        }
        char[] key;
        if (onlyDigits || Boolean.TRUE.equals(request.getSession().getAttribute("seltevo.billing.util.captcha.Capthca.onlyDigits")))
            key = digits;
        else
            key = symbols;
        try
        {
            ServletOutputStream outputStream = response.getOutputStream();

            if (arr == null)
            {
                StringBuilder sb = new StringBuilder(6);
                // Six characters from 27 symbols give 27^6 = 387,420,489 combinations; the
                // digits-only pool gives 9^6 = 531,441.
                for (int i = 0; i < 6; i++)
                {
                    sb.append(key[secureRandom.nextInt(key.length)]);
                }
                String result = sb.toString();

                ByteArrayOutputStream bos = new ByteArrayOutputStream(4000);

                ImageIO.write(render(result), "png", bos);
                arr = bos.toByteArray();

                // A new answer overwrites the previous one, so only the most recently served image
                // can be answered correctly.
                session.setAttribute("seltevo.billing.util.captcha.Capthca", result);
                // The path info and action parameter are stored so that the three-argument
                // validate can require the reply to reach the same place.
                session.setAttribute("seltevo.billing.util.captcha.Capthca.path", request.getPathInfo());
                session.setAttribute("seltevo.billing.util.captcha.Capthca.action", request.getParameter( "action" ));
                if (save)
                    session.setAttribute("seltevo.billing.util.captcha.Capthca.image",  new SoftReference<byte[]>(arr));
            }
            request.setAttribute("contentType", "stream");
            response.setContentType("image/png");
            outputStream.write(arr);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Compares case-insensitively and removes the stored answer and every related attribute
     * whether or not the reply matches, so a second try fails until a new image is made. A null
     * session or an empty reply returns false and leaves the session untouched.
     */
    public static boolean validate(String captcha, HttpSession session)
    {
        boolean result = false;
        if (session != null && Utils.notEmptyString(captcha))
        {
            String savedCapthca = (String) session.getAttribute("seltevo.billing.util.captcha.Capthca");
            result = savedCapthca != null && captcha.equalsIgnoreCase(savedCapthca);
            session.removeAttribute("seltevo.billing.util.captcha.Capthca");
            session.removeAttribute("seltevo.billing.util.captcha.Capthca.path");
            session.removeAttribute("seltevo.billing.util.captcha.Capthca.action");
            session.removeAttribute("seltevo.billing.util.captcha.Capthca.image");
            session.removeAttribute("seltevo.billing.util.captcha.Capthca.onlyDigits");
        }
        return result;
    }

    /**
     * Checks the reply like the two-argument form, and also requires the request's path info and
     * action parameter to equal those stored when the image was made.
     */
    public static boolean validate(String captcha, HttpServletRequest request, HttpSession session)
    {
        boolean result = false;
        if (session != null && Utils.notEmptyString(captcha))
        {
            // Проверяем правильность введенного загаданного слова 
            String savedCapthca = (String) session.getAttribute("seltevo.billing.util.captcha.Capthca");
            result = savedCapthca != null && captcha.equalsIgnoreCase(savedCapthca);

            String path = (String) session.getAttribute("seltevo.billing.util.captcha.Capthca.path");
            String action = (String) session.getAttribute("seltevo.billing.util.captcha.Capthca.action");
            String currentPath = request.getPathInfo();
            String currentAction = request.getParameter( "action" );
            // Проверяем: либо на нуле, либо одинаковые
            if (path == null)
                result &= (currentPath == null);
            else
                result &= path.equals(currentPath);

            if (action == null)
                result &= (currentAction == null);
            else
                result &= action.equals(currentAction);

            // The attributes are cleared even after a failed match, so each challenge allows one
            // attempt.
            session.removeAttribute("seltevo.billing.util.captcha.Capthca");
            session.removeAttribute("seltevo.billing.util.captcha.Capthca.path");
            session.removeAttribute("seltevo.billing.util.captcha.Capthca.action");
            session.removeAttribute("seltevo.billing.util.captcha.Capthca.image");
            session.removeAttribute("seltevo.billing.util.captcha.Capthca.onlyDigits");
        }
        return result;
    }

}

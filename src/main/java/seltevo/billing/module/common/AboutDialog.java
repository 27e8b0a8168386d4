/*
 * Builds and shows a fixed-size about window. The top panel's background is an image that the
 * dialog writes text onto directly, and the bottom panel holds a read-only text area listing
 * client, server and module versions. jbInit must run before about, because it loads the image and
 * creates the Graphics2D that about draws with. When setup is set, about asks the service module
 * for an About document. If that response is accepted, memory lines and the version list are
 * shown; otherwise only the client version and platform are drawn on the image. The constructor
 * ends by showing the dialog.
 */
package seltevo.billing.module.common;

import seltevo.billing.common.BGException;
import seltevo.billing.common.VersionInfo;
import seltevo.billing.module.admin.TransferManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class AboutDialog extends BGDialog
{
private static final String bg = "/img/about.gif";

  /**
   * The Graphics of the background image, created in jbInit; text drawn with it becomes part of
   * the image that the border paints.
   */
  private Graphics2D gTop;

  /**
   * Subclassed only to turn on text antialiasing before normal painting.
   */
  private JTextArea modulesReport = new JTextArea()
  {
	@Override
  	public void paint(Graphics g)
  	{
  		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  		super.paint(g);
  	}
  };

  private JScrollPane moduleReportScroll = new JScrollPane(modulesReport);

  /**
   * Paints the image at the component's top-left corner with zero insets, so it serves as a
   * background rather than a frame; x, y, width and height are ignored.
   */
  public class BackgroundBorder implements Border
  {
    private final BufferedImage image;

    public BackgroundBorder(BufferedImage image)
    {
      this.image = image;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
      g.drawImage(image, 0, 0, null);
    }

    @Override
    public Insets getBorderInsets(Component c)
    {
      return new Insets(0, 0, 0, 0);
    }

    @Override
    public boolean isBorderOpaque()
    {
      return true;
    }
  }

  public AboutDialog(JFrame frame, boolean modal)
  {
    super(frame);
    // Any exception from jbInit or about is only printed, and the dialog is still shown with
    // whatever had been built.
    init(modal);
  }

  private void init(boolean modal)
  {

    try
    {
      jbInit();
      about();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // With modal true, the setVisible call at the end blocks the constructor until the dialog is
    // closed.
    setModal(modal);
    repaint();
    pack();
    moveWindowToCenterScreen();
    setVisible(true);
  }

  private void jbInit() throws Exception
  {
    setResizable(false);
    getContentPane().setBackground(Color.white);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setTitle("О программе");
    getContentPane().setLayout(new GridBagLayout());

    JPanel topPanel = new JPanel(new GridBagLayout());
    getContentPane().add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    JPanel bottomPanel = new JPanel(new GridBagLayout());
    getContentPane().add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    JLabel copyLabel = new JLabel("Copyright © 2002-" + new GregorianCalendar().get(GregorianCalendar.YEAR) + " Acme Software. http://www.vendor.example")
    {
		@Override
      	public void paint(Graphics g)
      	{
      		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      		super.paint(g);
      	}
    };
    copyLabel.setFont(new Font("Dialog", Font.BOLD, 11));

    bottomPanel.add(moduleReportScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    bottomPanel.add(copyLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    bottomPanel.setBackground(Color.WHITE);

    modulesReport.setEditable(false);
    modulesReport.setFont(new Font("Dialog", Font.PLAIN, 11));

    moduleReportScroll.setMinimumSize(new Dimension(100, 150));
    moduleReportScroll.setPreferredSize(new Dimension(100, 150));

    BufferedImage image;
    // The image sets the top panel's preferred size; when the resource is missing, a blank 400x350
    // image is used instead so the layout still works.
    URL url = AboutDialog.class.getResource(bg);

    if (url != null)
    {
        image = ImageIO.read(url);
    }
    else
    {
      image = new BufferedImage(400,350,BufferedImage.TYPE_3BYTE_BGR);
    }

    topPanel.setBorder(new BackgroundBorder(image));
    topPanel.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));

    // Each later drawString in about draws into this image, not onto the screen, which is why the
    // text shows through the border.
    Graphics2D gfx = (Graphics2D) image.getGraphics();
    gfx.setBackground(new Color(255, 255, 255));
    gfx.setColor(new Color(0, 0, 0));
    gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    gTop = gfx;
  }

  private void about()
  {
    gTop.setFont(new Font("Dialog", Font.ITALIC, 13));
    gTop.drawString("\"BGBilling\" - универсальная", 10, 115);
    gTop.drawString(" биллинговая система", 10, 130);

    Font boldFont = new Font("Dialog", Font.BOLD, 11);
    Font smallFont = new Font("Dialog", Font.ITALIC, 9);

    int memY = 0;

    Document doc = null;
    // Without setup no request is sent; doc stays null and the fallback branch below is taken.
    if (setup != null)
    {
      Request req = new Request();
      req.setModule("service");
      req.setAction("About");
      doc = TransferManager.getDocument(req);
    }

    VersionInfo vi = VersionInfo.getVersionInfo("client");

    // Hidden by default; only the branch for an accepted server response shows it again.
    moduleReportScroll.setVisible(false);

    if (doc != null && ClientUtils.getStatus(this, doc))
    {
      String memory = Utils.memoryStatus();

      gTop.setFont(boldFont);

      // Memory status lines are split on newlines and semicolons alike. They are drawn at y 150,
      // 162 and 174; the next y, 186, fails the memY < 180 test, so at most three lines appear.
      StringTokenizer st = new StringTokenizer(memory.replace("\n", ";"), ";");
      memY = 150;
      while (st.hasMoreTokens() && memY < 180)
      {
        final String token = st.nextToken().trim();
        gTop.drawString(" " + token, 10, memY);
        memY += 12;
      }

      gTop.setFont(new Font("Dialog", Font.ITALIC, 8));

      moduleReportScroll.setVisible(true);


      StringBuilder sb = new StringBuilder(50);

      Element serverEl = XMLUtils.selectElement(doc, "/data/server");
      // The client and server version lines are written only when the response has a server
      // element.
      if (serverEl != null)
      {
        sb.append("   Клиент: вер. " + vi.getVersion() +
            " сборка " + vi.getBuildNumber() +
            " от " + vi.getBuildTime());

        sb.append("\nos: " + System.getProperty("os.name") +
        		"; java: " + System.getProperty("java.vm.name") + ", v." + System.getProperty("java.version"));

        // A failed Java check does not stop the dialog; its message is added as a warning line
        // below the platform line.
        try {
            Utils.checkJava();
        } catch (BGException e) {
            sb.append("\n    ВНИМАНИЕ: " + e.getMessage());
        }

        sb.append("\n   Сервер: вер. " + serverEl.getAttribute("version") +
                " сборка " + serverEl.getAttribute("build.number") +
                " от " + serverEl.getAttribute("build.time"));
        sb.append("\n" + serverEl.getAttribute("server") + "\n\n");
      }

      Element modules = XMLUtils.selectElement(doc, "/data/modules");
      if (modules != null)
      {
        // Non-element children such as whitespace text are skipped; each module element adds one
        // line ending in a newline.
        for (Node curr = modules.getFirstChild(); curr != null; curr = curr.getNextSibling())
        {
          if (curr.getNodeType() != Element.ELEMENT_NODE)
            continue;

          Element module = (Element) curr;

          sb.append("   " + module.getAttribute("name")+
              " вер. " + module.getAttribute("version") +
              " сборка " + module.getAttribute("build.number") +
              " от " + module.getAttribute("build.time") + "\n");
        }
      }

      // Drops the final character, the newline ending the last line added, so the text area has no
      // empty last row.
      if(sb.length() > 0)
        sb.setLength(sb.length()-1);

      modulesReport.setText(sb.toString());
      // Moves the caret to the start so the text area opens scrolled to the top.
      modulesReport.setCaretPosition(0);
    }
    else
    {
      // Used when no About document was received or it was not accepted: only the client version
      // and platform are drawn on the image, and the text area stays hidden.
      gTop.setFont(boldFont);
      gTop.drawString(" вер. " + vi.getVersion() +
              " сборка " + vi.getBuildNumber() +
              " от " + vi.getBuildTime(), 10, 150);

      gTop.setFont(smallFont);
      gTop.drawString("os:" + System.getProperty("os.name") +
    		  "; java:" + System.getProperty("java.vendor") + ", v." + System.getProperty("java.version"), 20, 160);
    }

    // Packed again because the text area's visibility may have changed the layout.
    pack();
  }
}

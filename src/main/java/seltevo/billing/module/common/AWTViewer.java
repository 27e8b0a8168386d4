/*
 * Previews and prints an XSL-FO document as page images in a Swing panel, using the FOP driver and
 * AWT renderer. A static block loads FOP options once, when the class loads. setData builds a
 * fresh driver and renderer, lifts fo:root out of a data wrapper, renders it and shows the first
 * page. showPage, setScale and print then all work on that renderer, and showPage and setScale do
 * nothing visible until setData has created it.
 */
package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.Options;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.messaging.MessageHandler;
import org.apache.fop.render.awt.AWTRenderer;
import org.apache.fop.viewer.SecureResourceBundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class AWTViewer extends JPanel
{
	private final String TRANSLATION_PATH = "/org/apache/fop/viewer/resources/resources.ru";
	private JLabel previewImageLabel = new JLabel();
	/**
	 * Remembered so that setScale can re-render the page currently on screen.
	 */
	private int currentPage;
	private double currentScale = 100;

	private Driver driver = null;
	private AWTRenderer renderer = null;
	private int pages = 0;
	
	static
	{
		// When /conf/userconfig.xml is on the classpath, it is loaded as FOP options and baseDir
		// is set to the jar path of /conf/. Any failure here, including a missing /conf/ resource,
		// is only printed and the class still loads.
		try
		{
			InputStream inputStream = AWTViewer.class.getResourceAsStream("/conf/userconfig.xml");
			if (inputStream != null)
			{
				new Options(inputStream);
				Configuration.put("baseDir", "jar:"+ AWTViewer.class.getResource("/conf/").getPath());			
			}			
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	public AWTViewer()
	{
		jbInit();
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());
		JScrollPane panel = new JScrollPane(previewImageLabel);
		previewImageLabel.setHorizontalAlignment(JLabel.CENTER);
		add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	private void createDriverAndRenderer()
	{
		// Called from each setData, so every document gets a new driver and renderer and nothing
		// carries over from the previous one.
		driver = new Driver();
		renderer = new AWTRenderer(getResourceBundle(TRANSLATION_PATH));

		// Setup logger
		ConsoleLogger consoleLogger = new ConsoleLogger(ConsoleLogger.LEVEL_FATAL);
		// Only fatal messages reach this console logger, which both the message handler and the
		// driver use.
		MessageHandler.setScreenLogger(consoleLogger);
		driver.setLogger(consoleLogger);

		driver.setErrorDump(true);
		driver.setRenderer(renderer);
	}

	public void setData(Document foDoc) throws Exception
	{
		// Reset first so that a document without fo:root reports 0 pages.
		pages = 0;
		
		createDriverAndRenderer();

		Element printData = XMLUtils.getElement(foDoc, "data");
		Element foRoot = (Element)printData.getElementsByTagName("fo:root").item(0);
		
		// Without fo:root nothing is rendered, and the previous preview image stays on the label.
		if (foRoot != null)
		{
			// корнем документа делаем fo:root
			foDoc.removeChild(printData);
			foDoc.appendChild(foRoot);

			driver.render(foDoc);
			pages = renderer.getNumberOfPages();
			
			showPage(0);
		}
	}
	
	public void showPage(int num)
	{
		
		// Before the first setData there is no renderer, so the call is ignored and currentPage
		// keeps its old value.
		if (renderer == null)
			return;
		
		renderer.setScaleFactor(currentScale);
		renderer.render(num);
		BufferedImage img = renderer.getLastRenderedPage();
		if (img != null)
		{
			// A one-pixel black frame is drawn straight into the rendered image, at width-1 and
			// height-1 so that it stays inside the bounds.
			Graphics graphics = img.getGraphics();
			graphics.setColor(Color.black);
			graphics.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
			previewImageLabel.setIcon(new ImageIcon(img));
			repaint();
		}
		currentPage = num;
	}
	
	public void setScale(double scale)
	{
		this.currentScale = scale;
		showPage(currentPage);
	}

	public void print()
	{
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		// The renderer acts as the Pageable, so the pages printed are those of the last setData. A
		// cancelled dialog prints nothing, and print errors are only printed.
		printerJob.setPageable(renderer);

		if (printerJob.printDialog())
		{
			try
			{
				printerJob.print();
			} catch (PrinterException ex)
			{
				ex.printStackTrace();
			}
		}
	}		
	
    private SecureResourceBundle getResourceBundle(String resourceName)
    {
        InputStream inputStream = null;
        try
        {
        	URL url = this.getClass().getResource(resourceName);

        	// Если ресурс не нашли, пробуем сменить расширение на .ru
            if (url == null)
            {
            	String file = resourceName;
            	resourceName = file.substring(0, file.lastIndexOf("."));
            	resourceName += ".ru";
            	url = this.getClass().getResource(resourceName);	                
            }
            
            inputStream = url.openStream();           
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return new SecureResourceBundle(inputStream);
    }

    /**
     * Возвращает полученное количество страниц после построения документа
     * @return
     */
	public int getNumberOfPages()
	{
		return pages;
	}
}

package seltevo.billing.common;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.Options;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.messaging.MessageHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Полезный класс функций для преобразования FO - Formonting object
 * Рендеринг идет в формат PDF и Image, так же можно вытащить AWT компоенты контейнера
 * Базововая функция преобразования - затранфомировать все в DOM и вытащить рут узел.
 */
public class FO {
	/**
	 * These codes go unchanged to Driver.setRenderer, so they must follow the renderer numbering
	 * of FOP.
	 */
	public static final int RENDER_PDF = 1;  
	public static final int RENDER_AWT = 2;  
	public static final int RENDER_MIF = 3; 
	public static final int RENDER_XML = 4; 
	public static final int RENDER_PRINT = 5;  
	public static final int RENDER_PCL = 6;     
	public static final int RENDER_PS = 7;       
	public static final int RENDER_TXT = 8; 
	public static final int RENDER_SVG = 9;       

	/**
	 * Генерация фопадеков.
	 * @param doc исходный документ
	 * @param style XSLT-преобразование документа в FO
	 * @param outputStream поток, в который будет записан результат
	 * @param typeDoc тип рендерера (RENDER_*)
	 */
	public static void render(Source doc,Source style,OutputStream outputStream,int typeDoc){
			// Runs in one pass: XSLT output is streamed as SAX events straight into the driver,
			// with no intermediate FO file.
			Driver fopDriver = new Driver();
			Logger logger = new ConsoleLogger(ConsoleLogger.LEVEL_ERROR);
			fopDriver.setLogger(logger);
			// The message handler logger is static, so each render replaces it for all FOP use in
			// the process.
			MessageHandler.setScreenLogger(logger);

			try {
				// Only when /conf/userconfig.xml is on the classpath are its options loaded and
				// baseDir set to its folder, e.g. ".../conf/userconfig.xml" gives "jar:.../conf/".
				// This configuration is global too.
				InputStream is = fopDriver.getClass().getResourceAsStream("/conf/userconfig.xml");
				if(is!=null){
					new Options( is );
					String path = fopDriver.getClass().getResource("/conf/userconfig.xml").getPath();
					path = path.substring(0,path.length()-"userconfig.xml".length());
					Configuration.put("baseDir","jar:"+path);
				}

				fopDriver.setRenderer(typeDoc);
				fopDriver.setOutputStream(outputStream);

				// Setup XSLT
				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer = factory.newTransformer(style);

				// Resulting SAX events (the generated FO) must be piped through to FOP
				Result res = new SAXResult(fopDriver.getContentHandler());

				// Start XSLT transformation and FOP processing
				// That's where the XML is first transformed to XSL-FO and then 
				// PDF is created
				transformer.transform(doc,res);

			} catch (Exception e) {
				// Every failure is printed and swallowed. The caller cannot tell that a render
				// failed, and outputStream may hold partial output.
				e.printStackTrace();
			}
	}
	/**
	 * перегрузка рендринга без файлов, а в памяти.
	 */
	public static void render(Document doc,Document style,OutputStream outputStream,int typeDoc){
		render(new DOMSource(doc),new DOMSource(style),outputStream,typeDoc);
	}	
	
	/**
	 * The stylesheet is compiled again on each call; failures are printed, not thrown.
	 */
	public static void transform(Source doc,Source style,Result res){
			try {
			    TransformerFactory factory = TransformerFactory.newInstance();
			    Transformer transformer = factory.newTransformer(style);
			    transformer.transform(doc,res);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * The transformed tree is added as children of node.
	 */
	public static void transform(Document doc, Document style, Node node) {
		transform(new DOMSource(doc), new DOMSource(style), new DOMResult(node));
	}

	public static void transform(Document doc, File style, Node node) {
		transform(new DOMSource(doc), new StreamSource(style), new DOMResult(node));
	}	
}

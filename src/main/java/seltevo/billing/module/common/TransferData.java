/*
 * Sends form-encoded POST requests to a billing server over HttpURLConnection and keeps parts of
 * the reply for later reading. postData, getInputStream and getDataSource each build the same body
 * from a Request: key=value pairs joined by '&', plus an optional serverURL pair. Each adds Basic
 * authorization and the stored session cookies, then clears the request. On an HTTP 200 reply each
 * stores new cookies from Set-Cookie headers and reads the bgbilling-error and bgbilling-message
 * headers. postData also reads the whole body into inBytes and response, which getBytes, getString
 * and getDocument return afterwards; the other two hand the body out as a stream or an
 * HTTPDataSource that disconnects when closed.
 */
package seltevo.billing.module.common;

import seltevo.billing.common.Writable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataSource;

import org.w3c.dom.Document;
import org.w3c.tools.codec.Base64Encoder;
import org.xml.sax.InputSource;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Holds one server address, the credentials and a cookie map across calls, so later requests reuse
 * the session cookies that earlier replies set.
 */
public class TransferData {
    private URL url = null;
    /**
     * Raw body of the last postData reply; null before any reply and after a non-200 one.
     */
    private byte[] inBytes;	
    private boolean debug = false;
    private String userName = null;
    /**
     * Both credentials start as null; if setUser is never called, the Basic header is built from
     * the text "null:null".
     */
    private String userPswd = null;	
    /**
     * Charset used both for URL-encoding request values and for decoding the reply body.
     */
    private String encoding = null;
    /**
     * Session cookies by name; a later Set-Cookie with the same name replaces the value, and every
     * entry is sent on each following request.
     */
    private Map<String,String> cookies = new HashMap<String,String>();	
    /**
     * Text of the last reply; stays empty after a non-200 reply or when the body was handed out as
     * a stream.
     */
    private String response = "";
    //значение заголовка bgbilling-error
    private String error = null;
    //значение заголовка bgbilling-message
    private String message = null;	
	
    /**
     * PrintStream swallows IOExceptions, so this message is used once checkError reports that
     * writing the body failed.
     */
    private static final String ERROR_MSG = "Unexpected IO exception occured when posting the request!";
    
	/**
	 * Конструктор.
	 */
	public TransferData(URL url) {        
		this.url = url;
		// Read once per instance, so changing the system property later does not affect an
		// existing object.
		encoding = System.getProperty("bgbilling.transfer.encoding", "Cp1251");
		// Debug is on only for the exact text "true"; "TRUE" or "yes" leave it off.
		debug = System.getProperty("bgbilling.transfer.debug", "false").equals("true");
	}	
	
    /**
     * Задаем пользователя и его пароль
     * @param name -имя пользователя
     * @param pswd -пароль
     */
	public void setUser(String name, String pswd){
		// Stored as given and used to build the Basic authorization header on every following
		// request.
		this.userName = name;
		this.userPswd = pswd;		
	}

	/**
	 * Пытаемся закодировать в encoding.
	 * @param inValue
	 * @return
	 */
	private String encode(String inValue)
	{
		// If the charset is not supported, the result is an empty string, so the field is sent
		// with no value instead of failing.
		String outValue = "";
		try {
			outValue = URLEncoder.encode(inValue, encoding);
		} catch (UnsupportedEncodingException e) {
		}
		return outValue;
	}
	
    /**
     * Writer, который URL-кодирует данные и пишет их в поток порциями.
     */
    private class URLWriter extends Writer {
    	/**
    	 * Characters buffered since the last output; compared with 1024 to decide when to encode
    	 * and emit a chunk.
    	 */
    	private int count = 0;
    	private PrintStream out;
    	protected StringBuilder buf = new StringBuilder(2042);

    	public URLWriter(PrintStream o) throws UnsupportedEncodingException {
    		out = o;
    	}

    	@Override
    	public void flush() {
    		if (buf.length() > 0) {
    			out.print(encode(buf.toString()));
    			buf.setLength(0);
    			count = 0;
    		}
    	}

    	@Override
    	public void close() throws IOException {
    		flush();
    	}

    	/**
    	 * Emits only after an append brings the buffer to 1024 characters or more, so one large
    	 * write is encoded as a single chunk. For example, writes of 600 then 500 characters
    	 * produce one 1100-character chunk, while a trailing 300 characters wait for flush or
    	 * close.
    	 */
    	public void flushIfFull() {
    		if (count >= 1024) {
    			out.print(encode(buf.toString()));
    			buf.setLength(0);
    			count = 0;
    		}
    	}

    	@Override
    	public void write(int c) {
    		buf.append((char) c);
    		count++;
    		flushIfFull();
    	}

    	@Override
    	public void write(char cbuf[], int off, int len) {
    		// Same bounds check as the Writer contract; the (off + len) < 0 test catches int
    		// overflow of the sum.
    		if ((off < 0) || (off > cbuf.length) || (len < 0) || ((off + len) > cbuf.length) || ((off + len) < 0)) {
    			throw new IndexOutOfBoundsException();
    		} else if (len == 0) {
    			return;
    		}
    		buf.append(cbuf, off, len);
    		count += len;
    		flushIfFull();
    	}

    	@Override
    	public void write(String text) {
    		buf.append(text);
    		count += text.length();
    		flushIfFull();
    	}

    	@Override
    	public void write(String text, int off, int len) {
    		// Takes the requested slice with substring, so invalid offsets throw
    		// StringIndexOutOfBoundsException from String.
    		buf.append(text.substring(off, off + len));
    		count += len;
    		flushIfFull();
    	}
    }
    	
	/**
	 * Основной метод отправки данных на сервер.
	 * @param request - запрос. {@link Request}
	 * @throws IOException
	 */
	public void postData(Request request) throws IOException
	{
		// Uses the debug flag taken from the system property in the constructor.
		postData(request, debug);
	}	
	
	/**
	 * Для приширского отладочного режима.
	 * @param request Запрос.
	 * @param debug   Режим отладки
	 * @throws IOException 
	 */
	public void postData(Request request, boolean debug) throws IOException 
	{
		HttpURLConnection con = null;
		String userAndPswd = this.userName + ":" + this.userPswd;

		con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
		// Credentials are Base64-encoded as name:password for HTTP Basic authorization.
		con.setRequestProperty("Authorization", "Basic " + new Base64Encoder(userAndPswd).processString());

		//передаем куки, если они есть. Сессия
		for (String s : cookies.keySet()) {
			String value = cookies.get(s);
			// addRequestProperty keeps earlier values, so each cookie travels as its own cookie
			// header instead of replacing the previous one.
			con.addRequestProperty("cookie", s + "=" + value);
		}

		con.setDoOutput(true);
		con.setDoInput(true);
		
		// Autoflush is on; write errors are not thrown but recorded for checkError.
		PrintStream ps = new PrintStream(con.getOutputStream(), true);
		for (String key : request.keys()) {
			ps.print(key);
			ps.print('=');
			Object object = request.getValue(key);
			// Writable values write themselves. One declaring OutputStream writes straight into
			// the body without encoding, and one declaring Writer goes through URLWriter so its
			// text is URL-encoded in chunks. Any other declared class writes nothing, leaving just
			// "key=".
			if (object instanceof Writable) {
				Writable writable = (Writable) object;
				if (writable.getWriterClass() == OutputStream.class) {
					writable.write(ps);
				} else if (writable.getWriterClass() == Writer.class) {
					writable.write(new URLWriter(ps));
				}
			} else {
				ps.print(encode(request.getValue(key).toString()));
			}
			// Every pair, the last one included, is followed by '&', so the body ends with '&'
			// unless serverURL is appended.
			ps.print('&');
		}
        if (request.isSendServerURL())
        {        	
 		    //Добавляем имя серевра, что бы пользователь не указывал его в каждом запросе
 		    ps.print("serverURL");
 		    ps.print("=");
            ps.print(encode(url.toString()));
        }		
		// Checked only after the whole body is written, since PrintStream reports failures only
		// through this flag.
		if (ps.checkError())
			throw new IOException(ERROR_MSG);
		
		// Repeats the body as text for the log, with Writable values shown as "...", and cuts it
		// to its first 20000 characters.
		if (debug) {
			StringBuilder buf = new StringBuilder();
			for (String key : request.keys()) {
				buf.append(key);
				buf.append('=');
				Object object = request.getValue(key);
				if (object instanceof Writable) {
					buf.append("...");
				} else {
					buf.append(encode(request.getValue(key).toString()));
				}
				buf.append('&');
			}
	        if (request.isSendServerURL())
	        {        			
	        	//Добавляем имя серевра, что бы пользователь не указывал его в каждом запросе
	  		    buf.append("serverURL");
				buf.append("=");
				buf.append(encode(url.toString()));
	        }				
			
			System.err.println(url  + "?" + (buf.length() < 20000 ? buf.toString() : buf.substring(0,20000)));

			//носим за ссылку, для удаления большого количества массива
			buf = null;

		}

        request.clear();
        
		// Reply fields are reset before the status check, so a non-200 reply leaves response
		// empty, inBytes null and no error or message, without throwing.
		response = ""; inBytes = null; error = null; message = null;
		//Если 200 значит сервак не висит в воздухе, и может нам быть что-то выплюнул
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			// The header scan starts at 1 because, in the usual HttpURLConnection, the entry at 0
			// is the status line with a null key, which would end the loop at once.
			int index = 1;
			int idx = 0;
			String key = null;

			while ((key = con.getHeaderFieldKey(index)) != null) {
				if (key.equalsIgnoreCase("Set-Cookie")) {
					// index advances in both branches. For example, "SID=abc; Path=/" is cut at
					// ';' to "SID=abc" and split at the first '=' into name SID and value abc; a
					// cookie "a=b=c" keeps the value "b=c".
					String cookie = con.getHeaderField(index++);
					if (cookie != null && (idx = cookie.indexOf(';')) > -1)
						cookie = cookie.substring(0, idx);
					if (cookie != null && (idx = cookie.indexOf('=')) > -1) {
						String name = cookie.substring(0, idx);
						String value = cookie.substring(idx + 1);
						cookies.put(name, value);
					}
				} else {
					index++;
				}
			}
			int read = 0;
			response = "";
			
			//Случай, если сервер прислал ошибку
			checkValue(con);

			// The body is read in reads of up to 1024 bytes, each copied to an array of exactly
			// the bytes read, then joined into one array of the summed length. For example, reads
			// of 1024, 1024 and 452 give a 2500-byte inBytes.
			Vector<byte[]> src = new Vector<byte[]>();		
			int count = 0;
		
			byte[] readBuffer = new byte[1024];
			BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
			while ((read = bis.read(readBuffer, 0, readBuffer.length)) != -1)
			{
				count += read;
				byte[] newbuf = new byte[read];
				System.arraycopy(readBuffer, 0, newbuf, 0, read);
				src.add(newbuf);
			}
			bis.close();
			// Disconnects once the body is fully read, since only the copied bytes are kept.
			con.disconnect();
			
			inBytes = new byte[count]; 
			count = 0;
			
			for(int i=0;i<src.size();i++)
		    {
				byte[] tmp = src.get(i);
	            System.arraycopy(tmp, 0, inBytes, count, tmp.length);
	            count += tmp.length;
		    }		
				
			// Decoded with the same charset used for the request; getDocument parses this string,
			// not the bytes.
			response = new String(inBytes, encoding);
		}
	}
	
    /**
     * Возврат InputStream для чтения. Например, для броузера. 
     * @param request
     * @return
     * @throws Exception
     */	
    public InputStream getInputStream(Request request) throws Exception
    {
        // Sends the request exactly as postData does, but returns the open reply body instead of
        // reading it.
        String userAndPswd = this.userName + ":" + this.userPswd;
         
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Authorization", "Basic " + new Base64Encoder(userAndPswd).processString());

        //передаем куки, если они есть. Сессия
        for (String s : cookies.keySet())
        {
        	String value = cookies.get(s);
            con.addRequestProperty("cookie", s + "=" + value);
        }

        con.setDoOutput(true);
        con.setDoInput(true);
        
		PrintStream ps = new PrintStream(con.getOutputStream(), true);
		for (String key : request.keys())
		{
			ps.print(key);
			ps.print('=');
			Object object = request.getValue(key);
			if (object instanceof Writable) {
				Writable writable = (Writable) object;
				if (writable.getWriterClass() == OutputStream.class) {
					writable.write(ps);
				} else if (writable.getWriterClass() == Writer.class) {
					writable.write(new URLWriter(ps));
				}
			} else {
				ps.print(encode(request.getValue(key).toString()));
			}
			ps.print('&');
		}
        if (request.isSendServerURL())
        {        	
 		    //Добавляем имя серевра, что бы пользователь не указывал его в каждом запросе
 		    ps.print("serverURL");
 		    ps.print("=");
            ps.print(encode(url.toString()));
        }		
		if (ps.checkError())
			throw new IOException(ERROR_MSG);

		
        if (debug)
        {
			StringBuilder buf = new StringBuilder();
			for (String key : request.keys()) {
				buf.append(key);
				buf.append('=');
				Object object = request.getValue(key);
				if (object instanceof Writable) {
					buf.append("...");
				} else {
					buf.append(encode(request.getValue(key).toString()));
				}
				buf.append('&');
			}
	        if (request.isSendServerURL())
	        {        			
	        	//Добавляем имя серевра, что бы пользователь не указывал его в каждом запросе
	  		    buf.append("serverURL");
				buf.append("=");
				buf.append(encode(url.toString()));
	        }				
			
			System.err.println(url  + "?" + (buf.length() < 20000 ? buf.toString() : buf.substring(0,20000)));

			//носим за ссылку, для удаления большого количества массива
			buf = null;
        }

        request.clear();
		
		// inBytes is not reset here, so getBytes still returns the body of the last postData call.
		response = ""; error = null; message = null;
		//Если 200 значит сервак не висит в воздухе, и может нам быть что-то выплюнул
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			int index = 1;
			int idx = 0;
			String key = null;

			while ((key = con.getHeaderFieldKey(index)) != null) {
				if (key.equalsIgnoreCase("Set-Cookie"))
				{
					String cookie = con.getHeaderField(index++);
					if (cookie != null  && (idx = cookie.indexOf(';')) > -1)
						cookie = cookie.substring(0, idx);
					if (cookie!=null && (idx = cookie.indexOf('=')) > -1) {
						String name = cookie.substring(0, idx);
						String value = cookie.substring(idx + 1);
						cookies.put(name, value);
					}
				} else {
					index++;
				}
			}

			response = "";
	
			//Случай, если сервер прислал ошибку
			checkValue(con);
			
			// The returned stream owns the connection: its close also disconnects, so the caller
			// must close it. A non-200 reply returns null instead.
			BufferedInputStream bis = new BufferedInputStream(con.getInputStream())
			{
				public void close() throws java.io.IOException {
					super.close();
					con.disconnect();
				}
			};
			
			return bis;
		}
		
		return null;
    }
	
    /**
     * Возврат DataSource для чтения.
     * @param request
     * @return
     * @throws Exception
     */
    public HTTPDataSource getDataSource(Request request) throws Exception
    {
        HttpURLConnection con = null;
        String userAndPswd = this.userName + ":" + this.userPswd;
         
        con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Authorization", "Basic " + new Base64Encoder(userAndPswd).processString());

        //передаем куки, если они есть. Сессия
        for (String s : cookies.keySet())
        {
        	String value = cookies.get(s);
            con.addRequestProperty("cookie", s + "=" + value);
        }

        con.setDoOutput(true);
        con.setDoInput(true);
        
		PrintStream ps = new PrintStream(con.getOutputStream(), true);
		for (String key : request.keys())
		{
			ps.print(key);
			ps.print('=');
			Object object = request.getValue(key);
			if (object instanceof Writable) {
				Writable writable = (Writable) object;
				if (writable.getWriterClass() == OutputStream.class) {
					writable.write(ps);
				} else if (writable.getWriterClass() == Writer.class) {
					writable.write(new URLWriter(ps));
				}
			} else {
				ps.print(encode(request.getValue(key).toString()));
			}
			ps.print('&');
		}
        if (request.isSendServerURL())
        {        	
 		    //Добавляем имя серевра, что бы пользователь не указывал его в каждом запросе
 		    ps.print("serverURL");
 		    ps.print("=");
            ps.print(encode(url.toString()));
        }		
		if (ps.checkError())
			throw new IOException(ERROR_MSG);

		
        if (debug)
        {
			StringBuilder buf = new StringBuilder();
			for (String key : request.keys()) {
				buf.append(key);
				buf.append('=');
				Object object = request.getValue(key);
				if (object instanceof Writable) {
					buf.append("...");
				} else {
					buf.append(encode(request.getValue(key).toString()));
				}
				buf.append('&');
			}
	        if (request.isSendServerURL())
	        {        			
	        	//Добавляем имя серевра, что бы пользователь не указывал его в каждом запросе
	  		    buf.append("serverURL");
				buf.append("=");
				buf.append(encode(url.toString()));
	        }				
			
			System.err.println(url  + "?" + (buf.length() < 20000 ? buf.toString() : buf.substring(0,20000)));

			//носим за ссылку, для удаления большого количества массива
			buf = null;
        }

        request.clear();
		
		response = ""; error = null; message = null;
		//Если 200 значит сервак не висит в воздухе, и может нам быть что-то выплюнул
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			int index = 1;
			int idx = 0;
			String key = null;
			String contentType = null;

			// Besides cookies, this scan keeps the Content-Type header so the data source can
			// report it.
			while ((key = con.getHeaderFieldKey(index)) != null) {
				if (key.equalsIgnoreCase("Set-Cookie"))
				{
					String cookie = con.getHeaderField(index++);
					if (cookie != null  && (idx = cookie.indexOf(';')) > -1)
						cookie = cookie.substring(0, idx);
					if (cookie!=null && (idx = cookie.indexOf('=')) > -1) {
						String name = cookie.substring(0, idx);
						String value = cookie.substring(idx + 1);
						cookies.put(name, value);
					}
				} else if (key.equalsIgnoreCase("Content-Type")) {
					contentType = con.getHeaderField(index++);
				}
				else 
					index++;
			}

			// Headers are read before the data source is built, so its error flag shows whether
			// this reply carried bgbilling-error.
			checkValue(con);
			
			response = "";
	
			//Случай, если сервер прислал ошибку
			return new HTTPDataSource(con, contentType, error!=null);
		}
		
		return null;
    }	
	
	/**
	 * Read-only DataSource over one reply body; the stream is opened once in the constructor, so
	 * every getInputStream call returns that same stream.
	 */
	public class HTTPDataSource implements DataSource {
		private String contentType;
		private InputStream is;
		/**
		 * True when the reply carried a bgbilling-error header.
		 */
		private boolean error = false;

		public boolean isError() {
			return error;
		}

		private HTTPDataSource(final HttpURLConnection con, final String value, final boolean error) {
			this.contentType = value;
			this.error = error;
			// If opening the body fails, the stack trace is printed and the stream stays null, so
			// getInputStream then returns null.
			try {
				is = new BufferedInputStream(con.getInputStream())
				{
					public void close() throws java.io.IOException {
						super.close();
						con.disconnect();
					};
				};
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.activation.DataSource#getContentType()
		 */
		public String getContentType() {
			return contentType;
		}

		public InputStream getInputStream() throws IOException {
			return is;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.activation.DataSource#getName()
		 */
		public String getName() {
			return null;
		}

		public OutputStream getOutputStream() throws IOException {
			throw new UnsupportedOperationException();
		}

		public boolean isContentType(String contentType) {
			// Matches by substring. Both types null gives true, and a stored type of "text/xml;
			// charset=UTF-8" matches "text/xml".
			if (contentType == null && this.contentType == null || this.contentType != null && this.contentType.contains(contentType))
				return true;
			return false;
		}

		public boolean isContentTypeTextXml() {
			return isContentType("text/xml");
		}
	}
	
	/**
	 * 
	 * @param debug	Режим отладки. Если нужно вывести весь файл.
	 * @return Получаем объект Document
	 */
	public Document getDocument(boolean debug)
	{
		Document doc = null;
		
		try {
			
			int len = response.length();
						
			if(debug){
				StringBuilder message = new StringBuilder();				
				message.append("[ length = ");
				message.append(len);
				message.append(" ] xml = ");
				// The log limit comes from debug.message.max.length, with 1500 given to
				// Utils.parseInt as the fallback; a longer reply is cut to that many characters
				// and marked with "...".
				int debugMessageMaxLength = Utils.parseInt(System.getProperty("debug.message.max.length", "1500"), 1500);
				if(len > debugMessageMaxLength){
					message.append(response.substring(0,debugMessageMaxLength));
					message.append("...");
				}else{
					message.append(response);
				}
				System.err.println(message.toString());				
			}
		
			// Parses the stored text of the last postData reply; any exception is printed and null
			// is returned, so callers must handle a null document.
			doc = XMLUtils.parseDocument(new InputSource(new StringReader(response)));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return doc;
	}	
	
	public Document getDocument()
	{
		return getDocument(debug);
	}
	
	public byte[] getBytes()
	{
		// Returns the stored array itself, so changes made by the caller are seen by every later
		// reader until the next postData.
		return inBytes;
	}
	
	/**
	 *  Возвращаем текущий адрес сервера
	 * @return
	 */
	public URL getURL(){
		return url;
	}
	
    /**
     * @return Полностью ответ в виде строки.
     */
	public String getString()
	{
		return response;
	}
	
	/**
	 * Задаем адрес сервера
	 * @param url -адрес
	 */
	public void setUrl(URL url){
		// Only affects requests made after the call; cookies gathered from the old address are
		// kept and sent to the new one.
		this.url = url;
	}
	
    /**
     * @return Возвращаем сообщение, если присутствует.
     */
	public String getMessage(){
		return message;	
	}

    /**
     * @return Возвращаем строку, которая будет содержать ошибку.
     */
	public String getError(){
		return error;
	}

	/**
	 * Each reply's headers replace the previous values; getHeaderField returns null for an absent
	 * header, so a missing header clears error or message.
	 */
	private void checkValue(HttpURLConnection con)
	{
		error = null;
		message = null;
		error = con.getHeaderField("bgbilling-error");
		message = con.getHeaderField("bgbilling-message");
	}
	
}

/*
 * Stand-in for the billing server, for tests and for trying the Swing client (stubs/ holds its
 * seed data). A small HTTP server (JDK only) on 127.0.0.1 that takes the client's POSTed form
 * (module, action, ... URL-encoded in windows-1251, Basic authorization) and answers
 * <data status="ok|error">...</data> worked out from its own data: a properties file it reads at
 * start and writes back after every change (users, toolbar, menu, plugins, modules and their
 * client packets, contract parameters, closed periods, stored table layouts). It never signs a
 * reply. A session cookie pair is set on the first request; a wrong login gets HTTP 401.
 *
 * Started as a single-file source from the checkout (the tests build it too):
 *
 *   java stubs/billing/seltevo/billing/stub/BillingServerStub.java PORT DATAFILE
 */
package seltevo.billing.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BillingServerStub
{
    private static final Charset ENC = Charset.forName("windows-1251");

    private final HttpServer server;
    private final File dataFile;
    private final Properties data = new Properties();
    private volatile List<String> lastCookies = new ArrayList<String>();
    private volatile Map<String, String> lastForm = new LinkedHashMap<String, String>();

    public BillingServerStub(int port, File dataFile) throws IOException
    {
        this.dataFile = dataFile;
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8))
        {
            data.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Cookie header values of the last request. */
    public List<String> getLastCookies()
    {
        return lastCookies;
    }

    /** Form fields of the last request, decoded. */
    public Map<String, String> getLastForm()
    {
        return lastForm;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&"))
        {
            int idx = pair.indexOf('=');
            if (idx > 0)
                form.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), ENC));
        }
        lastForm = form;
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        lastCookies = cookies != null ? cookies : new ArrayList<String>();
        if (lastCookies.isEmpty())
        {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "lang=ru; Path=/");
        }

        String login = login(exchange);
        if (login == null)
        {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        byte[] reply;
        String contentType = "text/xml; charset=windows-1251";
        if ("installer".equals(form.get("module")) && "GetClientPacket".equals(form.get("action")))
        {
            reply = packet(form.get("module_name"));
            contentType = "application/zip";
            if (reply == null)
            {
                // a binary reply tells its error in a header, with no body
                reply = new byte[0];
                exchange.getResponseHeaders().add("bgbilling-error", "no packet " + form.get("module_name"));
            }
        }
        else
            reply = xml(answer(form.get("module") + "/" + form.get("action"), form, login));
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    /** The login of a request whose Basic authorization matches a user.LOGIN=PASSWORD entry. */
    private String login(HttpExchange exchange)
    {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), ENC);
        int idx = pair.indexOf(':');
        if (idx < 0)
            return null;
        String login = pair.substring(0, idx);
        return pair.substring(idx + 1).equals(data.getProperty("user." + login)) ? login : null;
    }

    private String answer(String action, Map<String, String> form, String login) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        switch (action)
        {
        case "admin/MenuAndToolBar":
            sb.append("<data status=\"ok\" timeZone=\"").append(esc(data.getProperty("timezone", ""))).append("\" firmTitle=\"")
                    .append(esc(data.getProperty("firm.title", ""))).append("\" user=\"").append(esc(login)).append("\">");
            sb.append("<menuBar>");
            for (Map.Entry<String, String> menu : list("menu.").entrySet())
            {
                if (!menu.getKey().endsWith(".title"))
                    continue;
                String n = menu.getKey().substring(0, menu.getKey().length() - 6);
                sb.append("<menu title=\"").append(esc(menu.getValue())).append("\">");
                for (Map.Entry<String, String> item : list("menu." + n + ".item.").entrySet())
                {
                    String[] f = item.getValue().split("\\|", -1);
                    sb.append("<item id=\"").append(esc(item.getKey())).append("\" title=\"").append(esc(f[0]))
                            .append("\" className=\"").append(esc(f[1])).append("\"/>");
                }
                sb.append("</menu>");
            }
            sb.append("</menuBar><toolBar>");
            for (String value : list("toolbar.").values())
            {
                if ("separator".equals(value))
                {
                    sb.append("<separator/>");
                    continue;
                }
                String[] f = value.split("\\|", -1);
                sb.append("<button icon=\"").append(esc(f[0])).append("\" toolTipText=\"").append(esc(f[1]))
                        .append("\" className=\"").append(esc(f[2])).append("\"/>");
            }
            sb.append("</toolBar><params>");
            for (Map.Entry<String, String> param : list("param.").entrySet())
                sb.append("<param name=\"").append(esc(param.getKey())).append("\" value=\"").append(esc(param.getValue())).append("\"/>");
            return sb.append("</params></data>").toString();
        case "installer/GetInstalledPlugins":
            sb.append("<data status=\"ok\"><plugin_list>");
            for (String id : list("plugin.").values())
                sb.append("<plugin id=\"").append(esc(id)).append("\"/>");
            return sb.append("</plugin_list></data>").toString();
        case "installer/GetInstalledModules":
            sb.append("<data status=\"ok\"><installed_modules>");
            for (String value : list("module.").values())
            {
                String[] f = value.split("\\|", -1);
                sb.append("<item name=\"").append(esc(f[0])).append("\" module_name=\"").append(esc(f[1])).append("\" version=\"")
                        .append(esc(f[2])).append("\" build=\"").append(esc(f[3])).append("\"/>");
            }
            return sb.append("</installed_modules></data>").toString();
        case "service/About":
            sb.append("<data status=\"ok\"><server version=\"").append(esc(data.getProperty("server.version", ""))).append("\" build.number=\"")
                    .append(esc(data.getProperty("server.build", ""))).append("\" build.time=\"").append(esc(data.getProperty("server.time", "")))
                    .append("\" server=\"").append(esc(data.getProperty("firm.title", ""))).append("\"/><modules>");
            for (String value : list("module.").values())
            {
                String[] f = value.split("\\|", -1);
                sb.append("<module name=\"").append(esc(f[0])).append("\" version=\"").append(esc(f[2])).append("\" build.number=\"")
                        .append(esc(f[3])).append("\" build.time=\"\"/>");
            }
            return sb.append("</modules></data>").toString();
        case "contract/ContractParameters":
            sb.append("<data status=\"ok\"><table><data>");
            for (Map.Entry<String, String> param : list("contract." + form.get("cid") + ".param.").entrySet())
            {
                String[] f = param.getValue().split("\\|", -1);
                sb.append("<row id=\"").append(esc(param.getKey())).append("\" title=\"").append(esc(f[0])).append("\" value=\"")
                        .append(esc(f[1])).append("\" date=\"").append(esc(f[2])).append("\"/>");
            }
            return sb.append("</data></table></data>").toString();
        case "admin/BGTable":
        {
            String key = "table." + login + "." + form.get("table_module") + "." + form.get("table");
            if ("1".equals(form.get("reset")))
                data.remove(key);
            else if (form.containsKey("width"))
                data.setProperty(key, form.get("width") + ";" + form.get("positions") + ";" + form.get("hiddens"));
            else
            {
                sb.append("<data status=\"ok\">");
                String stored = data.getProperty(key);
                if (stored != null)
                {
                    String[] f = stored.split(";", -1);
                    sb.append("<table_param width=\"").append(esc(f[0])).append("\" positions=\"").append(esc(f[1]))
                            .append("\" hiddens=\"").append(esc(f[2])).append("\"/>");
                }
                return sb.append("</data>").toString();
            }
            save();
            return "<data status=\"ok\"/>";
        }
        case "admin/ClosedDateTypeList":
            sb.append("<data status=\"ok\"><list>");
            for (Map.Entry<String, String> type : list("closed.type.").entrySet())
                sb.append("<item id=\"").append(esc(type.getKey())).append("\" title=\"").append(esc(type.getValue())).append("\"/>");
            return sb.append("</list></data>").toString();
        case "admin/GetClosedDate":
            return "<data status=\"ok\"><closed date=\"" + esc(data.getProperty("closed.date." + form.get("typeId"), "")) + "\"/></data>";
        case "admin/SetClosedDate":
            if (!data.containsKey("closed.type." + form.get("typeId")))
                return "<data status=\"error\">Нет типа периода " + esc(form.get("typeId")) + "</data>";
            data.setProperty("closed.date." + form.get("typeId"), form.get("date"));
            save();
            return "<data status=\"ok\"/>";
        default:
            return "<data status=\"error\">Неизвестное действие " + esc(action) + "</data>";
        }
    }

    /** Entries under the prefix, prefix cut off, in key order. */
    private Map<String, String> list(String prefix)
    {
        Map<String, String> result = new TreeMap<String, String>();
        for (String key : data.stringPropertyNames())
            if (key.startsWith(prefix))
                result.put(key.substring(prefix.length()), data.getProperty(key));
        return result;
    }

    /** Zip of the packet's stored files (packet.MODULE.FILE=content), or null when it has none. */
    private byte[] packet(String module) throws IOException
    {
        Map<String, String> files = list("packet." + module + ".");
        if (files.isEmpty())
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (Map.Entry<String, String> file : files.entrySet())
            {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void save() throws IOException
    {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(dataFile), StandardCharsets.UTF_8))
        {
            data.store(writer, "billing server stand-in data");
        }
    }

    private static byte[] xml(String text)
    {
        return ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>" + text).getBytes(ENC);
    }

    private static String esc(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException
    {
        BillingServerStub stub = new BillingServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("billing server stand-in on http://127.0.0.1:" + stub.getPort() + "/executer");
    }
}

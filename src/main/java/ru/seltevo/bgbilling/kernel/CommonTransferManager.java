/*
 * Posts a request through the transfer channel of a database description and checks that the XML
 * document it returns carries a matching digest. getDocument posts the request and reads back the
 * reply. checkAnswer then finds the data element, joins the caller's random string, PART and the
 * document message, digests the joined text and compares the result with an attribute of that
 * element.
 */
package ru.seltevo.bgbilling.kernel;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Клиентский менеджер поддержки взаимодействия между модулями
 * через выполнение процедур загрузки/транспортировки XML файлов с данными.
 */

public class CommonTransferManager
{

    public static String PART =
        "sdlkfj9879fdgdf08098gdr09809g8d0fg09809d8fg0980d9f8g09809g809dfgsgsdfdsf98sd09f8sd0f8098sdf0";

    /**
     * Конструктор.
     */
    public CommonTransferManager()
    {
    }

    /**
     * Получить объект Document с XML данными.
     */
    public static Document getDocument(Request request, DBInfo dbInfo) throws Exception
    {
        Document doc = null;
        // A null dbInfo or a null transfer channel makes the method return null without posting
        // anything.
        TransferData TD = ( (dbInfo != null) ? dbInfo.getTransferData() : null);
        if (TD != null)
        {
            // The request is posted before getDocument is read, since the document is the reply to
            // this post.
            TD.postData(request);
            doc = TD.getDocument();
        }
        return doc;
    }

    /**
     *  Проверка подлинности ответа.
     */
    public static boolean checkAnswer(Document doc, String randomBytes) throws UnsupportedEncodingException
    {
        boolean flag = false;
        if (doc == null)
            return flag;
        Element data = doc.getDocumentElement();
        // When the root element is not named data, the element is looked up with XMLUtils.getNode
        // and cast to Element.
        if (!"data".equals(data.getNodeName()))
            data = (Element) XMLUtils.getNode(doc, "data");
        // The attribute name comes from Utils.swapWords applied to a fixed string. An empty or
        // missing value leaves the result false.
        String secretAns = data.getAttribute(Utils.swapWords("esrcte"));
        if (!Utils.isEmptyString(secretAns))
        {
            String message = Utils.getMessage(doc);
            StringBuffer buffer = new StringBuffer();
            buffer.append(randomBytes);
            buffer.append(PART);
            buffer.append(message);
            String digest = Utils.getDigest(buffer.toString());
            flag = digest.equals(secretAns);
        }
        return flag;
    }
}

/*
 * Reads the RADIUS attribute dictionary from dictionary.xml in the working directory into a static
 * singleton that the static getters query. It holds the standard attributes in an array indexed by
 * code, one nested instance per vendor built the same way, and a name map covering them all. Two
 * synthetic attributes are registered under vendor -1. init() must run before any getter, since
 * each getter dereferences the singleton; an unreadable or malformed dictionary ends the process.
 */
package seltevo.billing.server.radius;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;

public final class RadiusAttributes {

    /**
     * Null until init() runs; each init() call replaces it with a freshly read dictionary.
     */
    private static RadiusAttributes dictionary;

    /**
     * Инициализация справочника атрибутов
     */
    public static void init() {
        // Construction reads the file and may end the JVM, so init() either installs a complete
        // dictionary or does not return.
        dictionary = new RadiusAttributes();
    }

    /**
     * Получить описатель стандартного атрибута
     * @param code - код атрибута
     * @return описатель стандартного атрибута
     */
    public static AttributeParams getAttributeParams(int code) {
        return dictionary.getAParams(code);
    }

    /**
     * Получить описатель VENDOR атрибута
     * @param vendor - код VENDOR
     * @param code - код атрибута
     * @return описатель VENDOR атрибута
     */
    public static AttributeParams getVendorAttributeParams(int vendor, int code) {
        return dictionary.getVendorAParams(vendor, code);
    }

    /**
     * Найти описатель атрибута по имени
     * @param name - имя
     * @return описатель атрибута по имени
     */
    public static AttributeParams findAttribute(String name) {
        // Matching ignores case, because both the stored keys and the query are lower-cased.
        return dictionary.findAParams(name);
    }

    /**
     * Массив описателей стандартных атрибутов RADIUS
     */
    private AttributeParams[] attributes = null;
    /**
     * Таблица всех атрибутов, результаты поиска по имени
     */
    private HashMap<String, AttributeParams> attributeMap;
    /**
     * Набор описателей VENDOR атрибутов
     */
    private HashMap<Integer, RadiusAttributes> vendors = new HashMap<Integer, RadiusAttributes>();

    /**
     * Конструктор. Вычитывает описатели атрибутов из файла dictionary.xml
     */
    private RadiusAttributes() {
        Document doc = getDoc();
        if (doc == null) {
            System.err.println("File dictionary.xml wasn't found or not valid!!!");
            // The process ends with status 1: the dictionary could not be read.
            System.exit(1);
        } else if (!loadDictionary(doc)) {
            System.err.println("Error of dictonary loading!!!");
            System.exit(1);
        }
    }

    /**
     * Прочитать DOM дерево из файла dictionary.xml
     * @return DOM дерево или null при ошибке
     */
    private Document getDoc() {

        Document doc = null;
        try {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            // external entities are not resolved
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // get a document builder
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
            // The relative path is resolved against the process working directory; any parse or
            // I/O error is printed and null is returned, which the constructor treats as fatal.
            doc = docBuilder.parse(new File("dictionary.xml"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return doc;
    }

    private boolean loadDictionary(Document doc) {
        boolean result = true;
        try {
            Element docElement = doc.getDocumentElement();
            // Only the first attributes element found among all descendants is used; if none
            // exists, item(0) is null and the resulting exception makes this method return false.
            Element attributes = (Element) docElement.getElementsByTagName("attributes").item(0);
            NodeList standartAttributes = attributes.getElementsByTagName("attribute");
            loadDictionary(standartAttributes, 0);

            Element vendors = (Element) docElement.getElementsByTagName("vendors").item(0);
            NodeList vendorList = vendors.getElementsByTagName("vendor");
            for (int i = 0; i < vendorList.getLength(); i++) {
                Element vendor = (Element) vendorList.item(i);
                // A missing or non-numeric code throws NumberFormatException, caught below as a
                // load failure; a repeated vendor code replaces the earlier entry.
                int vendorCode = Integer.parseInt(vendor.getAttribute("code"));
                NodeList vendorAttributes = vendor.getElementsByTagName("attribute");
                RadiusAttributes vendorAttrs = new RadiusAttributes(vendorCode, vendorAttributes);
                this.vendors.put(vendorCode, vendorAttrs);
            }
            //add fake attribute
            Document fakeDoc = XMLUtils.newDocument();
            Element fakeRoot = fakeDoc.createElement("root");
            fakeDoc.appendChild(fakeRoot);

            // Vendor -1 gets two attributes built in memory: code 1 as a string and code 2 as an
            // integer, both with add set to no, reachable as getVendorAttributeParams(-1, 1) or by
            // name.
            addFakeAttribute(fakeRoot, "string", 1, "BG_BALANCE_MODE");
            addFakeAttribute(fakeRoot, "integer", 2, "BG_SESSION_COUNT");

            RadiusAttributes vendorAttrs = new RadiusAttributes(-1, fakeRoot.getElementsByTagName("attribute"));
            // Put after the file's vendors, so it replaces any vendor coded -1 from
            // dictionary.xml.
            this.vendors.put(-1, vendorAttrs);

            attributeMap = new HashMap<String, AttributeParams>(384);
            Object[] ras = this.vendors.values().toArray();
            // Vendor names go in first and standard names last, so a standard attribute wins over
            // a vendor one with the same lower-cased name; scanning from high code to low makes
            // the lowest code win among duplicates in one table.
            for (int i = ras.length - 1; i >= 0; --i) {
                RadiusAttributes ra = (RadiusAttributes) ras[i];
                for (int j = ra.attributes.length - 1; j >= 0; --j) {
                    if (ra.attributes[j] != null) {
                        attributeMap.put(ra.attributes[j].getName().toLowerCase(), ra.attributes[j]);
                    }
                }
            }
            for (int i = this.attributes.length - 1; i >= 0; --i) {
                if (this.attributes[i] != null) {
                    attributeMap.put(this.attributes[i].getName().toLowerCase(), this.attributes[i]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    private void addFakeAttribute(Element fakeRoot, String type, int code, String name) {
        Element attribute = XMLUtils.newElement(fakeRoot, "attribute");
        attribute.setAttribute("code", String.valueOf(code));
        attribute.setAttribute("add", "no");
        attribute.setAttribute("name", name);
        attribute.setAttribute("type", type);
    }

    private RadiusAttributes(int vendorCode, NodeList attributes) {
        loadDictionary(attributes, vendorCode);
    }

    private void loadDictionary(NodeList list, int vendorCode) {
        // 257 slots accept codes 0 to 256; any other code throws ArrayIndexOutOfBoundsException
        // and aborts the whole load, while a repeated code overwrites the earlier entry.
        attributes = new AttributeParams[257];
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            int code = Integer.parseInt(el.getAttribute("code"));
            String name = el.getAttribute("name");
            String type = el.getAttribute("type");
            String add = el.getAttribute("add");
            int tp = 0;
            // Type numbers match RadiusAttribute.valueToString: integer gives 1, ipaddr gives 2,
            // and any other text, including a missing type, gives 0 (string).
            if (type.equals("integer")) {
                tp = 1;
            } else if (type.equals("ipaddr")) {
                tp = 2;
            } else {
                tp = 0;
            }
            // The add flag is true only for the exact value yes; a missing attribute reads as an
            // empty string and gives false.
            attributes[code] = new AttributeParams(name, tp, vendorCode, code, add.equals("yes"));


        }
    }

    public AttributeParams getAParams(int code) {
        // Example: code 256 returns its slot, while 257 or -1 returns null; unfilled slots also
        // return null.
        return attributes != null && attributes.length > code && code > -1 ? attributes[code] : null;
    }

    public AttributeParams getVendorAParams(int vendor_code, int attr_code) {
        AttributeParams attribute = null;
        RadiusAttributes vendor = vendors.get(vendor_code);
        if (vendor != null) {
            attribute = vendor.getAParams(attr_code);
        }
        return attribute;
    }

    public AttributeParams findAParams(String name) {
        return attributeMap.get(name.toLowerCase());
    }
}

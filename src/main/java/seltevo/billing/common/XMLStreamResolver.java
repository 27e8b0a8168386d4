/*
 * Streams an XML document with StAX and hands elements found at a slash-separated path to
 * resolveElement callbacks. XMLStreamResolverReader tracks element depth and passes each start,
 * end and text event to every XMLStreamResolverParam in array order. Each param records in
 * pathDepth how much of its path is matched so far. Data is a param fixed to a root element named
 * data: it keeps that element's attributes and direct text, derives a result from its status
 * attribute and, when given a Swing component, shows the text in a dialog. The static process
 * methods add a Data to the reader and return it after parsing.
 */
package seltevo.billing.common;

import java.awt.Component;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import ru.seltevo.common.Utils;

/**
 * Обработчики XMLStream. Поиск элемента по пути для обработки
 */
public interface XMLStreamResolver {

    /**
     * Path matcher for one resolver: pathDepth is the index of the next path component to match.
     * Once it reaches path.length the target element is open, and further increments count nesting
     * below it.
     */
    static class XMLStreamResolverParam {
        protected static final Pattern pattern = Pattern.compile("/");
        protected final String[] path;
        protected final XMLStreamResolver resolver;
        protected int pathDepth = 1;

        public XMLStreamResolverParam(String path, XMLStreamResolver resolver) {
            // Splitting "/root/item" gives {"", "root", "item"}; because pathDepth starts at 1,
            // component 0 is never compared.
            this.path = pattern.split(path);
            this.resolver = resolver;
        }
        
        XMLStreamResolverParam(String[] path, XMLStreamResolver resolver) {
            this.path = path;
            this.resolver = resolver;
        }

        protected void startElement(int depth, XMLStreamReader xmlr) throws BaseException {
            // A component matches only at exactly its own depth. For {"", "a", "b"}, <a> at depth
            // 1 moves pathDepth to 2, and <b> at depth 2 moves it to 3, which calls the resolver.
            // A child of <b> moves it to 4, so descendants do not trigger the resolver.
            if (pathDepth >= path.length || (depth == pathDepth && path[depth].equals(xmlr.getLocalName()))) {
                pathDepth++;
            }
            if (pathDepth == path.length) {
                resolver.resolveElement(xmlr);
            }
        }

        protected void endElement(int depth, XMLStreamReader xmlr) {
            // depth is already the parent's depth here. Closing that <b> gives depth 1, and 1 + 1
            // < 3 drops pathDepth to 2, so a following sibling <b> matches again. Closing an
            // unmatched element leaves pathDepth unchanged.
            if (depth + 1 < pathDepth) {
                pathDepth--;
            }
        }

        /**
         * No-op hook; Data overrides it.
         */
        protected void characters(int depth, XMLStreamReader xmlr) {        
        }
        
        protected void startDocument() {
        }
    }
    
    public static class XMLStreamResolverReader {
        private XMLStreamResolverParam[] params;
        protected int currentDepth = 0;

        XMLStreamResolverReader(XMLStreamResolverParam param) {
            this.params = new XMLStreamResolverParam[] {param};
        }
        
        XMLStreamResolverReader(XMLStreamResolverParam ... param) {
            this.params = param;
        }
        
        public XMLStreamResolverReader(String path, XMLStreamResolver resolver) {
            this(new XMLStreamResolverParam(path, resolver));
        }

        protected void process(java.io.InputStream is) throws javax.xml.stream.XMLStreamException {
        	XMLInputFactory xmlif = XMLInputFactory.newInstance();
            // Entity references are expanded in place and external entities are not loaded.
            // Coalescing delivers each run of text as one CHARACTERS event, so Data, which keeps
            // only the latest text event, sees a whole run.
            xmlif.setProperty("javax.xml.stream.isReplacingEntityReferences", Boolean.TRUE);
            xmlif.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            xmlif.setProperty("javax.xml.stream.isNamespaceAware", Boolean.TRUE);
            xmlif.setProperty("javax.xml.stream.isCoalescing", Boolean.TRUE);
            XMLStreamReader xmlr = xmlif.createXMLStreamReader(is);
            int type = xmlr.getEventType();
            if (type == XMLStreamConstants.START_DOCUMENT) {
                for (int i = 0; i < params.length; i++) {
                    params[i].startDocument();
                }
            }
            // A BaseException from any handler, such as resolveElement, ends the loop; process
            // then returns normally without rethrowing it.
            try {
                while (xmlr.hasNext()) {
                    type = xmlr.next();
                    switch (type) {
                    case XMLStreamConstants.START_ELEMENT:
                        // Depth is raised and lowered before the handlers run. startElement
                        // therefore gets the element's own depth (root = 1), and endElement gets
                        // the parent's depth.
                        this.currentDepth++;
                        for (int i = 0; i < params.length; i++) {
                            params[i].startElement(currentDepth, xmlr);
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        this.currentDepth--;
                        for (int i = 0; i < params.length; i++) {
                            params[i].endElement(currentDepth, xmlr);
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        for (int i = 0; i < params.length; i++) {
                            params[i].characters(currentDepth, xmlr);
                        }
                        break;
                    }
                }
            } catch (seltevo.billing.common.BaseException e) {
            }
        }
                
        public static Data process(String path, XMLStreamResolver resolver, java.io.InputStream is) {
            Data data = new Data();            
            // Two params run side by side: the caller's resolver and a Data that records a root
            // data element. An XMLStreamException is only printed, and data is returned in
            // whatever state parsing reached.
            XMLStreamResolverReader reader = new XMLStreamResolverReader(new XMLStreamResolverParam(path, resolver), data);
            try {
                reader.process(is);
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }
            return data;
        }

        /**
         * Обрабатывает переданный поток и отображает диалог с обработанным тегом data
         */
        public static Data processAndCheckStatus(java.io.InputStream is, Component component, XMLStreamResolverParam ... resolvers) {
            Data data = new Data(component, false);
            // Copies the varargs array one slot longer and places the Data last, so it handles
            // each event after the caller's params.
            resolvers = java.util.Arrays.copyOf(resolvers, resolvers.length + 1);
            resolvers[resolvers.length - 1] = data;
            XMLStreamResolverReader reader = new XMLStreamResolverReader(resolvers);
            try {
                reader.process(is);
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }
            return data;
        }
    }
    
    /** Осуществляет обработку найденного при парсинге элемента. */
    void resolveElement(XMLStreamReader xmlr) throws BaseException;
    
    public static class Data extends XMLStreamResolverParam {
        /**
         * Because component 0 is never compared, this matches only a root element named data.
         */
        protected static final String[] dataPath = new String[] {"", "data"};
        private String dataTextContent = "";
        private java.util.Map<String, String> dataAttributes = new java.util.HashMap<String, String>();
        private final Component component;
        private boolean result;
        
        public Data() {
            super(dataPath, null);
            this.component = null;
        }

        public Data(Component component, boolean haltOnError) {
            super(dataPath, null);
            this.component = component;
        }

        /**
         * Replaces the base matcher and never calls a resolver, which is null here. On reaching
         * the data element it rebuilds dataAttributes from that element's attributes, keyed by
         * local name.
         */
        protected void startElement(int depth, XMLStreamReader xmlr) {
            if (pathDepth >= path.length || (depth == pathDepth && path[depth].equals(xmlr.getLocalName()))) {
                pathDepth++;
            }
            if (pathDepth == path.length) {
                dataAttributes = new java.util.HashMap<String, String>();
                int count = xmlr.getAttributeCount();
                for (int i = 0; i < count; i++) {
                    dataAttributes.put(xmlr.getAttributeLocalName(i), xmlr.getAttributeValue(i));
                }
                String status = dataAttributes.get("status");
                // Only status "error" makes the result false; any other value or none makes it true.
                if ("error".equals(status)) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }

        protected void onData() {

        }
        
        protected void endElement(int depth, XMLStreamReader xmlr) {
            // This is checked before the decrement, so it holds when the data element itself
            // closes, since its children raise pathDepth above path.length. A dialog appears only
            // for status error or message, and only when Utils.notBlankString accepts the text.
            if (pathDepth == path.length && component != null) {
                String status = dataAttributes.get("status");
                if ("error".equals(status)) {
                    if (Utils.notBlankString(dataTextContent)) { 
                        javax.swing.JOptionPane.showMessageDialog(component, dataTextContent, "Сообщение", javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                } else if ("message".equals(status)) {
                    if (Utils.notBlankString(dataTextContent)) { 
                        javax.swing.JOptionPane.showMessageDialog(component, dataTextContent, "Сообщение", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
            if (depth + 1 < pathDepth) {
                pathDepth--;
            }
        }

        protected void characters(int depth, XMLStreamReader xmlr) {        
            // Keeps only text directly inside data, and each event overwrites the last, so text
            // after a child element replaces the text before it.
            if (pathDepth == path.length) {
                dataTextContent = xmlr.getText();
            }
        }
        
        public String getDataTextContent() {
            return dataTextContent;
        }

        public Map<String, String> getDataAttributes() {
            return dataAttributes;
        }

        /**
         * Stays false until a data element is seen, so a document without one reports false.
         */
        public boolean getResult() {
            return result;
        }
    }
}

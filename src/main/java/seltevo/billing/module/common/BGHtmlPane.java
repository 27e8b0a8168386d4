/*
 * A Swing editor pane that shows HTML, lets callers swap in a style sheet loaded from a class
 * resource, append HTML fragments to the end of the document, and read back the plain text under
 * an element found by id. The kit is installed in the constructor and again after each style-sheet
 * change. Each install refreshes the cached document that the append and read methods use.
 */
package seltevo.billing.module.common;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class BGHtmlPane extends JEditorPane 
{
  // HTMLEditorKit keeps one style sheet for the whole application, so this kit holds its own.
  private HTMLEditorKit kit= new HTMLEditorKit() {
    private StyleSheet styleSheet;
    public void setStyleSheet(StyleSheet s) { styleSheet= s; }
    public StyleSheet getStyleSheet() { return styleSheet != null ? styleSheet : super.getStyleSheet(); }
  };
  private HTMLDocument  document;

  public BGHtmlPane() {
    super();
    applyKit();
  }

  private void applyKit() {
    // Installing a kit gives the pane a new document, so the cached reference must be refreshed
    // right after, or appends and lookups would use the old one.
    setEditorKit(kit);
    document= (HTMLDocument) getDocument();
  }

  public void setStyleSheet(String resourceName, String encoding) throws UnsupportedEncodingException, IOException {
    URL su= BGHtmlPane.class.getResource(resourceName);
    // A missing resource leaves the style sheet and content unchanged; when it is found,
    // reapplying the kit builds a fresh, empty document that picks up the new sheet.
    if(su != null) {
      StyleSheet styleSheet= new StyleSheet();
      InputStreamReader r= new InputStreamReader(su.openStream(),encoding);
      styleSheet.loadRules(r,null);
      r.close();
      kit.setStyleSheet(styleSheet);
      applyKit();
    }
  }

  public void putHhml(String text) throws IOException {
    try {
      // Reading at the current length makes each call append after the existing content; a bad
      // position is ignored.
      kit.read(new StringReader(text),document,document.getLength());
    } catch (BadLocationException e) {
    }
  }

  public void clear() throws IOException {
    setText("");
    putHhml("<div/>");
  }

  public String getElementInnerHtml(String elementId) {
    String ret= null;
    try {
      // An unknown id yields null, because getElement gives null and the failure it causes is
      // caught here.
      ret= getElementInnerText(document.getElement(elementId));
    } catch (Exception e) {
    }
    return ret;
  }

  private String getElementInnerText(Element element) throws Exception {
    String ret= "";
    Element el;
    for (int i= 0; i < element.getElementCount(); i++) {
      el= element.getElement(i);
      if (el.isLeaf()) {
        // Only "content" leaves contribute text; any other leaf adds a newline.
        if (el.getName().equals("content")) ret+= document.getText(el.getStartOffset(),(el.getEndOffset() - el.getStartOffset()))
        ; else ret+= "\n";
      } else ret+= getElementInnerText(el);
    }
    return ret;
  }

}

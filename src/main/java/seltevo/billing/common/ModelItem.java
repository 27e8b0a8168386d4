/*
 * Holds a named record as string values keyed by name, plus optional DOM documents, and maps it to
 * and from an XML element whose attributes are the keys. Typed getters and setters convert through
 * the string form, so a missing key reads as empty text, 0 or false.
 */
package seltevo.billing.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;

public class ModelItem implements Serializable {
	private Map<String ,Object> values = new HashMap<String,Object>();
	private String elementName = null;
	protected Set<String> keys = new HashSet<>();


	public ModelItem(String elementName) {
		this.elementName  = elementName; 
	}

	/**
	 * Absent keys give an empty string, never null, and the typed getters below rely on this.
	 */
	public String getValue(String key) {
		String res = (String) values.get(key);
		if (res == null) return "";
		return res;
	}

	public int getIntValue(String key) {
		String val = getValue(key);
		if (val.equals("")) return 0;

		return Integer.parseInt(val);
	}

	public Date getDateValue(String key) {
		return TimeUtils.convertStringToDate(getValue(key));
	}

	public void setValue(String key, Date value) {
		setValue(key, TimeUtils.format(value, "dd.MM.yyyy"));
	}

	/**
	 * Only a value equal to "true", ignoring case, gives true; "yes" or "1" give false.
	 */
	public boolean getBooleanValue(String key) {
		String val = getValue(key);
		if (val == null) return false;
		return new Boolean(val).booleanValue();
	}
	
	public Document getXMLValue(String key) {
		return (Document) values.get(key);
	}

	public void setValue(String key, String value) {
		// Blank values delete the key, so hasValue and saveToXML treat them as unset.
		if (Utils.isBlankString(value)) values.remove(key);
		else values.put(key, value);
	}

	public void setValue(String key, int value) {
		setValue(key, String.valueOf(value));
	}

	public void setValue(String key, boolean value) {
		setValue(key, String.valueOf(value));
	}
	
	public void setValue(String key, Document value) {
		values.put(key, value);
	}

	public BigDecimal getDecimalValue(String key) {
		// An absent key reads as empty text, which BigDecimal rejects with a
		// NumberFormatException.
		return new BigDecimal(getValue(key));
	}
	
	public void setValue(String key, BigDecimal value) {
		setValue(key, value.toString());
	}

	

	
	
	
	/**
	 * Appends a new child named elementName under rootNode and writes each non-null stored value
	 * as an attribute of that child.
	 */
	public Element saveToXML(Element rootNode) {
		Element res = rootNode.getOwnerDocument().createElement(elementName);
		rootNode.appendChild(res);

		saveToXMLImpl(res);

		return res;
	}

	

	@SuppressWarnings("unchecked")
	private void saveToXMLImpl(Element res) {
		Iterator iterator = this.values.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = (String)values.get(key);
			if(value!=null)
				res.setAttribute(key, value);
		}
	}

	/**
	 * Attributes are added to the existing values without clearing them first, and empty attribute
	 * values are stored as they are, unlike with setValue.
	 */
	public void loadFromXML(Element element) {
		NamedNodeMap list = element.getAttributes();

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			String name = node.getNodeName();
			String value = node.getNodeValue();

			this.values.put(name, value);
		}
	}

	public boolean hasValue(String key) {
		if (this.values.containsKey(key) && this.values.get(key)!=null) return true;
		
		return false;
	}
	
	public void removeValue(String key) {
		this.values.remove(key);
	}

	public String getElementName() {
		return elementName;
	}

	public Set<String> getAllowKeys() {
		// Returns the map's live key view, so removing a key from this set also removes its value.
		return values.keySet();
	}

	public Set<String> getAllKey() {
		return keys;
	}

}

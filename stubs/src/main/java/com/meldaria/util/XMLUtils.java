/*
 * Stand-in for the host's XML utility (jdom 1.1): typed readers of attributes and of child
 * contents (optional ones give null when missing or blank, required ones throw), writers of
 * attributes and content children (decimals without exponent, dates as dd/MM/yyyy or
 * dd/MM/yyyy HH:mm:ss, booleans as true/false; a null attribute value removes the attribute),
 * CDATA elements, result sets turned into elements, and parsing/serializing of XML texts.
 */
package com.meldaria.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtils {

	/* ---------- text conversions ---------- */

	static String toText(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue()).stripTrailingZeros().toPlainString();
		}
		if (v instanceof Date) {
			Date d = (Date) v;
			return new SimpleDateFormat(TimeUtils.clearTime(d.getTime()) == d.getTime() ? "dd/MM/yyyy"
					: "dd/MM/yyyy HH:mm:ss").format(d);
		}
		if (v instanceof char[]) {
			return new String((char[]) v);
		}
		return v.toString();
	}

	private static BigDecimal toBigDecimal(String s) {
		return BigDecimalUtil.valueOf(s);
	}

	private static boolean toBoolean(String s) {
		return s != null && ("true".equalsIgnoreCase(s.trim()) || "S".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
	}

	private static <T> T required(T value, Element e, String name) {
		if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
			throw new IllegalArgumentException("Informação obrigatória não encontrada: '" + name + "'"
					+ (e == null ? "" : " em <" + e.getName() + ">") + ".");
		}
		return value;
	}

	/* ---------- attributes ---------- */

	public static String getAttributeAsString(Element e, String name) {
		return e == null ? null : e.getAttributeValue(name);
	}

	/** With required, a missing or blank attribute throws. */
	public static String getAttributeAsString(Element e, String name, boolean required) {
		String value = getAttributeAsString(e, name);
		return required ? required(value, e, name) : value;
	}

	public static String getRequiredAttributeAsString(Element e, String name) {
		return getAttributeAsString(e, name, true);
	}

	public static BigDecimal getAttributeAsBigDecimal(Element e, String name) {
		return toBigDecimal(getAttributeAsString(e, name));
	}

	public static BigDecimal getAttributeAsBigDecimalOrZero(Element e, String name) {
		return BigDecimalUtil.getValueOrZero(getAttributeAsBigDecimal(e, name));
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element e, String name) {
		return required(getAttributeAsBigDecimal(e, name), e, name);
	}

	/** "true", "S" or "1" (any case) is true; anything else, or no attribute, is false. */
	public static boolean getAttributeAsBoolean(Element e, String name) {
		return toBoolean(getAttributeAsString(e, name));
	}

	public static Timestamp getAttributeAsTimestamp(Element e, String name) {
		return TimeUtils.toTimestamp(getAttributeAsString(e, name));
	}

	public static Timestamp getRequiredAttributeAsTimestamp(Element e, String name) {
		return required(getAttributeAsTimestamp(e, name), e, name);
	}

	public static void setAttibuteValue(Element e, String name, Object value) {
		String text = toText(value);
		if (text == null) {
			e.removeAttribute(name);
		} else {
			e.setAttribute(name, text);
		}
	}

	public static void addAttributeElement(Element e, String name, Object value) {
		setAttibuteValue(e, name, value);
	}

	/* ---------- contents and children ---------- */

	public static Element getChild(Element e, String name) {
		return e == null ? null : e.getChild(name);
	}

	public static Element getRequiredChild(Element e, String name) {
		return required(getChild(e, name), e, name);
	}

	public static String getContentAsString(Element e) {
		return e == null ? null : e.getText();
	}

	public static BigDecimal getContentAsBigDecimal(Element e) {
		return toBigDecimal(getContentAsString(e));
	}

	public static BigDecimal getRequiredContentAsBigDecimal(Element e) {
		return required(getContentAsBigDecimal(e), e, e == null ? "?" : e.getName());
	}

	public static String getContentChildAsString(Element e, String name) {
		return getContentAsString(getChild(e, name));
	}

	public static BigDecimal getContentChildAsBigDecimal(Element e, String name) {
		return toBigDecimal(getContentChildAsString(e, name));
	}

	public static boolean getContentChildAsBoolean(Element e, String name) {
		return toBoolean(getContentChildAsString(e, name));
	}

	public static Timestamp getContentChildAsTimeStamp(Element e, String name) {
		return TimeUtils.toTimestamp(getContentChildAsString(e, name));
	}

	/** The text of each child named childName; blank ones are left out. */
	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element e, String childName) {
		return getChildrenContentAsBigDecimalCollection(e, childName, null);
	}

	/** For each child named childName, its attribute attrName, or its text when it has no such attribute. */
	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element e, String childName,
			String attrName) {
		Collection<BigDecimal> values = new ArrayList<BigDecimal>();
		for (String s : getChildrenContentAsStringCollection(e, childName, attrName)) {
			values.add(toBigDecimal(s));
		}
		return values;
	}

	/** For each child named childName, its attribute attrName, or its text when it has no such attribute; blank ones are left out. */
	public static Collection<String> getChildrenContentAsStringCollection(Element e, String childName, String attrName) {
		Collection<String> values = new ArrayList<String>();
		if (e != null) {
			for (Object o : e.getChildren(childName)) {
				Element child = (Element) o;
				String value = attrName == null ? null : child.getAttributeValue(attrName);
				value = value == null ? child.getText() : value;
				if (!value.trim().isEmpty()) {
					values.add(value);
				}
			}
		}
		return values;
	}

	public static void setText(Element e, Object value) {
		e.setText(toText(value));
	}

	/** Adds a child named name holding value (an empty child for null). */
	public static void addContentElement(Element parent, String name, Object value) {
		parent.addContent(new Element(name).setText(toText(value)));
	}

	/** Adds a child named name holding the value of column name of the current row of rs. */
	public static void addContentElement(Element parent, String name, ResultSet rs) throws SQLException {
		addContentElement(parent, name, rs.getObject(name));
	}

	public static Element buildCDATAElement(String name, String text) {
		Element e = new Element(name);
		e.addContent(new CDATA(text == null ? "" : text));
		return e;
	}

	public static void addCDATAContentElement(Element parent, String name, String text) {
		parent.addContent(buildCDATAElement(name, text));
	}

	/**
	 * Element rootName with one child rowName per remaining row of rs, each with one child per
	 * column (named by the column label) holding its value. rs is left open.
	 */
	public static Element buildXMLFromResultSet(String rootName, String rowName, ResultSet rs) throws SQLException {
		Element root = new Element(rootName);
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			Element row = new Element(rowName);
			for (int i = 1; i <= md.getColumnCount(); i++) {
				row.addContent(new Element(md.getColumnLabel(i)).setText(toText(rs.getObject(i))));
			}
			root.addContent(row);
		}
		return root;
	}

	/* ---------- parsing and serializing ---------- */

	public static Document buildDocumentFromString(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml));
	}

	public static String elementToString(Element e) {
		return new XMLOutputter(Format.getRawFormat()).outputString(e);
	}

	public static String documentToString(Document d) {
		return new XMLOutputter(Format.getRawFormat()).outputString(d);
	}
}

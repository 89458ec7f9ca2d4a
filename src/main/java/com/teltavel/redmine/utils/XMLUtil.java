/*
 * Parses server responses in two ways. DOM helpers build a Document from a string and read text or
 * keys out of elements. HTML helpers turn an issues query page into a filter URL or into
 * FilterBean lists. parseSearchQueryUrl joins every option of the add_filter_select element into
 * one query string. parseSearchCondition uses the Jericho parser to build, in order, a columns
 * bean, a group-by bean and one bean per table row. Parse errors are printed, and the methods then
 * return null, an empty string or the beans built so far.
 */
package com.teltavel.redmine.utils;

import android.text.TextUtils;

import com.teltavel.redmine.beans.FilterBean;
import com.teltavel.redmine.beans.OptionBean;
import com.teltavel.redmine.helpers.NetworkResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.htmlparser.jericho.Source;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {
	public static Document getDocument(NetworkResult result) {
		return XMLUtil.getDocument(result.response);
	}

	public static Document getDocument(String stringResponse) {
		Document document = null;

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Coalescing merges CDATA sections into adjacent text nodes, so getElementValue finds the
		// whole value in one text node.
		docBuilderFactory.setCoalescing(true);
		// Do not resolve external entities where the parser supports turning them off
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}

		DocumentBuilder builder = null;
		try {
			builder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// If no builder could be made, the method returns null instead of throwing. A parse
		// failure below also leaves document null.
		if (builder == null) {
			document = null;
		} else {
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(stringResponse));

			try {
				document = builder.parse(is);
			} catch (SAXException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return document;
	}

	/**
	 * Reads the text of the first descendant with the given tag anywhere under item, not only
	 * among its direct children. A missing tag gives "".
	 */
	public static String getValue(Element item, String tagName) {
		NodeList nodes = item.getElementsByTagName(tagName);
		return getElementValue(nodes.item(0));
	}

	/**
	 * Returns the first direct text child's value, so <a>x<b/>y</a> gives "x". A null node, or one
	 * with no text child, gives "".
	 */
	private static String getElementValue(Node elem) {
		Node child;
		if (elem != null) {
			if (elem.hasChildNodes()) {
				for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.TEXT_NODE) {
						return child.getNodeValue();
					}
				}
			}
		}

		return "";
	}

	/**
	 * Scans the elements in order and returns the first non-empty key derived from the name
	 * attribute. "issue[subject]" gives "subject". A name containing "custom" keeps its brackets,
	 * so "issue[custom_field_values][3]" gives "[custom_field_values][3]". A name without brackets
	 * is returned unchanged.
	 */
	public static String getKey(NodeList list) {
		for (int j = 0; j < list.getLength(); j++) {
			Element element = (Element) list.item(j);

			String key = element.getAttribute("name");

			Pattern pattern = Pattern.compile("\\[.+\\]");
			Matcher matcher = pattern.matcher(key);
			// The greedy .+ spans from the first [ to the last ], so one find covers all brackets:
			// "a[b][c]" becomes "bc".
			while (matcher.find()) {
				if (!key.contains("custom")) {
					key = matcher.group().toString().replaceAll("\\[", "").replaceAll("\\]", "");
				} else {
					key = matcher.group().toString();
				}

			}
			// An empty key moves on to the next element; null is returned when none yields a key.
			if (!TextUtils.isEmpty(key)) {
				return key;
			}
		}

		return null;
	}

	/**
	 * Builds a path like
	 * /projects/5/issues?set_filter=0&f[]=status_id&op[status_id]==&v[status_id][]= with one such
	 * triple per non-empty option value. Any exception, including a missing select element, yields
	 * an empty string.
	 */
	public static String parseSearchQueryUrl(int projectId, String result) {
		final ArrayList<String> keyValueStrings = new ArrayList<String>();

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setCoalescing(true);
			// Do not resolve external entities where the parser supports turning them off
			try {
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = null;

			builder = docBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(result));
			Document doc = builder.parse(is);

			// 全部 Option 検索
			Element addFilterSelectElement = doc.getElementById("add_filter_select");
			NodeList optionElements = addFilterSelectElement.getElementsByTagName("option");
			for (int i = 0; i < optionElements.getLength(); i++) {
				Element optionElement = (Element) optionElements.item(i);

				if (!TextUtils.isEmpty(optionElement.getAttribute("value"))) {
					keyValueStrings.add(convertFilterString(optionElement.getAttribute("value")));
				}
			}

			StringBuilder queryBuilder = new StringBuilder();
			// set_filter=0 leads the query, and each option appends its field, the "=" operator
			// and an empty value.
			queryBuilder.append("?set_filter=0");
			for (String value : keyValueStrings) {
				queryBuilder.append(value);
			}

			return "/projects/" + projectId + "/issues" + queryBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	private static String convertFilterString(String key) {
		// Every $key placeholder is replaced with the option value, so "tracker_id" gives
		// "&f[]=tracker_id&op[tracker_id]==&v[tracker_id][]=".
		String query = "&f[]=$key&op[$key]==&v[$key][]=";

		query = query.replaceAll("(\\$key)", key);

		return query;
	}

	/**
	 * The order of the three calls sets the list order: columns, then group, then filters. An
	 * exception in a later step keeps the beans added before it.
	 */
	public static ArrayList<FilterBean> parseSearchCondition(String result) {
		ArrayList<FilterBean> filterBeans = new ArrayList<FilterBean>();

		try {
			Source source = new Source(new StringReader(result));

			parseColumns(source, filterBeans);
			parseGroup(source, filterBeans);
			parseFilters(source, filterBeans);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return filterBeans;
	}

	/**
	 * Takes each descendant with a non-empty value attribute, using its text as the display name,
	 * first under selected_columns and then under available_columns. Nothing is added when
	 * selected_columns is absent.
	 */
	private static void parseColumns(Source source, ArrayList<FilterBean> filterBeans) {
		net.htmlparser.jericho.Element selectedColumnsElements = source.getElementById("selected_columns");
		if (selectedColumnsElements == null) {
			return;
		}

		// Header information
		FilterBean columnFilterBean = new FilterBean();
		// The select's name attribute becomes the bean key.
		columnFilterBean.setKey(selectedColumnsElements.getAttributeValue("name"));

		// Selected Column
		for (net.htmlparser.jericho.Element selectedColumnElement : selectedColumnsElements.getAllElements()) {
			if (!TextUtils.isEmpty(selectedColumnElement.getAttributeValue("value"))) {
				OptionBean selectedColumnBean = new OptionBean();
				selectedColumnBean.setValue(selectedColumnElement.getAttributeValue("value"));
				selectedColumnBean.setName(selectedColumnElement.getTextExtractor().toString());
				columnFilterBean.getSelectedColumns().add(selectedColumnBean);
			}
		}

		// Available Column
		net.htmlparser.jericho.Element availableColumnsElements = source.getElementById("available_columns");
		for (net.htmlparser.jericho.Element availableColumnElement : availableColumnsElements.getAllElements()) {
			if (!TextUtils.isEmpty(availableColumnElement.getAttributeValue("value"))) {
				OptionBean availableColumnBean = new OptionBean();
				availableColumnBean.setValue(availableColumnElement.getAttributeValue("value"));
				availableColumnBean.setName(availableColumnElement.getTextExtractor().toString());
				columnFilterBean.getAvailableColumns().add(availableColumnBean);
			}
		}
		filterBeans.add(columnFilterBean);
	}

	private static void parseGroup(Source source, ArrayList<FilterBean> filterBeans) {
		net.htmlparser.jericho.Element groupByElement = source.getElementById("group_by");
		if (groupByElement == null) {
			return;
		}

		// Header for Group
		FilterBean groupFilterBean = new FilterBean();
		groupFilterBean.setKey(groupByElement.getAttributeValue("name"));

		// default Group
		OptionBean defaultGroupBean = new OptionBean();
		// A fresh OptionBean with nothing set goes first, so the group list begins with that entry
		// before the page's options.
		groupFilterBean.getGroups().add(defaultGroupBean);

		// for option
		for (net.htmlparser.jericho.Element groupElement : groupByElement.getAllElements()) {
			if (!TextUtils.isEmpty(groupElement.getAttributeValue("value"))) {
				OptionBean groupBean = new OptionBean();
				groupBean.setValue(groupElement.getAttributeValue("value"));
				groupBean.setName(groupElement.getTextExtractor().toString());
				groupFilterBean.getGroups().add(groupBean);
			}
		}
		filterBeans.add(groupFilterBean);
	}

	private static void parseFilters(Source source, ArrayList<FilterBean> filterBeans) {
		// Every tr in the page becomes a filter, keyed by its id without "tr_". For example,
		// "tr_status_id" gives "status_id", which then looks up operators_status_id and
		// values_status_id_1.
		List<net.htmlparser.jericho.Element> trElements = source.getAllElements("tr");

		for (net.htmlparser.jericho.Element trElement : trElements) {
			FilterBean filterBean = new FilterBean();
			filterBean.setKey(trElement.getAttributeValue("id").replaceAll("(tr_)", ""));

			// Operator
			net.htmlparser.jericho.Element operatorElement = source.getElementById("operators_" + filterBean.getKey());
			for (net.htmlparser.jericho.Element element : operatorElement.getAllElements()) {
				if (!TextUtils.isEmpty(element.getAttributeValue("value"))) {
					OptionBean optionBean = new OptionBean();
					optionBean.setValue(element.getAttributeValue("value"));
					optionBean.setName(element.getTextExtractor().toString());

					filterBean.getOperator().add(optionBean);
				}
			}

			// Value
			net.htmlparser.jericho.Element valueElement = source.getElementById("values_" + filterBean.getKey() + "_1");
			if (valueElement != null) {
				for (net.htmlparser.jericho.Element element : valueElement.getAllElements()) {
					if (!TextUtils.isEmpty(element.getAttributeValue("value"))) {
						OptionBean optionBean = new OptionBean();
						optionBean.setValue(element.getAttributeValue("value"));
						optionBean.setName(element.getTextExtractor().toString());

						filterBean.getValues().add(optionBean);
					}
				}
			}

			// Each row's bean is added only after its operators and values are collected.
			filterBeans.add(filterBean);
		}
	}
}

/*
 * Stand-in of the server's document XML coder. Each value is an element <v> with a name (inside a
 * document) and a type: String, IData, Long, Integer, Double, Boolean, bytes (base64) or null,
 * with [] per array depth; array items are <v> children. Other objects are written as text.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <v> element layout is this stub's own, whereas the server's coder writes an IDataXMLCoder
 * root holding record and value elements, so decode gives null for a file the server wrote and
 * readFromFile throws for it.
 */
public class IDataXMLCoder {

	public IData readFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			IData data = decode(in);
			if (data == null)
				throw new IOException(file + " holds no document");
			return data;
		}
	}

	public void writeToFile(File file, IData data) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			encode(out, data);
		}
	}

	/** Gives null when the XML holds no document. */
	public IData decode(InputStream in) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			return "v".equals(root.getTagName()) && "IData".equals(root.getAttribute("type"))
					? (IData) read(root, "IData") : null;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void encode(OutputStream out, IData data) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(write(doc, null, data));
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static Element write(Document doc, String name, Object value) {
		Element e = doc.createElement("v");
		if (name != null)
			e.setAttribute("name", name);
		e.setAttribute("type", typeOf(value));
		if (value instanceof IData) {
			IDataCursor c = ((IData) value).getCursor();
			while (c.next())
				e.appendChild(write(doc, c.getKey(), c.getValue()));
		} else if (value instanceof byte[]) {
			e.setTextContent(Base64.getEncoder().encodeToString((byte[]) value));
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++)
				e.appendChild(write(doc, null, Array.get(value, i)));
		} else if (value != null) {
			e.setTextContent(value.toString());
		}
		return e;
	}

	private static String typeOf(Object value) {
		if (value == null)
			return "null";
		if (value instanceof IData)
			return "IData";
		if (value instanceof byte[])
			return "bytes";
		if (value.getClass().isArray())
			return typeOf(value.getClass().getComponentType()) + "[]";
		String type = value.getClass().getSimpleName();
		return List.of("Long", "Integer", "Double", "Boolean").contains(type) ? type : "String";
	}

	private static String typeOf(Class<?> type) {
		if (IData.class.isAssignableFrom(type))
			return "IData";
		if (type.isArray())
			return typeOf(type.getComponentType()) + "[]";
		return List.of("Long", "Integer", "Double", "Boolean").contains(type.getSimpleName()) ? type.getSimpleName()
				: "String";
	}

	private static Object read(Element e, String type) {
		List<Element> children = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				children.add((Element) n);
		if (type.endsWith("[]")) {
			String itemType = type.substring(0, type.length() - 2);
			Object array = Array.newInstance(classOf(itemType), children.size());
			for (int i = 0; i < children.size(); i++)
				Array.set(array, i, read(children.get(i), children.get(i).getAttribute("type")));
			return array;
		}
		String text = e.getTextContent();
		switch (type) {
		case "IData":
			IData data = IDataFactory.create();
			IDataCursor c = data.getCursor();
			for (Element child : children)
				c.insertAfter(child.getAttribute("name"), read(child, child.getAttribute("type")));
			return data;
		case "null":
			return null;
		case "bytes":
			return Base64.getDecoder().decode(text.trim());
		case "Long":
			return Long.valueOf(text);
		case "Integer":
			return Integer.valueOf(text);
		case "Double":
			return Double.valueOf(text);
		case "Boolean":
			return Boolean.valueOf(text);
		default:
			return text;
		}
	}

	private static Class<?> classOf(String type) {
		if (type.endsWith("[]"))
			return Array.newInstance(classOf(type.substring(0, type.length() - 2)), 0).getClass();
		switch (type) {
		case "IData":
			return IData.class;
		case "Long":
			return Long.class;
		case "Integer":
			return Integer.class;
		case "Double":
			return Double.class;
		case "Boolean":
			return Boolean.class;
		default:
			return String.class;
		}
	}
}

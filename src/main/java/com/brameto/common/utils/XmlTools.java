package com.brameto.common.utils;

import java.io.File;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/**
 * Reads XML settings files.
 */
public class XmlTools {

	/**
	 * Parses the file with the non-validating Crimson SAX2 reader; a parse failure is thrown to the
	 * caller.
	 */
	public static Document getXmlDocFromFile(File fp) throws Exception {
		// false turns validation off; without Crimson on the classpath, building the document
		// throws.
		SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.crimson.parser.XMLReaderImpl"));
		return builder.build(fp);
	}
}

package fr.xgouchet.axml;

import net.dongliu.apk.parser.parser.BinaryXmlParser;
import net.dongliu.apk.parser.parser.XmlTranslator;
import net.dongliu.apk.parser.struct.resource.ResourceTable;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the binary XML parser the SDK reads the embedded plugin's manifest with (stubs/):
 * it hands the work on to apk-parser, which turns Android's binary XML into text, and returns
 * that as a namespace-aware DOM.
 */
public class CompressedXmlParser {

    public Document parseDOM(byte[] input) throws Exception {
        BinaryXmlParser parser = new BinaryXmlParser(ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN), new ResourceTable());
        XmlTranslator translator = new XmlTranslator();
        parser.setXmlStreamer(translator);
        parser.parse();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(translator.getXml())));
    }
}

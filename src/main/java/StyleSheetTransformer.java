import java.io.StringWriter;

import javax.xml.transform.Templates;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Runs a compiled stylesheet over MusicXML or over notelist text for NightXML.
 */
public class StyleSheetTransformer {

    private SAXTransformerFactory stf;

    public StyleSheetTransformer(SAXTransformerFactory _stf) {
        stf = _stf;
    }

    /**
     * Transform an XML source with a compiled stylesheet.
     */
    public void doTransformCompiled(StreamSource source, Templates stylesheet, StringWriter result)
        throws Exception {
        stylesheet.newTransformer().transform(source, new StreamResult(result));
    }

    /**
     * Transform notelist text, handed to the stylesheet as the text of one
     * root element &lt;notelist&gt;.
     */
    public void doTransformNotelistCompiledFromString(String notelistText, Templates stylesheet, StringWriter result)
        throws Exception {
        // Feeding SAX events straight into the handler means the notelist text is never parsed as
        // XML, so characters like '<' or '&' in it need no escaping.
        TransformerHandler handler = stf.newTransformerHandler(stylesheet);
        handler.setResult(new StreamResult(result));
        // The events must come in this order: document, one root element, its text, end of
        // element, end of document. An empty string gives an empty notelist element.
        handler.startDocument();
        handler.startElement("", "notelist", "notelist", new AttributesImpl());
        // The whole text goes in as a single character chunk.
        handler.characters(notelistText.toCharArray(), 0, notelistText.length());
        handler.endElement("", "notelist", "notelist");
        handler.endDocument();
    }
}

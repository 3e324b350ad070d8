/*
 * Tests start the application's window through its main method and find its three text areas and
 * its buttons by walking the component tree. They operate the window only through Swing calls run
 * on the event dispatch thread, and they poll for results with waitFor and call. File choosers and
 * message panes are answered by finding the showing JDialog that holds them. Translated MusicXML
 * is parsed with DTD validation and reduced to short note strings for comparison. Each test gets a
 * fresh window in start, and stop disposes every window and clears the static frame so the next
 * start waits for a new one.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Drives the NightXML window through its own buttons, as a user would. Runs from the run folder
 * (target/nightxml), where the stylesheets and musicxml/ DTDs are, and needs a display (Xvfb).
 */
public class NightXMLTest {

    /**
     * JUnit makes a new empty directory for each test; files written or refused during a test go
     * here.
     */
    @TempDir
    File dir;
    /**
     * The areas are assigned by their position in the depth-first order that all returns, so a
     * layout change that reorders them would mix up input, status and output.
     */
    JTextArea input, status, output;

    @BeforeEach
    void start() throws Exception {
        NightXML.main(new String[0]);
        // The window may appear after main returns, so the test polls until the frame is set and
        // showing.
        waitFor(() -> NightXML.frame != null && NightXML.frame.isShowing());
        List<JTextArea> areas = all(NightXML.frame, JTextArea.class);
        input = areas.get(0);
        status = areas.get(1);
        output = areas.get(2);
    }

    @AfterEach
    void stop() throws Exception {
        // Every window is disposed, including any dialog a failed test left open. The frame is
        // reset so that start's wait cannot pass on the old, disposed frame.
        for (Window w : Window.getWindows()) SwingUtilities.invokeAndWait(w::dispose);
        NightXML.frame = null;
    }

    @Test
    void openFileLoadsNotelistAndRefusesOtherFiles() throws Exception {
        open(resource("two-parts.nl"));
        assertEquals(Files.readString(resource("two-parts.nl").toPath()), input.getText());
        assertTrue(button("Translate").isEnabled());

        // The previously loaded notelist is cleared first, so the later check that Translate is
        // disabled is made with no text left in the input.
        onEdt(() -> input.setText(""));
        File text = new File(dir, "letter.txt");
        Files.writeString(text.toPath(), "Dear reader,\nthis is no music.\n");
        // click queues the press with invokeLater, because the chooser it opens is modal and would
        // block invokeAndWait until choose answers it.
        click("Open File");
        choose(text);
        assertTrue(closeMessage().contains("File doesn't seem to be either a"));
        waitFor(() -> button("Open File").isEnabled());
        assertFalse(button("Translate").isEnabled());
    }

    @Test
    void notelistTranslatesToValidPartwiseAndBack() throws Exception {
        // Without local DTDs the translation tries to reach remote ones; the test at 169 covers
        // that path.
        tick("use local dtds");
        open(resource("two-parts.nl"));
        String partwise = translate();
        Document doc = parseValid(partwise);
        assertEquals("score-partwise", doc.getDocumentElement().getTagName());
        assertEquals(2, doc.getElementsByTagName("score-part").getLength());
        // getElementsByTagName searches the whole document, so this counts the measures of both
        // parts together.
        assertEquals(4, doc.getElementsByTagName("measure").getLength());
        assertEquals("2", doc.getElementsByTagName("staves").item(0).getTextContent());
        // In this format a leading "+" marks a chord note, an alter value appears in parentheses,
        // and the staff is appended only when the note has one; the second part's notes have no
        // staff.
        assertEquals(List.of("C5 480 1", "+E5 480 1", "F(1)5 480 1", "C3 960 2",
                             "F(1)5 240 1", "R 240 1", "B(-1)4 480 1", "R 960 2"), notes(doc, 0));
        assertEquals(List.of("R 480", "A5 480", "G5 720", "A5 240"), notes(doc, 1));
        assertEquals(2, doc.getElementsByTagName("tie").getLength());

        // the partwise output, pasted back in, gives the notelist again
        onEdt(() -> input.setText(partwise));
        // This is a round trip: the partwise text fed back as input must reproduce the original
        // notelist file exactly.
        assertEquals(Files.readString(resource("two-parts.nl").toPath()), translate());
    }

    @Test
    void pastedNotelistTranslatesToTimewiseWithoutPrecompiling() throws Exception {
        onEdt(() -> button("timewise MusicXML output").doClick());
        tick("use local dtds");
        // Turning precompiling off sends this translation down the path that does not use
        // precompiled stylesheets.
        onEdt(() -> button("precompile stylesheets").setSelected(false));
        onEdt(() -> input.setText(String.join("\n",
            "%%Notelist-V2 file='Rules'  partstaves=1 0 startmeas=1",
            "T stf=1 num=3 denom=4",
            "D stf=1 dType=4",
            "N t=0 v=1 npt=1 stf=1 dur=4 dots=1 nn=70 acc=2 eAcc=2 pDur=684 vel=75 ...... appear=1",
            "G t=-1 v=1 npt=1 stf=1 dur=6 dots=0 nn=76 acc=0 eAcc=3 pDur=114 vel=75 . appear=1",
            "P v=1 npt=1 num=3 denom=2 appear=111",
            "N t=720 v=1 npt=1 stf=1 dur=5 dots=0 nn=78 acc=4 eAcc=4 pDur=152 vel=75 .....T appear=1",
            "N t=880 v=1 npt=1 stf=1 dur=5 dots=0 nn=71 acc=3 eAcc=3 pDur=152 vel=75 .....T appear=1",
            "N t=1040 v=1 npt=1 stf=1 dur=5 dots=0 nn=72 acc=0 eAcc=3 pDur=152 vel=75 .....T appear=1",
            "R t=1200 v=1 npt=1 stf=1 dur=5 dots=0 ...... appear=1",
            "R t=0 v=2 npt=1 stf=1 dur=-1 dots=0 ...... appear=1")));
        Document doc = parseValid(translate());
        assertEquals("score-timewise", doc.getDocumentElement().getTagName());
        assertEquals(List.of("B(-1)4 720", "E5 grace", "F(1)5 160", "B4 160", "C5 160", "R 240", "R 1440"), notes(doc, 0));
        assertEquals("p", doc.getElementsByTagName("dynamics").item(0).getChildNodes().item(1).getNodeName());
        // The backup's text content is trimmed because it may include whitespace around the
        // number.
        assertEquals("1440", doc.getElementsByTagName("backup").item(0).getTextContent().trim());
        assertEquals(3, doc.getElementsByTagName("time-modification").getLength());
        // Index 2 is the third accidental in document order across the whole score.
        assertEquals("natural", doc.getElementsByTagName("accidental").item(2).getTextContent());
        assertEquals("yes", ((Element) doc.getElementsByTagName("rest").item(1)).getAttribute("measure"));
    }

    @Test
    void remoteDtdsThatCannotBeReachedGiveTheLocalDtdHint() throws Exception {
        // The local DTD box is left unticked, so this test relies on remote DTDs being unreachable
        // from where it runs.
        open(resource("two-parts.nl"));
        onEdt(() -> button("Translate").doClick());
        assertTrue(closeMessage().contains("could not reach remote DTDs"));
        // A disabled Cancel button marks the end of the translation task.
        waitFor(() -> !button("Cancel").isEnabled());
        assertTrue(status.getText().contains("try selecting 'use local dtds' option"));
        assertEquals("", output.getText());
    }

    @Test
    void saveWritesOutputPlainAndCompressed() throws Exception {
        tick("use local dtds");
        open(resource("two-parts.nl"));
        String partwise = translate();
        File plain = new File(dir, "song.xml");
        click("Save File");
        choose(plain);
        // The empty runnable waits until events queued before it have run, so the file is read
        // only after the handler that the chooser returned to has finished.
        onEdt(() -> { });
        assertEquals(partwise, Files.readString(plain.toPath()));

        tick("compress MusicXML output");
        File packed = new File(dir, "song.mxl");
        click("Save File");
        choose(packed);
        onEdt(() -> { });
        // The archive must hold exactly these two entries, container first, and the container must
        // point at the score by its file name.
        try (ZipFile zip = new ZipFile(packed)) {
            List<String> names = new ArrayList<>();
            zip.stream().forEach(e -> names.add(e.getName()));
            assertEquals(List.of("META-INF/container.xml", "song.xml"), names);
            assertTrue(new String(zip.getInputStream(zip.getEntry(names.get(0))).readAllBytes())
                       .contains("full-path=\"song.xml\""));
            assertEquals(partwise, new String(zip.getInputStream(zip.getEntry("song.xml")).readAllBytes()));
        }

        // a compressed save that can't be written tells the user so
        click("Save File");
        // The missing subfolder makes the compressed write fail; the message must match exactly.
        choose(new File(dir, "missing/song.mxl"));
        assertEquals("Error Writing to File", closeMessage());
    }

    @Test
    void partwiseFileTranslatesToNotelist() throws Exception {
        tick("use local dtds");
        open(resource("two-parts.xml"));
        assertEquals(Files.readString(resource("two-parts.nl").toPath()), translate());
    }

    @Test
    void timewiseTextTranslatesToNotelistWithoutPrecompiling() throws Exception {
        onEdt(() -> button("precompile stylesheets").setSelected(false));
        onEdt(() -> input.setText(String.join("\n",
            "<?xml version=\"1.0\"?>",
            "<score-timewise version=\"3.0\">",
            "<movement-title>Tw</movement-title>",
            "<part-list><score-part id=\"P1\"><part-name>A</part-name></score-part></part-list>",
            "<measure number=\"0\"><part id=\"P1\">",
            " <attributes><divisions>4</divisions><key><fifths>0</fifths></key>",
            "  <time symbol=\"common\"><beats>4</beats><beat-type>4</beat-type></time><clef><sign>F</sign><line>4</line></clef></attributes>",
            " <direction><direction-type><dynamics><mf/></dynamics></direction-type></direction>",
            " <note><pitch><step>D</step><octave>3</octave></pitch><duration>6</duration><voice>1</voice><type>quarter</type><dot/>",
            "  <notations><slur type=\"start\"/></notations></note>",
            " <note><grace/><pitch><step>E</step><octave>3</octave></pitch><voice>1</voice><type>eighth</type></note>",
            " <note><pitch><step>F</step><octave>3</octave></pitch><duration>2</duration><voice>1</voice><type>eighth</type>",
            "  <notations><slur type=\"stop\"/><articulations><staccato/></articulations></notations></note>",
            " <backup><duration>8</duration></backup><forward><duration>2</duration></forward>",
            " <note><pitch><step>A</step><alter>-1</alter><octave>2</octave></pitch><duration>4</duration><voice>2</voice>",
            "  <type>quarter</type><accidental>flat</accidental></note>",
            "</part></measure>",
            "<measure number=\"1\"><part id=\"P1\"><note><rest/><duration>16</duration><voice>1</voice></note></part></measure>",
            "</score-timewise>")));
        // The trailing empty string in the join makes the expected notelist end with a newline.
        assertEquals(String.join("\n",
            "%%Notelist-V2 file='Tw'  partstaves=1 0 startmeas=0",
            "C stf=1 type=10",
            "K stf=1 KS=0 #",
            "T stf=1 num=4 denom=4 displ=2",
            "D stf=1 dType=6",
            "N t=0 v=1 npt=1 stf=1 dur=4 dots=1 nn=50 acc=0 eAcc=3 pDur=684 vel=75 ....<. appear=1",
            "N t=240 v=2 npt=1 stf=1 dur=4 dots=0 nn=44 acc=2 eAcc=2 pDur=456 vel=75 ...... appear=1",
            "G t=-1 v=1 npt=1 stf=1 dur=5 dots=0 nn=52 acc=0 eAcc=3 pDur=228 vel=75 . appear=1",
            "N t=720 v=1 npt=1 stf=1 dur=5 dots=0 nn=53 acc=0 eAcc=3 pDur=228 vel=75 ...>.. appear=1 mods=14",
            "/ t=960 type=1",
            "R t=960 v=1 npt=1 stf=1 dur=-1 dots=0 ...... appear=1",
            "/ t=2880 type=1", ""), translate());
    }

    @Test
    void textOfNeitherKindIsRefused() throws Exception {
        // Text that is neither notelist nor XML must be refused with a message, leaving the output
        // empty.
        onEdt(() -> input.setText("just some words"));
        onEdt(() -> button("Translate").doClick());
        assertTrue(closeMessage().contains("Input doesn't seem to be either"));
        waitFor(() -> !button("Cancel").isEnabled());
        assertEquals("", output.getText());
    }

    @Test
    void cancelStopsTheTranslation() throws Exception {
        tick("use local dtds");
        open(resource("two-parts.nl"));
        // Both clicks run in one runnable, so no other event-thread work can run between starting
        // the translation and cancelling it.
        onEdt(() -> { button("Translate").doClick(); button("Cancel").doClick(); });
        waitFor(() -> status.getText().contains("Translation cancelled"));
        assertTrue(button("Translate").isEnabled());
        assertFalse(status.getText().contains("Translation complete"));
    }

    /* ==== helpers ==== */

    static File resource(String name) throws Exception {
        // Resources come from the test classpath; a missing name gives a null URL and fails here
        // with an exception.
        return new File(NightXMLTest.class.getResource("/" + name).toURI());
    }

    /** Presses Translate and returns the output once the task is done. */
    String translate() throws Exception {
        onEdt(() -> button("Translate").doClick());
        waitFor(() -> !button("Cancel").isEnabled());
        // The status must end with this phrase plus the platform line separator; the full status
        // is shown if the assertion fails.
        assertTrue(status.getText().endsWith("Translation complete" + System.lineSeparator()), status.getText());
        return call(output::getText);
    }

    void open(File file) throws Exception {
        click("Open File");
        choose(file);
        // Open File becomes enabled again once loading has finished, and that is what the test
        // waits for.
        waitFor(() -> button("Open File").isEnabled());
    }

    void tick(String name) throws Exception {
        onEdt(() -> button(name).setSelected(true));
    }

    void click(String name) {
        SwingUtilities.invokeLater(() -> button(name).doClick());
    }

    AbstractButton button(String text) {
        // The first button whose text matches exactly is returned; get throws if no button has
        // that text.
        return all(NightXML.frame, AbstractButton.class).stream()
            .filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /** Answers the open file chooser with the given file. */
    void choose(File file) throws Exception {
        // The chooser is looked up again after the wait because the condition's result is not
        // kept.
        waitFor(() -> dialogWith(JFileChooser.class) != null);
        JFileChooser chooser = dialogWith(JFileChooser.class);
        onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
    }

    /** Closes the open message dialog and returns its message. */
    String closeMessage() throws Exception {
        waitFor(() -> dialogWith(JOptionPane.class) != null);
        JOptionPane pane = dialogWith(JOptionPane.class);
        // Setting the pane's value closes the dialog that JOptionPane created for it; the message
        // is read after that and returned as text.
        onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
        return String.valueOf(pane.getMessage());
    }

    static <T extends Component> T dialogWith(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // Only showing JDialogs are searched, and the first one holding a component of the
            // type wins.
            if (w instanceof JDialog && w.isShowing() && !all(w, type).isEmpty()) return all(w, type).get(0);
        }
        return null;
    }

    /**
     * The search is depth-first and recursive, and a match is added before its own descendants.
     */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static <T> T call(Callable<T> c) throws Exception {
        List<T> result = new ArrayList<>();
        // The result goes through a list because the lambda cannot assign a local; checked
        // exceptions are wrapped so they can leave the Runnable.
        onEdt(() -> { try { result.add(c.call()); } catch (Exception e) { throw new RuntimeException(e); } });
        return result.get(0);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked on the event thread every 50 ms, and the test fails after about
        // 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !call(condition); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    /** Parses MusicXML, validating it against the DTD its DOCTYPE names. */
    static Document parseValid(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Validation errors would otherwise only be reported, so rethrowing them makes any DTD
        // violation fail the test.
        builder.setErrorHandler(new DefaultHandler() {
                public void error(SAXParseException e) throws SAXParseException { throw e; }
            });
        // The InputSource has no system id, so a relative DTD path in the DOCTYPE is looked up
        // from the working directory; this is why the tests run from the run folder.
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /** The notes of the k-th part element: [+]pitch or R, duration, staff. */
    static List<String> notes(Document doc, int k) {
        List<String> notes = new ArrayList<>();
        // k counts part elements in document order, and notes are taken from any depth below that
        // part.
        NodeList list = ((Element) doc.getElementsByTagName("part").item(k)).getElementsByTagName("note");
        for (int i = 0; i < list.getLength(); i++) {
            Element n = (Element) list.item(i);
            String alter = text(n, "alter");
            // For example, a chord note E in octave 5 with duration 480 on staff 1 gives "+E5 480
            // 1", and a rest with duration 480 and no staff gives "R 480". A grace note shows
            // "grace" in place of a duration.
            notes.add((text(n, "chord") == null ? "" : "+")
                      + (text(n, "rest") != null ? "R" : text(n, "step") + (alter == null ? "" : "(" + alter + ")") + text(n, "octave"))
                      + " " + (text(n, "grace") != null ? "grace" : text(n, "duration")) + (text(n, "staff") == null ? "" : " " + text(n, "staff")));
        }
        return notes;
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        // Empty elements such as chord or rest give an empty string, not null, so callers test for
        // presence by comparing with null.
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}

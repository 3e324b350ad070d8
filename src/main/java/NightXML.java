/*
 * Builds a Swing window that converts between Notelist text and MusicXML by running XSLT
 * stylesheets through Saxon. A chosen file is read into an editable text area and classified from
 * its first lines. Pressing Translate starts a background Task that calls nl2xml or xml2nl, and
 * the result fills the right-hand text area for saving as plain text or as a zip archive. Both
 * directions chain two stylesheets and pass MusicXML through its timewise form. The four
 * stylesheets are either compiled once into shared Templates or compiled again at each step.
 * Checkbox and radio listeners set shared flags that these methods read, and clearing
 * stylesheetsCompiled makes the next translation recompile.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.transform.Templates;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.jdesktop.swingworker.SwingWorker;

public class NightXML extends JPanel implements ActionListener, 
                       PropertyChangeListener {

    /**
     * Stylesheet names are relative, so they resolve against the process's working directory, both
     * when compiled directly into Templates and when read through localXsl.
     */
    private String nl2xmlXslFile = "nl2xml.xsl";
    private String xml2nlXslFile = "xml2nl.xsl";
    private String timepartXslFile = "timepart.xsl";
    private String parttimeXslFile = "parttime.xsl";
    /**
     * Directory of the first stylesheet read by localXsl. It is cached on that call and reused for
     * every later rewrite, and local DTDs are expected in a musicxml folder beneath it.
     */
    private String xslDirAbsolute;
    /**
     * When true, the four Templates below are compiled once and reused. When false, each transform
     * step compiles its stylesheet afresh from disk.
     */
    private boolean precompileStyleSheets = true;
    /**
     * Makes stylesheet loading go through localXsl, which points doctype-system at files on disk
     * instead of the remote URL.
     */
    private boolean useLocalDtds = false;
    /**
     * Honoured on save only when the input was a Notelist, that is, when the output is MusicXML.
     */
    private boolean compressOutput = false;
    /**
     * Created lazily by nl2xml or xml2nl and replaced by compileStyleSheets; every Templates
     * object here comes from it.
     */
    private SAXTransformerFactory stf;
    private Templates nl2xmlTemplate;
    private Templates xml2nlTemplate;
    private Templates timepartTemplate;
    private Templates parttimeTemplate;
    /**
     * True only after all four Templates compiled without error under the current useLocalDtds
     * setting. The checkbox listeners reset it so that the next translation recompiles.
     */
    private boolean stylesheetsCompiled = false;
    
    /**
     * Static so that the static createAndShowGUI can set it and every dialog can use it as its
     * parent.
     */
    static JFrame frame;
	
    // Info for the fileReader
    private JButton inputButton;
    private JTextArea inputText;
    private JTextArea outputText;
    private JButton outputButton;
    /**
     * Reader opened by getFileType only to sniff the type, and closed there.
     */
    private BufferedReader fileInput;
    private File inputFileName;
    private File outputFileName;
    /**
     * Holds one of the strings guessFileType returns: notelist, musicxmlpartwise, musicxmltimewise
     * or empty. It decides which translation runs and whether saving compresses.
     */
    private String inputFileType;
    private int numLines;
    /**
     * Set by the document listener on any edit, so the next Task guesses the type again from the
     * text instead of keeping the type of the file last opened.
     */
    private boolean inputTextHasChanged = false;
	
    // Info for progress bar
    private boolean translationDone = false;
    /**
     * Replaced by a new Task on every Translate press; the Cancel button kills whichever one is
     * current.
     */
    private Task task;
    private JProgressBar progressBar;
    private JButton startButton;
    private JButton stopButton;
    private JTextArea statusText;
    private JButton clearButton;
	
    /**
     * Rigid-area sizes in pixels: hpad10 is a 10-pixel horizontal gap, and the vpad values are
     * vertical gaps of 20, 7 and 4.
     */
    public static final Dimension hpad10 = new Dimension(10, 1);
    public static final Dimension vpad20 = new Dimension(1, 20);
    public static final Dimension vpad7 = new Dimension(1, 7);
    public static final Dimension vpad4 = new Dimension(1, 4);

    /* insets - how close to the edge of the panel we 
       ask for stuff in pixel units
       */
    public static final Insets insets = new Insets(5,10,0,10);
	
    private static final String NEWLINE = System.getProperty("line.separator");
    private int gErrorCount, gNotelistVersion=2;
    private String musicXMLOutputType = "partwise";
    String gFilename;
    int gPartCount = 0;
    /**
     * Reset to true at the start of each translation. It is cleared by handleTransformException or
     * by an unknown input type, and Task.done reports completion only while it stays true.
     */
    boolean transformationSuccess = true;
	
    //Set up the content pane.
    public NightXML() {

        // Stacks a 20-pixel gap, a horizontal wrapper holding the input, translation and output
        // panels, and another 20-pixel gap.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));


/* ==================== Input Panel ======================== */
		
        inputButton = new JButton(new openFileAction());
        inputButton.setMnemonic('s');	
        inputText = new JTextArea("", 30, 30);
        inputText.setLineWrap(true);
        inputText.setWrapStyleWord(true);
        inputText.setEditable(true);
        // Attaches the listener that marks edits and enables Translate. readInputFile attaches it
        // again because reading a file replaces the text area's document.
        setInputTextListener();
        JPanel inputPanel = new InsetPanel(insets); 
        inputPanel.setBorder(BorderFactory
                                 .createTitledBorder("Input File"));
        inputPanel.setLayout(new BoxLayout(inputPanel,BoxLayout.Y_AXIS));

        inputPanel.add(Box.createRigidArea(vpad20));
        inputPanel.add(inputButton);
        inputPanel.add(Box.createRigidArea(vpad7));
        inputPanel.add(inputText);
        inputPanel.add(new JScrollPane(inputText),BorderLayout.SOUTH);
        inputPanel.add(Box.createRigidArea(vpad20));
        inputPanel.add(Box.createGlue());

/* ==================== end Input Panel ======================== */


/* ==================== Progress Bar Panel ======================== */

/* ==== Start/Cancel Buttons ==== */
        startButton = new JButton("Translate");
        startButton.setActionCommand("start");
        startButton.addActionListener(this);
        // Stays disabled until a file of a known type is loaded or the input text is edited.
        startButton.setEnabled(false);

        stopButton = new JButton("Cancel");
        stopButton.setActionCommand("stop");
        stopButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Cancels the Task started by the most recent Translate press; see Task.kill
                    // for the case where it has not started yet.
                    task.kill();
                }
            });
        stopButton.setEnabled(false);

/* ==== Clear Button ==== */
        clearButton = new JButton("Clear");
        clearButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    statusText.setText("");
                }
            });

/* ==== Partwise/Timewise Radio Buttons ==== */
        JRadioButton partwiseButton = new JRadioButton("partwise MusicXML output");
        partwiseButton.setMnemonic(KeyEvent.VK_P);
        partwiseButton.setActionCommand("partwise");
        partwiseButton.setSelected(true);
		
        JRadioButton timewiseButton = new JRadioButton("timewise MusicXML output");
        timewiseButton.setMnemonic(KeyEvent.VK_T);
        timewiseButton.setActionCommand("timewise");
        timewiseButton.setSelected(false);

        ButtonGroup group = new ButtonGroup();
        group.add(partwiseButton);
        group.add(timewiseButton);
        // Each button gets its own listener instance, which copies its action command, partwise or
        // timewise, into musicXMLOutputType when clicked.
        partwiseButton.addActionListener(new OutputButtonGroup());
        timewiseButton.addActionListener(new OutputButtonGroup());

        JPanel radioPanel = new JPanel(new GridLayout(0, 1));
        radioPanel.add(partwiseButton);
        radioPanel.add(timewiseButton);

/* ==== precompile stylesheets checkbox ==== */
        JCheckBox precompileCheck = new JCheckBox("precompile stylesheets");
        precompileCheck.setMnemonic(KeyEvent.VK_C);
        precompileCheck.setSelected(true);
        precompileCheck.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Turning precompilation off also drops the compiled flag, so turning it back
                    // on compiles the stylesheets again on the next translation.
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        precompileStyleSheets = false;
                        stylesheetsCompiled = false;
                    } else if(e.getStateChange() == ItemEvent.SELECTED) {
                        precompileStyleSheets = true;
                    } 
                }
            });

/* ==== compress output checkbox ==== */
        JCheckBox compressCheck = new JCheckBox
            ("compress MusicXML output");
        compressCheck.setSelected(false);
        compressCheck.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        compressOutput = false;
                    } else if(e.getStateChange() == ItemEvent.SELECTED) {
                        compressOutput = true;
                    } 
                }
            });
/* ==== local dtds checkbox ==== */
        JCheckBox localDtdCheck = new JCheckBox("use local dtds");
        localDtdCheck.setSelected(false);
        localDtdCheck.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // The compiled Templates were built under the other doctype setting, so both
                    // branches clear stylesheetsCompiled to force recompilation.
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        useLocalDtds = false;
                        stylesheetsCompiled = false;
                    } else if(e.getStateChange() == ItemEvent.SELECTED) {
                        useLocalDtds = true;
                        stylesheetsCompiled = false;
                    } 
                }
            });
		
/* ==== Progress Bar ==== */
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        statusText = new JTextArea("", 20, 20);
        statusText.setLineWrap(true);
        statusText.setWrapStyleWord(true);
        statusText.setEditable(false);


        JPanel progressPanel = new InsetPanel(insets);
        progressPanel.setBorder(BorderFactory
                                    .createTitledBorder("Translation"));
        progressPanel.setLayout(new BoxLayout(progressPanel,
                                              BoxLayout.Y_AXIS));
        progressPanel.add(Box.createRigidArea(vpad20));
        JPanel translateButtonPanel = new InsetPanel(insets);
        translateButtonPanel.setLayout(new BoxLayout(translateButtonPanel,BoxLayout.X_AXIS));
        translateButtonPanel.add(Box.createRigidArea(hpad10));
        translateButtonPanel.add(startButton);
        translateButtonPanel.add(Box.createRigidArea(hpad10));
        translateButtonPanel.add(stopButton);
        progressPanel.add(translateButtonPanel);
        progressPanel.add(Box.createRigidArea(vpad7));
        progressPanel.add(radioPanel,BorderLayout.BEFORE_LINE_BEGINS);
        progressPanel.add(Box.createRigidArea(vpad7));
        progressPanel.add(precompileCheck);
        progressPanel.add(Box.createRigidArea(vpad7));
        progressPanel.add(localDtdCheck);
        progressPanel.add(Box.createRigidArea(vpad7));
        progressPanel.add(compressCheck);
        progressPanel.add(Box.createRigidArea(vpad7));
        progressPanel.add(progressBar);
        progressPanel.add(new JScrollPane(statusText),BorderLayout.SOUTH);
        progressPanel.add(clearButton);
        progressPanel.add(Box.createRigidArea(vpad20));
        progressPanel.add(Box.createGlue());

/* ==================== end Progress Bar Panel ======================== */


/* ==================== Output Panel ======================== */

        outputButton = new JButton(new saveFileAction());
        outputButton.setMnemonic('s');
        // Enabled only when a Task finishes, since there is no output to save before then.
        outputButton.setEnabled(false);
        outputText = new JTextArea("", 30, 30);
        outputText.setLineWrap(true);
        outputText.setWrapStyleWord(true);
        outputText.setEditable(true);

        JPanel outputPanel = new InsetPanel(insets);
        outputPanel.setBorder(BorderFactory
                              .createTitledBorder("Output File"));
        outputPanel.setLayout(new BoxLayout(outputPanel,BoxLayout.Y_AXIS));
        outputPanel.add(Box.createRigidArea(vpad20));
        outputPanel.add(outputButton);
        outputPanel.add(Box.createRigidArea(vpad7));
        outputPanel.add(new JScrollPane(outputText),BorderLayout.SOUTH);
        outputPanel.add(Box.createRigidArea(vpad20));
        outputPanel.add(Box.createGlue());

/* ==================== end Output Panel ======================== */

        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
        wrapper.add(inputPanel);
        wrapper.add(Box.createRigidArea(hpad10));
        wrapper.add(progressPanel);
        wrapper.add(Box.createRigidArea(hpad10));
        wrapper.add(outputPanel);

        add(Box.createRigidArea(vpad20));
        add(wrapper);
        add(Box.createRigidArea(vpad20));

    }
	
    public static void main(String[] args) {
        // Selects Saxon as the JAXP transformer factory for the whole JVM before any factory is
        // created. The methods below also instantiate Saxon's factory directly.
        System.setProperty("javax.xml.transform.TransformerFactory",
                           "net.sf.saxon.TransformerFactoryImpl");

        // The look and feel is set before any component is built, so every component picks it up;
        // a failure only logs and keeps the default.
        try { 
            // Set System L&F
            UIManager.setLookAndFeel(
                                     UIManager.getSystemLookAndFeelClassName());
        } 
        catch (Exception exc) {
            System.err.println("Error loading L&F: " + exc); 
        }	    
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    createAndShowGUI();
                }
            });
    }
	
	
    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event-dispatching thread.
     */
    private static void createAndShowGUI() {

        //Create and set up the content pane.
        NightXML panel = new NightXML();
		
        //Create and set up the window.
        frame = new JFrame("NightXML");
        // Closing the window exits the JVM, both through the default close operation and through
        // the listener below.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
		
        //Add content to the window.
        panel.setOpaque(true); //content panes must be opaque
        // Adds the panel under BorderLayout's center constraint, so it fills the content pane.
        frame.getContentPane().add("Center",panel);
		
        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

/* ==================== methods for doing NL->MusicXML ======================= */
	
    public String nl2xml(String notelistFile) {
        // Translates the Notelist in the input text area, not the argument, in two passes.
        // nl2xml.xsl yields timewise MusicXML, and when partwise output is selected, timepart.xsl
        // turns that into partwise. For example, with precompilation on and partwise chosen, the
        // text goes through nl2xmlTemplate into swTimewise and then through timepartTemplate into
        // result. Any exception is reported by handleTransformException and yields an empty
        // string.
        transformationSuccess = true;
        // Created lazily so the uncompiled path has a factory even when compileStyleSheets never
        // ran.
        if(stf == null) stf = new net.sf.saxon.TransformerFactoryImpl();
        try{
            // Compiles on the first translation, or again after a checkbox cleared
            // stylesheetsCompiled. A compile failure throws into the catch below and leaves the
            // flag false.
            if(stylesheetsCompiled == false && precompileStyleSheets == true)  compileStyleSheets();
			
            StringWriter swTimewise = new StringWriter();
                
            if(precompileStyleSheets) {
                StyleSheetTransformer transformer = new StyleSheetTransformer(stf);

                transformer.doTransformNotelistCompiledFromString(inputText.getText(), nl2xmlTemplate, swTimewise);
            } else {
                doTransformNotelistFromString(inputText.getText(), nl2xmlXslFile, swTimewise);
            }
            // Compared against the radio button's action command; timewise output skips the second
            // pass.
            if(musicXMLOutputType.equals("partwise")) {
                StringReader source = new StringReader(swTimewise.toString());
                StreamSource sourceStream = new StreamSource(source);
                StringWriter result = new StringWriter();
                if(precompileStyleSheets) {
                    StyleSheetTransformer transformer2 = new StyleSheetTransformer(stf);
                    transformer2.doTransformCompiled(sourceStream, timepartTemplate, result);
                } else {
                    doTransform(sourceStream, timepartXslFile, result);
                }
                return result.toString();
            } else {
                return(swTimewise.toString());
            }
        }
        catch (Exception ex){
            handleTransformException(ex);
            return("");
        }
    }

/* ==================== methods for doing MusicXML->NL ======================= */

        
    public String xml2nl(String inputFile, String fileType) {

        // Translates the MusicXML in the input text area to Notelist. The branch depends on the
        // inputFileType field, not the fileType argument. Partwise input is first turned into
        // timewise by parttime.xsl, so xml2nl.xsl is always fed timewise MusicXML, while timewise
        // input goes straight in. Errors are reported and yield an empty string.
        transformationSuccess = true;
        if(stf == null) stf = new net.sf.saxon.TransformerFactoryImpl();
        try {
            if(stylesheetsCompiled == false && precompileStyleSheets == true)  compileStyleSheets();
            StreamSource timewiseSource = null;
            if(inputFileType.equals("musicxmlpartwise")) {
                StringWriter swParttime = new StringWriter();
                StreamSource source = new StreamSource(new StringReader(inputText.getText()));
                if(precompileStyleSheets) {
                    StyleSheetTransformer transformer = new StyleSheetTransformer(stf);
                    transformer.doTransformCompiled(source, parttimeTemplate, swParttime);
                } else {
                    doTransform(source, parttimeXslFile, swParttime);
                }
                // The intermediate timewise document is held in memory and read again as the
                // source of the second pass.
                StringReader src = new StringReader(swParttime.toString());
                timewiseSource = new StreamSource(src);
            } else {
                timewiseSource = new StreamSource(new StringReader(inputText.getText()));
            }
            StringWriter result = new StringWriter();
            if(precompileStyleSheets) {
                StyleSheetTransformer transformer2 = new StyleSheetTransformer(stf);
                transformer2.doTransformCompiled(timewiseSource, xml2nlTemplate, result);
            } else {
                doTransform(timewiseSource, xml2nlXslFile, result);
            }
            return result.toString();
        } 
        catch (Exception ex){
            handleTransformException(ex);
            return("");
        }
    }

    private void handleTransformException(Exception ex) {
        // Marks the run as failed and reports the exception in a dialog, in the status area and on
        // standard error. An exception whose text contains musicxml.org at any index past 0 is
        // taken as a failure to fetch the remote DTDs, so its message suggests the local-DTD
        // option.
        transformationSuccess = false;
        String errorString="";
        if(ex.toString().indexOf("musicxml.org") >= 1) {
            errorString = ("Error: could not reach remote DTDs" +
                           NEWLINE + "try selecting 'use local dtds' option:" +
                           NEWLINE + ex);
        } else {
            errorString = ("Error: the translation failed" +
                           NEWLINE + "The reason was:" + ex);
        }
        JOptionPane.showMessageDialog(frame, errorString);
        statusText.append(errorString);
        System.err.println(errorString);
        ex.printStackTrace();
    }
	
/**************** S W I N G  R O U T I N E S *********************/	

/**
 * An utility class creating panel with space at its 
 * bourders
 */
    class InsetPanel extends JPanel {

        /**
         * Padding object passed in by the constructor; every panel here receives the static
         * NightXML.insets.
         */
        Insets i;

        InsetPanel(Insets i) {
            this.i = i;
        }

        /**
         * Overrides the border-derived insets that JComponent would return, so BoxLayout lays out
         * the children inside these fixed margins.
         */
        public Insets getInsets() {
            return i;
        }
    }

/**
 * class for  loading files from the user's filesystem
 */
    class openFileAction extends AbstractAction {

        public openFileAction() {
            super("Open File");
        }

        public void actionPerformed(ActionEvent ae) {
            // Disables the button while dialogs are open and enables it again at the end, even
            // after a failure caught below. The chosen file is classified first. Only a known type
            // is loaded and enables Translate; otherwise the user is told, and both Translate and
            // Save are disabled.
            inputButton.setEnabled(false);
            try {
                if (getFileName()) {
                    inputFileType = getFileType();
                    if(inputFileType.equals("") == false) {
                        readInputFile(inputFileType);
                        startButton.setEnabled(true);
                    } else {
                        JOptionPane.showMessageDialog(frame, 
                                                      "File doesn't seem to be either a" +
                                                      NEWLINE + "Notelist or MusicXML file.");
                        outputButton.setEnabled(false);
                        startButton.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                handleTransformException(e);
            }
            inputButton.setEnabled(true);
        }

        private boolean getFileName() {
            JFileChooser chooser = null;
            // Opens the chooser in the folder of the previously chosen file, if there is one.
            if (inputFileName != null) { 
                chooser = new JFileChooser(inputFileName.getParentFile());
            } else {
                chooser = new JFileChooser();
            }
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			
            //Show open dialog; this method does not return until the 
            //dialog is closed
            int result = chooser.showOpenDialog(NightXML.this);
            if(result == JFileChooser.APPROVE_OPTION ) {
                inputFileName = chooser.getSelectedFile();
                return true;
            }
            else if(result == JFileChooser.CANCEL_OPTION) {
                JOptionPane.showMessageDialog(frame,
                                              "No file was chosen.");
                return false;
            }
            else if(result == JFileChooser.ERROR_OPTION) {
                JOptionPane.showMessageDialog(frame,
                                              "An error occured. No file was chosen.");
                return false;
            }
            // Reached only when the dialog returns a value other than the three JFileChooser
            // constants tested above.
            JOptionPane.showMessageDialog(frame,
                                          "Unknown operation occured.");
            return false;
        }

        private String getFileType() {
            try {
                // Opens the file only so guessFileType can read its first four lines;
                // readInputFile reads the full content separately.
                FileReader file = new FileReader(inputFileName);
                fileInput = new BufferedReader(file);
                inputFileType = guessFileType(fileInput);
                fileInput.close();
                return inputFileType;
            }
            catch (IOException ioException) {
                JOptionPane.showMessageDialog(frame,
                                              "Error reading File","Error 5: ",
                                              JOptionPane.ERROR_MESSAGE);
                // A read error here ends the whole program with status 1; the return after it is
                // never reached.
                System.exit(1);
                return("");
            }
        }
    }


/*************** end open file ***************************/



/**
 * Read input file into JTextArea.
 **/
    private boolean readInputFile(String fileType) {

        // Returns false without reading when no file has been chosen.
        if(inputFileName != null) {
            try {
                BufferedReader fileInput;
                // Notelist files are decoded as MacRoman, while MusicXML files use the platform
                // default charset through FileReader.
                if(fileType.startsWith("notelist")) {
                    fileInput = new BufferedReader (new InputStreamReader (new FileInputStream(inputFileName), "MacRoman"));
                } else  {
                    FileReader file = new FileReader(inputFileName);
                    fileInput = new BufferedReader(file);
                }
                // JTextArea.read installs a fresh document. That is why the edit listener is
                // attached again below, and why loading does not itself set inputTextHasChanged.
                inputText.read(fileInput, inputFileName);

                fileInput.close();
                // Clears the edit flag so the next Task keeps the type guessed from the file.
                inputTextHasChanged = false;
                setInputTextListener();

                return true;
            }
            catch (IOException ioException) {
                JOptionPane.showMessageDialog(frame,
                                              "Error reading File","Error 5: ",
                                              JOptionPane.ERROR_MESSAGE);
                // As in getFileType, a read error terminates the program with status 1.
                System.exit(1);
                return(false);
            }
        }
        return(false);
    }
	

/* ==== Save File Button ==== */
/**
 * class for  saving files to the user's filesystem
 */
    class saveFileAction extends AbstractAction {
	 
        public saveFileAction() {
            super("Save File");
        }

        public void actionPerformed(ActionEvent ae) {
            // Writes a compressed archive when compression is on and the input was a Notelist, and
            // otherwise writes the output text as plain text to the chosen file. Write errors are
            // shown in a dialog.
            if(saveFileDialog()) {
                try {
                    if(compressOutput && inputFileType.equals("notelist")) {
                        saveCompressed();
                    } else {
                        FileWriter fw = new FileWriter(outputFileName);
                        fw.write(outputText.getText());
                        fw.close();
                    }
                } 
                catch (IOException ioException) {
                    JOptionPane.showMessageDialog(NightXML.this, 
                                                  "Error Writing to File", "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        }
 
        private boolean saveFileDialog() {
            JFileChooser fileChooser = null;
            if (outputFileName != null) { 
                fileChooser = new JFileChooser(outputFileName.getParentFile());
            } else {
                fileChooser = new JFileChooser(new File( "." ));
            }
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            int result = fileChooser.showSaveDialog(NightXML.this);
            // Only Cancel aborts here; any other result falls through to the check on the selected
            // file.
            if(result == JFileChooser.CANCEL_OPTION)
                return false;
            outputFileName = fileChooser.getSelectedFile();
            // Rejects a missing selection or a file with an empty name.
            if ((outputFileName == null) || outputFileName.getName().equals("")) {
                JOptionPane.showMessageDialog(NightXML.this, "Invalid File name",
                                              "Invalid File name", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;
        }

        // Writes the output as a compressed MusicXML (.mxl) zip archive
        private void saveCompressed() throws IOException {

            // Size of the copy buffer used when streaming each staged file into the zip.
            final int BUFFER = 1024;

            try {

                // Reserves a unique name in the temp directory, then replaces that empty file with
                // a directory of the same name to stage the archive contents.
                File tempDir=File.createTempFile("mxl_tmp_","");
                tempDir.delete();
                tempDir.mkdir();
		   
                File metaInf = new File(tempDir.getPath(), "META-INF") ;
                metaInf.mkdir();
		   
                // Strips the last extension: song.mxl gives song, and a name without a dot is used
                // whole.
                String outputName = outputFileName.getName();
                int dotIndex = outputName.lastIndexOf('.');
                String fileBaseName = dotIndex >= 0 ? outputName.substring(0, dotIndex) : outputName;

                // The container manifest names the score entry as the root file; for song.mxl it
                // names song.xml.
                StringBuffer containerSb = new StringBuffer();
                containerSb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + NEWLINE);
                containerSb.append("<container>" + NEWLINE);
                containerSb.append("  <rootfiles>" + NEWLINE);
                containerSb.append("    <rootfile full-path=\"" + fileBaseName + ".xml\"/>" + NEWLINE);
                containerSb.append("  </rootfiles>" + NEWLINE);
                containerSb.append("</container>" + NEWLINE);

                File containerFile = new File(metaInf.getPath() + "/container.xml");
                FileWriter containerFw = new FileWriter(containerFile);
                containerFw.write(containerSb.toString());    
                containerFw.close();                    

                File musicXMLFile = new File(tempDir.getPath() + "/" + fileBaseName + ".xml");
                FileWriter musicXMLFw = new FileWriter(musicXMLFile);
                musicXMLFw.write(outputText.getText());
                musicXMLFw.close();                    

                // Both staged files lie under tempDir, and the entry names below depend on that.
                String[] filenames = new String[] {containerFile.getPath(), musicXMLFile.getPath()};

                byte[] buf = new byte[BUFFER];
                // Create the ZIP file
                ZipOutputStream out = 
                    new ZipOutputStream(new FileOutputStream(outputFileName));
                // Compress the files
                for (int i=0; i<filenames.length; i++) {
                    FileInputStream in = new FileInputStream(filenames[i]);
             
                    // Add ZIP entry to output stream.
                    out.putNextEntry(new ZipEntry(filenames[i].substring(tempDir.getPath().length() + 1).replace(File.separatorChar, '/')));

                    // Transfer bytes from the file to the ZIP file
                    int len;
                    // Copies up to 1024 bytes at a time until read returns -1 at end of file.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    // Complete the entry
                    out.closeEntry();
                    in.close();
                }

                // Complete the ZIP file
                out.close();
                // Deletes the files before their folders, since File.delete does not remove a
                // directory that still has contents.
                containerFile.delete();
                metaInf.delete();
                musicXMLFile.delete();
                tempDir.delete();
	    
            } catch (IOException e) {
                // Logs and rethrows, so the save action shows its error dialog.
                System.out.println("couldn't create compressed MusicXML file:" + e);
                throw e;
            }

        }
    }
    /**
     * Background task that runs the translation and can be cancelled
     */
    class Task extends SwingWorker<Void, Void> {
        /**
         * Thread running doInBackground, recorded so that kill can tell a started task from one
         * not yet begun.
         */
        private Thread _thread;
        /**
         * _killed marks a cancel request. _killDone marks that a kill made before the start was
         * honoured, so later kill calls return true at once.
         */
        private boolean _killed, _killDone;
        public Void doInBackground() {

            // if task was killed early, so don't actually do anyhing
            if (_killed) {
                _killDone = true;
                return null;
            }
            _thread = Thread.currentThread();
            setProgress(0);
            try {
                // The short sleep gives cancel(true) a point of interruption; an interrupt
                // arriving here skips the translation and prints cancelled.
                Thread.sleep(1);
                // Edited text is classified again from its own first four lines, so pasting a
                // different kind of document changes which direction runs.
                if(inputTextHasChanged)
                    inputFileType = guessFileType(new BufferedReader(new StringReader(inputText.getText())));
                // Both MusicXML variants go through xml2nl, which itself tells partwise from
                // timewise.
                if(inputFileType.startsWith("musicxml")) {
                    outputText.setText(xml2nl(String.valueOf(inputFileName), inputFileType));
                } else if(inputFileType.equals("notelist")) {
                    outputText.setText(nl2xml(String.valueOf(inputFileName)));
                } else {
                    transformationSuccess = false;
                    JOptionPane.showMessageDialog(frame,
                                                  "Input doesn't seem to be either " +
                                                  NEWLINE + "Notelist or MusicXML file.");
	
                }
            } catch (InterruptedException ex) {
                System.out.println("cancelled");
            }
            return null;
        }
		  
        /**
         * Runs on the event thread once doInBackground ends or the task is cancelled. It enables
         * the controls again that the Start handler disabled, and reports success or cancellation.
         * A failed translation has already written its message through handleTransformException,
         * so nothing more is appended.
         */
        public void done() {
            translationDone = true;
            inputButton.setEnabled(true);
            outputButton.setEnabled(true);
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            setCursor(null); //turn off the wait cursor
            progressBar.setIndeterminate(false);
            if(transformationSuccess && !_killed) {
                statusText.append(NEWLINE + "Translation complete" + NEWLINE);
            } else if(_killed) {
                statusText.append(NEWLINE + "Translation cancelled" + NEWLINE);
            }
        }
		  
        /**
         * Returns true when the kill took effect now or earlier. Returns false when the task has
         * not started, after only setting _killed so that doInBackground returns at once.
         */
        public boolean kill() {
            if (_killDone) {
                return true;
            }

            // thread not started yet
            if (_thread == null) {
                _killed = true;
                return false;
            }
            else {
                _killed = true;
                // Interrupts the worker thread; SwingWorker then calls done on the event thread.
                cancel(true);
                return true;
            }
        }
    }

    /**
     * Invoked when start button is pressed
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Disables every control that could start a second run or load new input while the worker
        // runs; Task.done restores them.
        inputButton.setEnabled(false);
        outputButton.setEnabled(false);
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        progressBar.setIndeterminate(true);
        statusText.append(NEWLINE + "Starting translation");

        // A fresh Task for every run, because a SwingWorker can be executed only once.
        task = new Task();
        // Routes the task's property changes, including progress, to propertyChange.
        task.addPropertyChangeListener(this);
        task.execute();
    }

    /**
     * Invoked when the progress of a task's state or count is changed
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Copies the task's progress onto the bar while translationDone is false; Task.done sets
        // that flag.
        if (!translationDone) {
            int progress = task.getProgress();
            progressBar.setValue(progress);
        }
    }

/* ==== Partwise/Timewise Radio Buttons ==== */
    class OutputButtonGroup extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            // Stores partwise or timewise, the action commands set on the radio buttons; nl2xml
            // compares the value against partwise.
            musicXMLOutputType = e.getActionCommand();
        }
    }

    /**
     * Compiles all four stylesheets from the working directory, by relative name. Any failure is
     * thrown to the translation and leaves stylesheetsCompiled false, so the next translation retries.
     */
    private void compileStyleSheets() throws Exception {

        try {

            statusText.append(NEWLINE + "compiling style sheets" + NEWLINE);
            // A new factory replaces any earlier one, and all four Templates are rebuilt together
            // so they share one DTD setting.
            stf = new net.sf.saxon.TransformerFactoryImpl();
            // With local DTDs, each stylesheet is first rewritten in memory by localXsl; otherwise
            // the factory reads the file directly.
            if(useLocalDtds) {
                nl2xmlTemplate = stf.newTemplates(localXsl(nl2xmlXslFile));
                xml2nlTemplate = stf.newTemplates(localXsl(xml2nlXslFile));
                timepartTemplate = stf.newTemplates(localXsl(timepartXslFile));
                parttimeTemplate = stf.newTemplates(localXsl(parttimeXslFile));
            } else {
                nl2xmlTemplate = stf.newTemplates(new StreamSource(new File(nl2xmlXslFile)));
                xml2nlTemplate = stf.newTemplates(new StreamSource(new File(xml2nlXslFile)));
                timepartTemplate = stf.newTemplates(new StreamSource(new File(timepartXslFile)));
                parttimeTemplate = stf.newTemplates(new StreamSource(new File(parttimeXslFile)));
            }
	    
            stylesheetsCompiled = true;
	    
        } catch (Exception exc) {
            System.err.println("Error compiling style sheets: " + exc); 
            throw exc;
        }

    }

/* ==== End Swing Routines ==== */


/***************************************************************************
 * L  O  C  A  L   D  T  D  S                                              *
 ***************************************************************************/

    /**
     * Read an XSL file and point its doctype-system at the local
     * MusicXML DTDs next to it.
     *
     */
    private StreamSource localXsl(String _xslFileName) throws IOException {

        // The directory comes from the first stylesheet passed in and is reused for all later
        // ones. Every name passed here is relative to the same working directory.
        if(xslDirAbsolute == null)
            xslDirAbsolute = new File(_xslFileName).getAbsoluteFile().getParentFile().getPath();
        StringBuffer txt = new StringBuffer();
        BufferedReader rdr = new BufferedReader(new FileReader(_xslFileName));
        String line;
        while ((line = rdr.readLine())!=null) {
            line = line.replaceAll("doctype-system=\"http://www.musicxml.org/dtds", "doctype-system=\"" + Matcher.quoteReplacement(xslDirAbsolute) + "/musicxml");
            txt.append(line);
            txt.append(NEWLINE);
        }
        rdr.close();
        // The rewritten text is served from memory, so the stylesheet file on disk stays
        // unchanged.
        return new StreamSource(new StringReader(txt.toString()));
    }



    /**
     * Determine the file type of a file (notelist, musicxml partwise/timewise)
     * from its contents.
     *
     * @param inputTextBr a BufferedReader object for the text to be guessed
     * 
     * @return the filetype of the file, one of "" (not a notelist or musicxml file), "musicxmlpartwise", "musicxmltimewise", or "notelist"
    */
    private String guessFileType(BufferedReader inputTextBr) {

        try {

            String line1 = inputTextBr.readLine();
            StringBuffer lines =  new StringBuffer("");
            // A missing line appends the text null, which matches neither keyword, so a short XML
            // file falls through to the empty result.
            lines.append(inputTextBr.readLine()).append(inputTextBr.readLine()).append(inputTextBr.readLine());

            if(line1 == null) {
                return("");
            } else if(line1.startsWith("%%Notelist")) {
                return("notelist");
            } else if((line1.startsWith("<?xml") || (line1.startsWith("<!DOCTYPE score")))) {
                // Partwise is tested first, so lines that mention both words count as partwise.
                if(lines.toString().matches("(?i).*partwise.*")) {
                    return("musicxmlpartwise");
                } else if(lines.toString().matches("(?i).*timewise.*")) {
                    return("musicxmltimewise");
                } else {
                    return("");
                }
            }
        } catch (Exception exc) {
            System.err.println("Error determining filetype: " + exc); 
        }
        return("");
    }

    /**
     * Set up listener for input text
     *
     */
    private void setInputTextListener() {
        // Any insertion, removal or attribute change marks the input as edited and enables
        // Translate, so edited text can be translated even when the loaded file was not
        // recognised.
        inputText.getDocument().addDocumentListener(
            new DocumentListener() {
                public void insertUpdate(DocumentEvent aEvent){
                    inputTextHasChanged = true;
                    startButton.setEnabled(true);
                }
                public void removeUpdate(DocumentEvent aEvent){
                    inputTextHasChanged = true;
                    startButton.setEnabled(true);
                }
                public void changedUpdate(DocumentEvent aEvent){
                    inputTextHasChanged = true;
                    startButton.setEnabled(true);
                }
            });
    }
    /**
     * Do the Notelist->MXML transformation without a precompiled template.
     * This is a version which reads in the source data directly from a string,
     * not from a file.
     *  
     *
     * @param _sourceTextStr contents of source data
     * @param _xslFile name of file containing xsl transformation
     * @param resultSw a StringWriter object to which the result will be written
     */
    private void doTransformNotelistFromString(String _sourceTextStr, String _xslFile, StringWriter resultSw) 
        throws Exception {
        try {

            // Compiles the stylesheet on every call, under the local-DTD setting, then hands it to
            // the same Notelist transform that the precompiled path uses.
            Templates _compiledStylesheet;
            if(useLocalDtds) {
                _compiledStylesheet = stf.newTemplates(localXsl(_xslFile));
            } else {
                _compiledStylesheet = stf.newTemplates(new StreamSource(new File(_xslFile)));
            }

            StyleSheetTransformer _transformer = new StyleSheetTransformer(stf);
            _transformer.doTransformNotelistCompiledFromString(_sourceTextStr, _compiledStylesheet, resultSw);
        } catch (Exception e){
            throw e;
        }
    }

    /**
     * Do the actual transformation (converts between MXML partwise and
     * timewise without using precompiled templates)
     *  
     * @param sourceXml StreamSource containing source data
     * @param _xslFile name of file containing xsl transformation (partwise to
     * timewise and MXML->Notelist)
     * @param result a StringWriter object to which the result will be written
     */
    private void doTransform(StreamSource sourceXml, String _xslFile, StringWriter result) throws Exception {

        // Compiles the stylesheet on every call, as above, for the XML-to-XML steps. Compile
        // errors propagate before the try and transform errors through the rethrow, both reaching
        // the catch in nl2xml or xml2nl.
        Templates _compiledStylesheet;
        if(useLocalDtds) {
            _compiledStylesheet = stf.newTemplates(localXsl(_xslFile));
        } else {
            _compiledStylesheet = stf.newTemplates(new StreamSource(new File(_xslFile)));
        }
        try {
            StyleSheetTransformer _transformer = new StyleSheetTransformer(stf);
            _transformer.doTransformCompiled(sourceXml, _compiledStylesheet, result);
        } catch (Exception e){
            throw e;
        }
    }

}

/* ================= end class NightXML ==================== */

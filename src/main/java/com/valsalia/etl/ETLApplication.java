/*
 * Command-line entry point for the ETL tools: main wraps the raw arguments in an application, and
 * run prints a banner and the build tag, starts the license timer and parses options with
 * jopt-simple. run then seeds the shared static ETLOptionHashMap with date-based and numeric
 * defaults and lets -o key=value pairs override them. It sets the license file on LicenseManager
 * and loads connection settings into ETLConnectionMap. Only after that does it dispatch to the
 * GUI, to a run of selected processes, or to a run of every process in a file, so this shared
 * state is set by the time any action starts.
 */
package com.valsalia.etl;

import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.license.LicenseManager;
import com.valsalia.ui.ETLFilePanel;
import com.valsalia.util.Settings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.dom4j.DocumentException;
import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Holds the arguments passed to main; each call to run parses them afresh.
 */
public class ETLApplication {

    public static final Logger logger = Logger.getLogger(ETLApplication.class.getName());
    protected String[] args;

    public ETLApplication(String[] args) {
        this.args = args;
    }

    /**
     * Returns a fixed banner with contact and warranty lines; run prints it before parsing
     * options, so it appears even with -h or invalid options.
     */
    protected String getWelcomeStr() {
        String s =
                "\n"
                + "Your are running valsalia-ETL Tools\n"
                + "-------------------------------------------------------------------\n"
                + "Copyright (C) 2010 vendor.example\n\n"
                + "written by Jane Doe, Managing Consultant\n"
                + "E-Mail: info@vendor.example\n"
                + "Skype:  etl.vendor\n"
                + "Phone:  +00 000 000 000\n"
                + "\n"
                + "This program is distributed in the hope that it will be useful, but\n"
                + "WITHOUT ANY WARRANTY; without even the implied warranty of\n"
                + "MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the GNU\n"
                + "General Public License for more details.\n ";
        return s;
    }

    /**
     * Opens the modelling window around an ETLFilePanel that shares this class's logger;
     * EXIT_ON_CLOSE ends the JVM when the frame is closed.
     */
    protected void startGui() {
        JFrame frame = new JFrame("valsalia-ETL Tools");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new ETLFilePanel(frame, logger));
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Runs only the named processes from the file. The "file" option is typed as File, so toString
     * yields its path.
     */
    protected void startProcessing(OptionSet options) {
        // Values of -p arrive already split on commas, so joining them rebuilds one comma list:
        // "-p a,b -p c" yields "a,b,c".
        String process = String.join(",", (List<String>) options.valuesOf("process"));
        String filename = options.valueOf("file").toString();
        try {
            // Any exception from the run is logged at SEVERE and not rethrown, so run returns
            // without error.
            ETLProcessList.runProcessFromFile(filename, process, logger, null, null);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reached when -f is given without -p, and runs every process defined in the file; exceptions
     * are logged, not propagated.
     */
    protected void startAllProcessing(OptionSet options) {
        String filename = options.valueOf("file").toString();
        try {
            ETLProcessList.runAllProcessFromFile(filename);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    protected void run() {
        System.out.println(getWelcomeStr());

        //1. Print Version Information
        Properties props = new Properties(System.getProperties());
        try {
            // Because System properties are the defaults of props, a resource without
            // build.version.tag still resolves to a system property of that name if one exists.
            props.load(ETLApplication.class.getResourceAsStream("/ETLTools.properties"));
            // Copied into the system properties so it can be read back through System.getProperty,
            // as the next line does.
            System.setProperty("build.version.tag", props.getProperty("build.version.tag"));
            System.out.println("Build Version Tag: " + System.getProperty("build.version.tag"));

        } catch (IOException ex) {
            Logger.getLogger(ETLApplication.class.getName()).log(Level.SEVERE, null, ex);
        }

        //2. Start the license timer
        LicenseManager.startTimer();

        //3. Handle Command Line Args
        OptionParser parser = new OptionParser();
        parser.acceptsAll(Arrays.asList("g", "gui"), "Start modelling UI of the program.");
        parser.acceptsAll(Arrays.asList("h", "help"), "Show the description of the command line arguments");
        // Options with withValuesSeparatedBy split each value on commas, so -o A=1,B=2 gives two
        // values; -f, -l and -c are converted by the parser into File objects.
        parser.acceptsAll(Arrays.asList("o", "options"), "Set runtime options").withRequiredArg().withValuesSeparatedBy(',');
        parser.acceptsAll(Arrays.asList("p", "process"), "Set process to run, requires also file definition.").withRequiredArg().withValuesSeparatedBy(',');
        parser.acceptsAll(Arrays.asList("f", "file"), "Define the file to read the configuration from").withRequiredArg().ofType(File.class);
        parser.acceptsAll(Arrays.asList("l", "licence-file"), "Define the license file.").withRequiredArg().ofType(File.class);
        parser.acceptsAll(Arrays.asList("c", "connections-file"), "Define the file to read the connection settings from").withRequiredArg().ofType(File.class);

        // jopt-simple throws an unchecked OptionException for unknown options or a missing
        // required argument; nothing here catches it, so it ends run.
        OptionSet options = parser.parse(args);

        // Print the help when option "h" is set
        if (options.has("h")) {
            try {
                parser.printHelpOn(System.out);
            } catch (IOException ex) {
                Logger.getLogger(ETLApplication.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Help returns before any defaults, license or connection settings are applied.
            return;
        }

        // Initialize CREATEDATE, MODE, and VALIDDATE

        // CREATEDATE YYYYMMDD of yesterday, eg. 20111224
        DateTimeFormatter dtfs = DateTimeFormat.forPattern("yyyyMMdd");
        // Moves back one day and zeroes the time of day in the default zone; a run at 14:30 yields
        // yesterday at 00:00:00, so VALIDDATE always ends in 000000 and its first eight digits
        // equal CREATEDATE.
        MutableDateTime m = new MutableDateTime();
        m.addDays(-1);
        m.setMillisOfDay(0);
        DateTime d = m.toDateTime();

        String dateStr = dtfs.print(d);
        ETLOptionHashMap.put("CREATEDATE", dateStr );

        // MODE
        ETLOptionHashMap.put("MODE", "");

        // VALIDDATE, start of yesterday as yyyyMMddHHmmss
        dtfs = DateTimeFormat.forPattern("yyyyMMddHHmmss");
        ETLOptionHashMap.put("VALIDDATE", dtfs.print(d));

        // Numeric defaults are stored as strings; any of them can be replaced by an -o pair with
        // the same key, because the -o values are applied afterwards.
        ETLOptionHashMap.put("CONCAT", "1");
        ETLOptionHashMap.put("FETCHSIZE", "4096");
        ETLOptionHashMap.put("DATAROWS", "10");
        ETLOptionHashMap.put("THREADS", "10");
        ETLOptionHashMap.put("RETRY", "10");

        // read the runtime options
        if (options.has("o")) {
            Iterator i = options.valuesOf("o").iterator();
            while (i.hasNext()) {
                String option = i.next().toString();
                // Only values with exactly one '=' are accepted: "THREADS=4" sets THREADS to 4,
                // while "X=a=b", "FLAG" and "X=" (split drops the trailing empty part) are logged
                // and skipped.
                String[] s = option.split("=");
                if (s.length == 2) {
                    ETLOptionHashMap.put(s[0], s[1]);
                } else {
                    logger.log(Level.WARNING, "could not parse {0}", option);
                }
            }
        }

        // Define the location of the license file explicitly
        if (options.has("l")) {
            // An explicit -l file takes precedence over the standard config location;
            // LicenseManager.file is static, so this choice applies process-wide.
            LicenseManager.file = (File) options.valueOf("l");
        } else {
            // Set the standard license file
            LicenseManager.file = Settings.getStandardConfigFile("license");
        }

        try {
            // Define the location of the connections.xml explicitly
            if (options.has("connections-file")) {
                // An explicit connections file is passed straight to readFromFile, whereas the
                // standard file is skipped silently when absent or unreadable.
                ETLConnectionMap.readFromFile((File) options.valueOf("connections-file"));
            } else {
                // Set the standard connections.xml
                File f = Settings.getStandardConfigFile("connections.xml");
                if (f.exists() && f.canRead()) {
                    ETLConnectionMap.readFromFile(f);
                }
            }

        } catch (DocumentException ex) {
            // Connection-loading failures are only logged; run still goes on to dispatch.
            Logger.getLogger(ETLApplication.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(ETLApplication.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ETLApplication.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Start the appropriate action
        if (options.has("gui")) {
            // -g takes precedence, so -p and -f are ignored when it is present.
            startGui();
        } else if (options.has("process") && options.has("file")) {
            startProcessing(options);
        } else if (options.has("file")) {
            startAllProcessing(options);
        } else {
            try {
                // Reached when no action option is given, including -p without -f, so the user
                // sees the usage text.
                parser.printHelpOn(System.out);
            } catch (IOException ex) {
                Logger.getLogger(ETLApplication.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * 
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Called only for its effect, since the returned instance is discarded; it comes before
        // run, which looks up standard config files through Settings.
        Settings.getInstance("ETLTools");
        ETLApplication application=new ETLApplication(args);
        application.run();        
    }
}

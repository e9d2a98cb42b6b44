/*
 * Runs ETLApplication.main end to end, the way a user would run it from the command line. A
 * one-time setup points user.home at a temp folder and starts an HTTP server on a free loopback
 * port that serves two list pages and a detail page per id. It also writes a processes file with
 * two processes, writes a connections file for an in-memory H2 database, and creates the target
 * tables. Each test calls main through a wrapper that captures standard output, then checks the H2
 * tables and the messages the etl logger published. Tables, the collected log and system
 * properties are static and shared, so every test depends on clear running before it.
 */
package com.valsalia.etl;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.valsalia.license.LicenseManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ETLApplication's main as a user runs it, against a web server and an H2 database in this JVM.
 */
class ETLApplicationTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database open after its last connection closes.
     * Without it, the tables made in start and the rows written by the application's own
     * connections could vanish between connections.
     */
    static final String DB = "jdbc:h2:mem:etlapp;DB_CLOSE_DELAY=-1";
    /**
     * Held in a static field so the handler added in start stays attached, since the logging
     * manager keeps loggers only weakly referenced.
     */
    static final Logger etlLogger = Logger.getLogger("com.valsalia.etl");
    /**
     * Synchronized because records can arrive from page threads while the test thread reads the
     * list.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    static final Handler handler = new Handler() {
        // formatMessage fills in the record's parameters, so entries can be compared as plain text
        // such as "process first wrote 3 rows".
        public void publish(LogRecord r) { log.add(new java.util.logging.SimpleFormatter().formatMessage(r)); }
        public void flush() { }
        public void close() { }
    };
    /**
     * One folder for the whole class: it holds the written files and serves as user.home.
     */
    @TempDir static Path dir;
    static String home;
    static HttpServer server;
    static String connections;
    static String processes;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        home = System.getProperty("user.home");
        // The real home is saved first and restored in stop, so settings and licence files made
        // during the run land in the temp folder.
        System.setProperty("user.home", dir.toString());
        HTMLSource.writeTmpFiles = false;
        etlLogger.addHandler(handler);
        // Port 0 lets the system pick a free port; the chosen one is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The greedy pattern keeps only what follows the last "id=", so "/d?id=2" gives "2"; a
            // URI without "id=" is left whole.
            String q = ex.getRequestURI().toString(), id = q.replaceAll(".*id=", "");
            // list1 yields ids 1 to 3 and list2 yields 7 and 8 once the regex \d+ picks the digits
            // from each item. Every other path is the detail page: for id 2 it has "Title 2", "EUR
            // 12.50" and a note with no digit.
            String page = q.startsWith("/list1") ? "<ul><li class=item>Item 1<li class=item>Item 2<li class=item>Item 3</ul>"
                    : q.startsWith("/list2") ? "<table><tr><td class=id>no 7<tr><td class=id>no 8</table>"
                    : "<div class=title>Title " + id + "</div><span class=price>EUR 1" + id + ".50</span><p class=note>none here";
            byte[] b = ("<html><body>" + page).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count and must be sent before the body is written.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The title field is shared by both processes; its regex is empty.
        String fields = "<field id=\"title\" xpath=\"//html:div[@class='title']\" regex=\"\" type=\"0\" format=\"\"/>";
        // Each process reads its list URL, takes an id from each item with the regex, and fills
        // ${id} in the page template to fetch one detail page per row. The first process writes
        // three fields into T1, the second writes the title into T2.
        processes = write("processes.xml", "<processes>"
                + "<process id=\"first\"><source mode=\"html\" url=\"" + url + "/list1\" xpath=\"//html:li[@class='item']\" regex=\"\\d+\" page=\"" + url + "/d?id=${id}\">"
                + fields + "<field id=\"price\" xpath=\"//html:span\" regex=\"[0-9.]+\" type=\"2\" format=\"\"/>"
                + "<field id=\"note\" xpath=\"//html:p\" regex=\"\\d+\" type=\"0\" format=\"\"/></source>"
                + "<target mode=\"database\" connection=\"h2\" table=\"T1\"/></process>"
                + "<process id=\"second\"><source mode=\"html\" url=\"" + url + "/list2\" xpath=\"//html:td\" regex=\"\\d+\" page=\"" + url + "/d?id=${id}\">"
                + fields + "</source><target mode=\"database\" connection=\"h2\" table=\"T2\"/></process></processes>");
        // The connection allows at most 2 connections and logs in as sa.
        connections = write("connections.xml", "<connections><connection name=\"h2\" driverClassName=\"org.h2.Driver\" url=\"" + DB
                + "\" maxConnections=\"2\" timeout=\"5\"><property name=\"user\" value=\"sa\"/></connection></connections>");
        // T1's columns follow the order of the first process's fields.
        sql("CREATE TABLE T1(TITLE VARCHAR(20), PRICE DECIMAL(6,2), NOTE VARCHAR(20)); CREATE TABLE T2(TITLE VARCHAR(20))");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        etlLogger.removeHandler(handler);
        HTMLSource.writeTmpFiles = true;
        System.setProperty("user.home", home);
    }

    @BeforeEach
    void clear() throws Exception {
        log.clear();
        // Runs after the log is cleared, so each test sees only its own rows and messages.
        sql("DELETE FROM T1; DELETE FROM T2");
    }

    static String write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /**
     * Returns the rows as lines with columns joined by "|", e.g. "Title 7\n". It returns "" when
     * the first result is no result set, as for DELETE. An SQL NULL comes out as "null".
     */
    static String sql(String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection c = DriverManager.getConnection(DB, "sa", ""); Statement s = c.createStatement()) {
            if (s.execute(sql)) {
                ResultSet rs = s.getResultSet();
                while (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        b.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : "\n");
                    }
                }
            }
        }
        return b.toString();
    }

    /**
     * Standard output is restored in finally even when main throws.
     */
    static String main(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try {
            ETLApplication.main(args);
        } finally {
            System.setOut(out);
        }
        return b.toString();
    }

    @Test
    void helpAndNoOptionShowBannerTagAndHelp() {
        // Both -h and running with no option must print the banner, a version tag of the form
        // digits.digits and the help for --connections-file.
        for (String out : new String[]{main("-h"), main()}) {
            assertTrue(out.contains("Your are running valsalia-ETL Tools"), out);
            assertTrue(out.matches("(?s).*Build Version Tag: \\d+\\.\\d+.*"), out);
            assertTrue(out.contains("--connections-file") && out.contains("Define the file to read the configuration from"), out);
        }
    }

    @Test
    void fileRunsEveryProcessIntoH2() throws Exception {
        main("-c", connections, "-f", processes);
        // For id 1 the price text "EUR 11.50" gives 11.50 through [0-9.]+. The note regex finds no
        // digit in "none here", and the column is expected to hold that whole text. Rows are
        // sorted by title because page threads may finish in any order.
        assertEquals("Title 1|11.50|none here\nTitle 2|12.50|none here\nTitle 3|13.50|none here\n",
                sql("SELECT * FROM T1 ORDER BY TITLE"));
        assertEquals("Title 7\nTitle 8\n", sql("SELECT * FROM T2 ORDER BY TITLE"));
        assertTrue(log.contains("process first wrote 3 rows") && log.contains("process second wrote 2 rows"), log::toString);
    }

    @Test
    void processRunsOnlyTheNamedOnesAndLogsUnknownNames() throws Exception {
        // -p takes a comma-separated list of names; an unknown name is only logged, and a process
        // left out (first) writes nothing.
        main("-c", connections, "-f", processes, "-p", "second,nope");
        assertEquals("", sql("SELECT * FROM T1"));
        assertEquals("2\n", sql("SELECT COUNT(*) FROM T2"));
        assertTrue(log.contains("no process nope in " + processes), log::toString);
    }

    @Test
    void rowsStillQueuedWhenThePageThreadsEndAreRead() {
        // The constructor takes the list URL, the item XPath, the id regex and the page template;
        // put adds the one field title.
        HTMLSource source = new HTMLSource(url + "/list1", "//html:li[@class='item']", "\\d+", url + "/d?id=${id}");
        source.put("title", "//html:div[@class='title']", "", 0, "");
        List<Object> titles = new ArrayList<>();
        // Also attached to the root logger for this test only, so the close message reaches the
        // list whichever logger sends it.
        Logger.getLogger("").addHandler(handler);
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                source.execute();
                // Waits until the source says it will close once its threads finish. All three
                // rows must still be readable after that point.
                while (!log.contains("close when all threads done")) {
                    Thread.sleep(10);
                }
                while (source.hasMoreData()) {
                    titles.add(source.getData()[0]);
                }
            });
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        // Sorted because the page threads queue rows in any order.
        assertEquals(List.of("Title 1", "Title 2", "Title 3"), titles.stream().sorted().toList());
    }

    @Test
    void pageWithoutHostGivesEmptyRowsAndTheRunEnds() throws Exception {
        // Removes the server address from the page attribute, so detail URLs such as "d?id=7" have
        // no host.
        String file = write("relative.xml", Files.readString(Path.of(processes)).replace("page=\"" + url + "/", "page=\""));
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> main("-c", connections, "-f", file, "-p", "second"));
        // Each of the two ids still gives a row, with a NULL title, and the run ends within the
        // timeout.
        assertEquals("null\nnull\n", sql("SELECT * FROM T2"));
        assertTrue(log.contains("process second wrote 2 rows"), log::toString);
    }

    @Test
    void targetWithUnknownConnectionFailsBeforeReading() throws Exception {
        String file = write("unknown.xml", Files.readString(Path.of(processes)).replace("connection=\"h2\"", "connection=\"nope\""));
        // Calls ETLProcessList directly; the unknown connection name must raise this SQLException
        // with the exact message below.
        Exception e = assertThrows(java.sql.SQLException.class, () -> ETLProcessList.runAllProcessFromFile(file));
        assertEquals("No connection named nope", e.getMessage());
    }

    @Test
    void optionsOverDefaultsAndMalformedPairsSkipped() {
        // "a=b=c" and "x=" are rejected and logged, while the valid pairs override the defaults.
        main("-o", "BOOK_CURRENCY=EUR,THREADS=3,a=b=c,x=");
        // BASIC_ISO_DATE gives eight digits: year, month and day.
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(yesterday, ETLOptionHashMap.get("CREATEDATE"));
        assertEquals(yesterday + "000000", ETLOptionHashMap.get("VALIDDATE"));
        assertEquals("EUR", ETLOptionHashMap.get("BOOK_CURRENCY"));
        assertEquals("3", ETLOptionHashMap.get("THREADS"));
        // CONCAT was not passed, so "1" is its default.
        assertEquals("1", ETLOptionHashMap.get("CONCAT"));
        assertFalse(ETLOptionHashMap.containsKey("a") || ETLOptionHashMap.containsKey("x"));
        assertTrue(log.contains("could not parse a=b=c") && log.contains("could not parse x="), log::toString);
    }

    @Test
    void licenceFileIsSetAndItsTimerRuns() {
        File licence = dir.resolve("my.licence").toFile();
        main("-l", licence.getPath());
        // -l sets the licence file and starts a daemon thread named "Licence".
        assertEquals(licence, LicenseManager.file);
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Licence") && t.isDaemon()));
        main();
        // Running main without -l sets the file back to .valsalia/license below user.home, which
        // is the temp folder here.
        assertEquals(dir.resolve(".valsalia/license").toFile(), LicenseManager.file);
    }
}

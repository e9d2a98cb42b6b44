package com.valsalia.etl;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Runs the processes of a process file:
 * {@code <processes><process id="x"><source mode="html" .../><target mode="database" .../></process></processes>}.
 */
public class ETLProcessList {

    private static final Logger logger = Logger.getLogger(ETLProcessList.class.getName());

    /**
     * Runs every process of the file in file order.
     */
    public static void runAllProcessFromFile(String file) throws Exception {
        // Each process builds its own source and target from its element.
        for (Element process : read(file).getRootElement().elements("process")) {
            run(process, logger, null, null);
        }
    }

    /**
     * Runs the processes named in process (comma separated) in that order. A null source or
     * target means the process's own; a name the file lacks is logged and skipped.
     */
    public static void runProcessFromFile(String file, String process, Logger logger, ETLSource source, ETLTarget target) throws Exception {
        Document document = read(file);
        // Ids are not trimmed, so "a, b" looks for the ids "a" and " b".
        for (String id : process.split(",")) {
            Element e = (Element) document.selectSingleNode("/processes/process[@id='" + id + "']");
            if (e == null) {
                logger.log(Level.SEVERE, "no process {0} in {1}", new Object[]{id, file});
            } else {
                run(e, logger, source, target);
            }
        }
    }

    private static Document read(String file) throws DocumentException {
        return new SAXReader().read(new File(file));
    }

    /**
     * Opens the target for the source's fields, executes the source and writes every row it
     * gives until it has no more data. A row the target refuses is logged and the run goes on.
     */
    private static void run(Element process, Logger logger, ETLSource source, ETLTarget target) throws Exception {
        String id = process.attributeValue("id");
        // A passed source or target is reused for every listed process and opened and closed once
        // per process.
        source = source != null ? source : ETLSource.getInstance(process.element("source"));
        target = target != null ? target : ETLTarget.getInstance(process.element("target"));
        logger.log(Level.INFO, "start process {0}", id);
        int rows = 0;
        // The open is outside the try, so a target that fails to open is not closed.
        target.open(source.getFields());
        try {
            source.execute();
            while (source.hasMoreData()) {
                Object[] row = source.getData();
                try {
                    target.write(row);
                    // Only written rows are counted; a refused row is logged below and left out of
                    // the count.
                    rows++;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "could not write " + Arrays.toString(row), ex);
                }
            }
        } finally {
            // Runs when the source throws too; the exception then reaches the caller and the final
            // log line is skipped.
            target.close();
        }
        logger.log(Level.INFO, "process {0} wrote {1} rows", new Object[]{id, rows});
    }
}

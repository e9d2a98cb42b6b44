/*
 * Scrapes HTML pages as an ETL source. execute fetches the list page at url, takes the trimmed
 * text of each node matching xpath, optionally narrows it to the first regex match and substitutes
 * it for ${id} in the page template to build detail URLs. It then starts a background thread
 * running readPages, which creates one worker per detail URL; each worker fetches its page,
 * applies every field's xpath and regex, and puts one row on a bounded queue that getData drains.
 * hasMoreData compares rows taken against the number of detail URLs, so execute must run before
 * the consumer loop. read and save map the configuration to and from dom4j elements.
 */
package com.valsalia.etl;

import com.valsalia.http.HttpClientFactory;
import com.valsalia.util.ThreadList;
import com.valsalia.util.XMLTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.SAXException;

public class HTMLSource extends ETLSource {

    /**
     * Static, so it affects every instance; when true, each parsed document, list page and detail
     * pages alike, is passed to XMLTools.writeTempXMLFile.
     */
    public static boolean writeTmpFiles = true;
    /**
     * One client shared by execute and by every page worker of this source.
     */
    private final DefaultHttpClient client = HttpClientFactory.getClient();
    private ArrayList<String> pageUrlList = new ArrayList<String>();
    /**
     * Stays null until execute gets past the list page, so a failed list fetch leaves hasMoreData
     * false.
     */
    private LinkedBlockingQueue<Object[]> data;
    private boolean moreData = false;
    /**
     * Incremented by getData for each row taken; hasMoreData compares it with pageUrlList.size().
     */
    private int rowsTaken = 0;
    public String url;
    public String xpath;
    public String regex;
    public String page;
    /**
     * Keyed by field name; row slots follow this map's iteration order, which getFields also
     * follows, so slot i of a row belongs to field i.
     */
    public HashMap<String, HTMLSourceField> fields;

    /**
     * Runs on the thread started by execute: it builds one worker per detail URL, collects them in
     * a ThreadList and then waits in tl.join.
     */
    private void readPages() {
        ThreadList tl=new ThreadList();

        for (final String pageUrl : pageUrlList) {

            moreData = true;

            Runnable r = new Runnable() {

                @Override
                public void run() {
                    //read the page
                    Object[] row = new Object[fields.size()];

                    // Skip when there is no data queue
                    if (data != null) {
                        HttpGet request = new HttpGet(pageUrl);
                        try {
                            Logger.getAnonymousLogger().info("read " + pageUrl);
                            HttpResponse response = client.execute(request);
                            Document document = XMLTools.parseHtml(response.getEntity().getContent());

                            // Optionally write the parsed page to a temp file
                            if (writeTmpFiles) {
                                XMLTools.writeTempXMLFile(document);
                            }

                            int i = 0;
                            // i advances for every field, whether matched or not, so slots stay
                            // aligned with getFields.
                            for (HTMLSourceField e : fields.values()) {
                                Node node = document.selectSingleNode(e.xpath);
                                if (node != null) {
                                    String s = node.getText().trim();
                                    // Filter the regex
                                    if (s.length() > 0 && e.regex.length() > 0) {
                                        Pattern p = Pattern.compile(e.regex, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
                                        Matcher m = p.matcher(s);
                                        if (m.find()) {
                                            s = m.group();
                                        }
                                    }

                                    row[i] = s;
                                }
                                i++;
                            }

                        } catch (SAXException ex) {
                            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (DocumentException ex) {
                            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IllegalStateException ex) {
                            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            // Aborting in finally releases the request's connection whether or not
                            // the page was read successfully.
                            request.abort();
                        }

                        // Put the row to the blocking data
                        try {
                            Logger.getAnonymousLogger().info("write " + objectsToString(row));
                            // put blocks while the queue already holds 10 rows, so workers wait
                            // until getData takes some.
                            data.put(row);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            };

            if (data != null) {
                // One thread per detail URL, so a list page with 50 matching nodes creates 50
                // threads.
                tl.add(new Thread(r));
            }

        }

        // Wait until all threads are finished
        tl.join();

        // When all threads are finished no more rows are queued; hasMoreData counts those left
        Logger.getAnonymousLogger().info("close when all threads done");
        moreData = false;

    }

    @Override
    public SourceField[] getFields() {
        // Only names are passed on, in the same order readPages fills rows; types and formats are
        // not.
        return fields.values().stream().map(f -> new SourceField(f.name)).toArray(SourceField[]::new);
    }

    @Override
    public void read(Element e) {
        url = e.attributeValue("url");
        xpath = e.attributeValue("xpath");
        regex = e.attributeValue("regex");
        page = e.attributeValue("page");
        // Every child element becomes a field: its type attribute must parse as an int or read
        // throws NumberFormatException, and a repeated id replaces the earlier field.
        for (Element fe : e.elements()) {
            String id = fe.attributeValue("id");
            String fxpath = fe.attributeValue("xpath");
            String fregex = fe.attributeValue("regex");
            int type = Integer.parseInt(fe.attributeValue("type"));
            String format = fe.attributeValue("format");
            fields.put(id, new HTMLSourceField(id, fxpath, fregex, type, format));
        }
    }

    @Override
    public boolean hasMoreData() {
        // With 3 detail URLs this is true after 0, 1 and 2 getData calls and false after the
        // third; before execute, or after a failed list fetch, data is null and it is false.
        return data != null && rowsTaken < pageUrlList.size();
    }

    /**
     * Per-column settings; name is both the key in fields and the id attribute written by save.
     */
    public class HTMLSourceField {

        public String name;
        public String xpath;
        public String regex;
        public int type;
        public String format;

        public HTMLSourceField(String label, String xpath, String regex, int type, String format) {
            this.name = label;
            this.xpath = xpath;
            this.regex = regex;
            this.type = type;
            this.format = format;
        }
    }

    /**
     * Starts with no fields; put or read adds them.
     */
    public HTMLSource(String url, String xpath, String regex, String page) {
        this.url = url;
        this.xpath = xpath;
        this.regex = regex;
        this.page = page;
        this.fields = new HashMap<String, HTMLSourceField>();
    }

    /**
     * With an empty regex, execute compiles no pattern for the list page and keeps each node's
     * full text.
     */
    public HTMLSource() {
        this("", "", "", "");
    }

    /**
     * A second put with the same label replaces the earlier field.
     */
    public void put(String label, String xpath, String regex, int type, String format) {
        HTMLSourceField sourceElement = new HTMLSourceField(label, xpath, regex, type, format);
        fields.put(label, sourceElement);
    }

    @Override
    public Element save(Element r) {
        // The first existing source child is removed and rebuilt from scratch, so saving twice
        // still leaves one source element.
        Element e = r.element("source");
        if (e != null) {
            r.remove(e);
        }

        e = r.addElement("source");
        e.addAttribute("mode", "html");

        e.addAttribute("url", url);
        e.addAttribute("xpath", xpath);
        e.addAttribute("regex", regex);
        e.addAttribute("page", page);
        for (HTMLSourceField fe : fields.values()) {

            Element fieldElement = (Element) e.selectSingleNode("field[@id='" + fe.name + "']");
            if (fieldElement == null) {
                fieldElement = e.addElement("field");
            }

            fieldElement.addAttribute("id", fe.name);
            fieldElement.addAttribute("xpath", fe.xpath);
            fieldElement.addAttribute("regex", fe.regex);
            // Stored as decimal text so read can parse it back with Integer.parseInt.
            fieldElement.addAttribute("type", String.valueOf(fe.type));
            fieldElement.addAttribute("format", fe.format);
        }

        return e;
    }

    @Override
    public void execute() {
        // Compile the regex
        Pattern p = regex.length() > 0 ? Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE) : null;

        // Only the list page is fetched here; detail pages are fetched later by the workers, each
        // with its own HttpGet.
        HttpGet request = new HttpGet(url);
        try {
            HttpResponse response = client.execute(request);

            // Convert HTML into XHTML
            InputStream i = response.getEntity().getContent();
            Document document = XMLTools.parseHtml(i);

            if (writeTmpFiles) {
                XMLTools.writeTempXMLFile(document);
            }

            // Each matching node yields one detail URL, in document order; text "  A17 " becomes
            // "A17", and page "item/${id}" gives "item/A17", with every ${id} replaced.
            for (Node f : document.selectNodes(xpath)) {

                String s = f.getText().trim();

                if( s.length() > 0 && p != null) {

                    Matcher m=p.matcher(s);                            
                    if(m.find()) {
                        s = m.group();
                    }
                }

                String detailPage = page.replace("${id}", s);
                pageUrlList.add(detailPage);
            }

            // Capacity 10 keeps page threads from running far ahead of the consumer. hasMoreData
            // is true from here until a row per detail URL has been taken.
            data = new LinkedBlockingQueue<Object[]>(10);
            moreData = true;

            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    readPages();
                }
            });
            // readPages runs on its own thread, so execute returns once the list page is processed
            // and the consumer can call getData while pages are still loading.
            t.start();

        } catch (SAXException ex) {
            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
        } catch (DocumentException ex) {
            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalStateException ex ) {
            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Aborting after the list page has been parsed releases its connection.
            request.abort();
        }

    }

    @Override
    public Object[] getData() {
        Object[] object = null;
        try {
            // take blocks until a worker queues a row, so calling getData when hasMoreData is
            // false can wait indefinitely; on interrupt, null is returned and rowsTaken is
            // unchanged.
            object = data.take();
            rowsTaken++;
            Logger.getAnonymousLogger().info("read " + objectsToString(object));
        } catch (InterruptedException ex) {
            Logger.getLogger(HTMLSource.class.getName()).log(Level.SEVERE, null, ex);
        }

        return object;
    }

    /**
     * Appends each element followed by ';', with nulls printed as "null": {"a", null} gives
     * "a;null;".
     */
    public static String objectsToString(Object[] data) {
        StringBuilder b = new StringBuilder();
        for (Object o : data) {
            b.append(o).append(";");
        }
        return b.toString();
    }

}

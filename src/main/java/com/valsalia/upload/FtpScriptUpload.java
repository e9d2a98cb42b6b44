package com.valsalia.upload;

import com.valsalia.util.Settings;

import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FtpScriptUpload uploads a chart image and its preview to the server by
 * running the command line ftp client with a script.
 */
public class FtpScriptUpload extends Upload {
    private static final Logger logger = Logger.getLogger(
            FtpScriptUpload.class.getName());
    public FtpScriptUpload(RenderedImage[] image) {
        super(image);
    }

    @Override
    public String[] getUrlFromUpload(File fullChart, File previewChart) {
        String host = Settings.get("ChartExport", "host");
        String directory = Settings.get("ChartExport", "directory");
        String username = Settings.get("ChartExport", "username");
        String pasword = Settings.get("ChartExport", "password");
        // Each line is one ftp command: log in, switch to binary so the PNG bytes are not altered,
        // upload both files into the configured directory under their local names, then quit.
        String command = "user "  +username+" "  +pasword+"\n"
                +"binary"+"\n"
                +"put " +fullChart.getAbsolutePath()   + " " +directory+"/"+fullChart.getName()+"\n"
                +"put " +previewChart.getAbsolutePath()   + " " +directory+"/"+previewChart.getName()+"\n"
                +"quit" +"\n";
        
        try {
            String[] cmd;
            // -n stops ftp from logging in by itself, so the "user" line in the script does it; -i
            // turns off the prompt per file.
            cmd = new String[]{"ftp", "-i", "-n", String.valueOf(host)};
            // ftp reports a failed command (a refused login too) on standard output, so that
            // stream carries the error lines along with standard error
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // the script is fed to ftp's standard input, no shell involved
            Writer script = new OutputStreamWriter(p.getOutputStream());
            script.write(command);
            // Closing stdin ends the script, so ftp reaches "quit" and exits instead of waiting
            // for more input.
            script.close();
            // Blocks until the ftp client exits. ftp exits with 0 even when a command failed;
            // with -n and a script it prints nothing unless something went wrong.
            if (p.waitFor() == 0 && p.getInputStream().available() == 0) {
                logger.info("upload succeed");
            } else {
                logger.severe("upload failed");
                BufferedReader errors = new BufferedReader(
                        new InputStreamReader(p.getInputStream())
                );
                // Logs only the output lines already buffered and does not wait for more.
                while (errors.ready()) {
                    logger.log(Level.SEVERE, errors.readLine());
                }
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(FtpScriptUpload.class.getName())
                    .log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(FtpScriptUpload.class.getName())
                    .log(Level.SEVERE, null, ex);
        }

        // The URLs are built from the settings alone, so they come back even when the upload
        // failed.
        String[] urlStr = new String[2];
        urlStr[0] = host+"/"+directory+"/"+fullChart.getName();
        urlStr[1] = host+"/"+directory+"/"+previewChart.getName();
        return urlStr;
    }

}

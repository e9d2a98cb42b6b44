/*
 * Sends a full chart file and its preview over SFTP with sshj, using the host, directory and
 * password login read from the SFtpUpload settings section, then returns a path for each built
 * from host, directory and file name. The nested try/finally blocks close the SFTP channel before
 * the SSH connection is dropped, and an IOException is logged rather than thrown, so the returned
 * paths do not depend on whether the transfer succeeded.
 */
package com.valsalia.upload;

import com.valsalia.util.Settings;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.FileSystemFile;

/**
 * SFtpUpload uploads a chart image to the server over SFTP.
 */
public class SFtpUpload extends Upload {

    public SFtpUpload(RenderedImage[] image) {
        super(image);
    }

    @Override
    public String[] getUrlFromUpload(File fullChart, File previewChart) {
        String host = Settings.get("SFtpUpload", "host");
        String directory = Settings.get("SFtpUpload", "directory");
        String username = Settings.get("SFtpUpload", "username");
        String pasword = Settings.get("SFtpUpload", "password");
        try {
            SSHClient ssh = new SSHClient();
            // Host keys are checked against the user's known hosts file, so connecting to a server
            // not listed there ends in an IOException.
            ssh.loadKnownHosts();
            try {
                ssh.connect(host);
                ssh.authPassword(username,pasword);
                final SFTPClient sftp = ssh.newSFTPClient();
                try {
                    final FileSystemFile fileToUpload = new FileSystemFile(fullChart);
                    // The full chart and its preview are sent; each file keeps its local name
                    // inside the directory.
                    sftp.put(fileToUpload, directory);
                    sftp.put(new FileSystemFile(previewChart), directory);
                } finally {
                    // Runs even when a put throws, and always before the outer finally
                    // disconnects.
                    sftp.close();
                }
            } finally {
                ssh.disconnect();
            }
        } catch (IOException ex) {
            Logger.getLogger(SFtpUpload.class.getName()).log(Level.SEVERE, null, ex);
        }
        // For example, host h, directory charts and file a.png give h/charts/a.png, with no scheme
        // or port added.
        String[] urlStr = new String[2];
        urlStr[0] = host+"/"+directory+"/"+fullChart.getName();
        urlStr[1] = host+"/"+directory+"/"+previewChart.getName();
        return urlStr;
    }

}

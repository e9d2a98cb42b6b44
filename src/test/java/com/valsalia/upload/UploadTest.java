/*
 * Runs SFtpUpload and FtpScriptUpload against an embedded SSH server and a fake FTP server. Both
 * servers are bound to loopback and accept only the user chart with the password secret. start
 * points user.home at a temporary folder, starts the servers and writes a known_hosts entry there.
 * Before each upload, settings writes the upload properties into that home. A handler on the two
 * upload classes' loggers collects each record's message and throwable into log, which tests read
 * to tell success from failure. Each test uploads a chart and its smaller preview, then checks and
 * removes what reached the server.
 */
package com.valsalia.upload;

import static org.junit.jupiter.api.Assertions.*;

import com.valsalia.util.Settings;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.security.KeyPair;
import java.util.*;
import java.util.logging.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.core.session.*;
import org.mockftpserver.core.socket.ServerSocketFactory;
import org.mockftpserver.fake.*;
import org.mockftpserver.fake.filesystem.*;

/** Both uploads against an SFTP server on port 22 and an FTP server on port 21 of loopback. */
class UploadTest {
    @TempDir static Path home;
    static String oldHome;
    static SshServer sshd;
    static FakeFtpServer ftp;
    /**
     * Keeps FTP files in memory, so tests can list, read and delete uploads without touching disk.
     */
    static final UnixFakeFileSystem ftpFiles = new UnixFakeFileSystem();
    static final List<String> log = new ArrayList<>();
    static final Handler handler = new Handler() {
        // A record without a throwable ends in " null", as in "upload succeed null".
        public void publish(LogRecord r) { log.add(r.getMessage() + " " + r.getThrown()); }
        public void flush() { }
        public void close() { }
    };
    static final List<Logger> loggers = List.of(Logger.getLogger(SFtpUpload.class.getName()),
            Logger.getLogger(FtpScriptUpload.class.getName())); // held: loggers are weakly kept
    /**
     * Binds each server socket to the loopback address with a backlog of 50.
     */
    static final ServerSocketFactory LOOPBACK =
            port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    /**
     * The chart is 40 pixels wide and its preview is 8, so the width of a stored image tells which
     * one it is.
     */
    final BufferedImage[] chart = {new BufferedImage(40, 30, 1), new BufferedImage(8, 6, 1)};

    @BeforeAll
    static void start() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((u, p, s) -> "chart".equals(u) && "secret".equals(p));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // SFTP clients see the sftp folder under the temporary home as their root, so the charts
        // directory is home/sftp/charts.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.resolve("sftp")));
        Files.createDirectories(home.resolve("sftp/charts"));
        sshd.start();
        // The server's generated public key is written into the temporary home's known_hosts under
        // the name localhost, the host the settings use.
        KeyPair key = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
        Files.createDirectories(home.resolve(".ssh"));
        Files.writeString(home.resolve(".ssh/known_hosts"),
                "localhost " + PublicKeyEntry.toString(key.getPublic()) + "\n");

        ftp = new FakeFtpServer() {
            { serverSocketFactory = LOOPBACK; }

            @Override
            protected Session createSession(Socket socket) {
                Session session = super.createSession(socket);
                try { // the passive data socket listens on loopback only as well
                    // The session keeps its own socket factory in a private field, so it is
                    // replaced by reflection; a missing field becomes an IllegalStateException
                    // that stops setup.
                    Field f = DefaultSession.class.getDeclaredField("serverSocketFactory");
                    f.setAccessible(true);
                    f.set(session, LOOPBACK);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return session;
            }
        };
        ftp.setServerControlPort(21);
        ftpFiles.add(new DirectoryEntry("/charts"));
        ftp.setFileSystem(ftpFiles);
        ftp.addUserAccount(new UserAccount("chart", "secret", "/"));
        ftp.start();
        // Added last, so no record from setup reaches the log.
        loggers.forEach(l -> l.addHandler(handler));
    }

    @AfterAll
    static void stop() throws IOException {
        loggers.forEach(l -> l.removeHandler(handler));
        ftp.stop();
        sshd.stop(true);
        System.setProperty("user.home", oldHome);
    }

    /** Writes both sections of ETLTools.properties with that password and loads them. */
    static void settings(String password) throws IOException {
        StringBuilder s = new StringBuilder();
        for (String section : new String[]{"ChartExport", "SFtpUpload"}) {
            s.append(section).append(".host=localhost\n").append(section).append(".directory=charts\n")
                    .append(section).append(".username=chart\n")
                    .append(section).append(".password=").append(password).append('\n');
        }
        Files.writeString(Settings.getStandardConfigFile("ETLTools.properties").toPath(), s);
        Settings.getInstance("ETLTools");
        // Cleared after loading, so the log holds only the upload's records.
        log.clear();
    }

    @Test
    void sftpUploadPutsTheChartAndItsPreview() throws Exception {
        settings("secret");
        String[] urls = new SFtpUpload(chart).upload();
        for (int i = 0; i < 2; i++) {
            // Each URL is localhost/charts/ plus the stored name, so removing that prefix locates
            // the file on the server side.
            Path put = home.resolve("sftp/charts").resolve(urls[i].substring("localhost/charts/".length()));
            assertEquals(i == 0 ? 40 : 8, ImageIO.read(put.toFile()).getWidth(), urls[i]);
            // Deleted so that the wrong-password test, which expects an empty folder, does not
            // depend on test order.
            Files.delete(put);
        }
    }

    @Test
    void sftpWrongPasswordIsLoggedAndUrlsComeBack() throws Exception {
        settings("wrong");
        // A failed login still returns the URLs, and the failure is only logged.
        String[] urls = new SFtpUpload(chart).upload();
        assertTrue(urls[0].matches("localhost/charts/chart\\d+\\.png"), urls[0]);
        assertTrue(log.toString().contains("UserAuthException"), log.toString());
        assertEquals(0, home.resolve("sftp/charts").toFile().list().length);
    }

    @Test
    void ftpUploadSendsBothCharts() throws Exception {
        settings("secret");
        String[] urls = new FtpScriptUpload(chart).upload();
        assertEquals(List.of("upload succeed null"), log);
        List<String> names = ftpFiles.listNames("/charts");
        // Every URL names one file in /charts, and every file there has a URL.
        assertEquals(Set.of(urls), names.stream().map(n -> "localhost/charts/" + n).collect(Collectors.toSet()));
        Set<Integer> widths = new HashSet<>();
        for (String n : names) {
            FileEntry f = (FileEntry) ftpFiles.getEntry("/charts/" + n);
            widths.add(ImageIO.read(f.createInputStream()).getWidth());
            // Removed so the refused-login test finds /charts empty.
            ftpFiles.delete("/charts/" + n);
        }
        assertEquals(Set.of(40, 8), widths, "binary PNGs of chart and preview");
    }

    @Test
    void ftpRefusedLoginLogsTheClientsErrors() throws Exception {
        settings("wrong");
        String[] urls = new FtpScriptUpload(chart).upload();
        assertTrue(urls[1].matches("localhost/charts/chart\\d+_preview\\.png"), urls[1]);
        assertEquals("upload failed null", log.get(0));
        assertTrue(log.contains("Login failed. null"), log.toString());
        assertTrue(ftpFiles.listNames("/charts").isEmpty());
    }
}

/*
 * Standalone tool that writes the DDL of database functions to a SQL file. It loads a connection
 * file, gets a connection by name, lists the function names of one owner from all_functions, and
 * for each name fetches its DDL with dbms_metadata.get_ddl on a second connection from the same
 * ETLConnection. Each entry is "--" and the name, immediately followed by the DDL, a ';' and a
 * newline.
 */
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.DocumentException;

public class extractSchema {    
    /**
     * Arguments are ignored; input file, connection name, owner and output path are fixed in the
     * code.
     */
    public static void main(String[] args) throws ClassNotFoundException, Exception {       
        FileWriter writer = null;
        
        try {
            writer = new FileWriter("/tmp/fsetl_FUNCTION.sql");
            Statement statement;
            PreparedStatement statement2;
            ResultSet rs, rs2       ;
            // Config and SQL failures are logged here, so the writer is still flushed and closed
            // with whatever was already written.
            try {
                ETLConnectionMap.readFromFile( new File("/home/user/database.xml") );
                ETLConnection etlConnection = ETLConnectionMap.get("FxF Union Bank");
                Connection con = etlConnection.getConnection();
                statement = con.createStatement();
                rs = statement.executeQuery("select function_name from all_functions where owner='FSETL'");
                
                while( rs.next() ) {
                    writer.append("--").append( rs.getString(1) );
                    // rs is still being read on con, so each DDL query runs on a separate
                    // connection, released after every name.
                    Connection con2 = etlConnection.getConnection();
                    // Only the function name is bound as a parameter; object type and owner are
                    // literals in the query.
                    statement2 = con2.prepareStatement("select dbms_metadata.get_ddl('FUNCTION',?,'FSETL') from dual");
                    statement2.setString(1, rs.getString(1));
                    rs2 = statement2.executeQuery();
                    while( rs2.next() ) {
                        writer.append( rs2.getString(1) ).append(";");
                        writer.append( "\n" );
                        
                        // Flushing after each row keeps the output written so far if a later
                        // function fails.
                        writer.flush();
                    }
                    rs2.close();
                    statement2.close();
                    etlConnection.release(con2);
                }
                rs.close();
                statement.close();
                etlConnection.release(con);
                
            } catch (DocumentException ex) {
                Logger.getLogger(extractSchema.class.getName()).log(Level.SEVERE, null, ex);
            } catch (MalformedURLException ex) {
                Logger.getLogger(extractSchema.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(extractSchema.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SQLException ex) {
                Logger.getLogger(extractSchema.class.getName()).log(Level.SEVERE, null, ex);
            }
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            Logger.getLogger(extractSchema.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // writer is null only when the FileWriter could not be created; otherwise finally
                // closes it whether or not an earlier step failed.
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(extractSchema.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
}

/*
 * Connects over JDBC to an HSQLDB server on localhost, using the database name and credentials
 * given as arguments, and sends SHUTDOWN to stop it.
 */
package com.novell.rolemap.build;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class HSQLShutdown {

    public static void main(String[] args) {

        try {
            String dbname = "";
            String user = "";
            String pwd = "";
            // At least a database name and a user are required, while the password is optional and
            // stays empty when omitted.
            if (args.length > 1)  {
                dbname = args[0];
                user = args[1];
                if (args.length > 2) pwd = args[2];
            }
            else {
                System.out.println("Usage: dbname username password");
                System.exit(1);
            }

            // Loads the HSQLDB driver class so DriverManager can resolve the jdbc:hsqldb URL.
            Class.forName("org.hsqldb.jdbcDriver" );
            String url = "jdbc:hsqldb:hsql://localhost/" + dbname;

            // connect to the running HSQLDB server on localhost
            Connection con = DriverManager.getConnection(url,user,pwd);

            String sql = "SHUTDOWN";
            Statement stmt = con.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
            System.out.println("The database was shutdown successfully.");          
        }
        catch(Exception e) {
            // Any failure, such as an unreachable server or rejected credentials, is only printed,
            // and the program still ends normally.
            e.printStackTrace();
        }
    }
}

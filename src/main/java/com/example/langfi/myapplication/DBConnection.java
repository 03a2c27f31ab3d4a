package com.example.langfi.myapplication;

import android.content.Context;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnection {

    public DBConnection(Context context) {
    }

    // Runs one statement on the server load_data reads from; a failure reaches the caller's catch
    public void execute(String sql) throws SQLException, ClassNotFoundException {
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        Connection conn = DriverManager.getConnection("jdbc:jtds:sqlserver://db.example;"
                + "databaseName=DB_NAME;user=DB_USER;password=DB_PASSWORD;");
        try {
            conn.createStatement().executeUpdate(sql);
        } finally {
            conn.close();
        }
    }
}

// Stand-in for the app's SQL Server, which can't be had here: it speaks just enough TDS 7.1 on
// 127.0.0.1:1433 for jTDS 1.3.1 (login, SQL batches, rows, update counts, errors) and hands every
// statement, as written, to an in-memory H2 database in MSSQLServer mode. Logins are not checked.
package stubs;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.sql.*;
import java.util.Arrays;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_16LE;

public class SqlServerStub {
    static final byte[] COLLATION = {9, 4, (byte) 0xD0, 0, 0x34};
    static ServerSocket server;

    /** Empties the database, runs the given SQL files on it, and starts listening once. */
    public static synchronized Connection start(String... sqlFiles) throws Exception {
        Connection db = connect();
        Statement st = db.createStatement();
        st.execute("drop all objects");
        for (String file : sqlFiles) st.execute(new String(Files.readAllBytes(Paths.get(file))));
        if (server == null) {
            server = new ServerSocket(1433, 50, InetAddress.getLoopbackAddress());
            Thread t = new Thread(SqlServerStub::accept);
            t.setDaemon(true);
            t.start();
        }
        return db;
    }

    static Connection connect() throws SQLException {
        return new org.h2.Driver().connect("jdbc:h2:mem:DB_NAME;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", new Properties());
    }

    static void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            }
        } catch (IOException e) {
        }
    }

    static void serve(Socket s) {
        try (Socket socket = s; Connection db = connect()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteBuffer b = ByteBuffer.allocate(1 << 22).order(ByteOrder.LITTLE_ENDIAN);
            while (true) {
                byte[] header = new byte[8], request = new byte[0];
                do { // a request may span packets: join them until the last-packet bit
                    in.readFully(header);
                    int at = request.length;
                    request = Arrays.copyOf(request, at + ((header[2] & 255) << 8 | header[3] & 255) - 8);
                    in.readFully(request, at, request.length - at);
                } while ((header[1] & 1) == 0);
                b.clear();
                if (header[0] == 0x10) login(b);
                else if (header[0] == 1) batch(db, new String(request, UTF_16LE), b);
                else done(b, 0, 0);
                send(out, b);
            }
        } catch (IOException | SQLException e) { // the client closed the socket
        }
    }

    static void login(ByteBuffer b) {
        String name = "H2 stand-in";
        b.put((byte) 0xE3).putShort((short) 8).put((byte) 7).put((byte) 5).put(COLLATION).put((byte) 0);
        b.put((byte) 0xAD).putShort((short) (10 + 2 * name.length())).put((byte) 1).putInt(0x01000071);
        b.put((byte) name.length()).put(name.getBytes(UTF_16LE)).putInt(0);
        done(b, 0, 0);
    }

    // jTDS joins its own statements with CRLF: SETs of session options are no-ops here,
    // everything else goes to H2, which knows no @@MAX_PRECISION (38 on SQL Server)
    static void batch(Connection db, String sql, ByteBuffer b) {
        String[] statements = sql.split("\r\n");
        for (int i = 0; i < statements.length; i++) {
            int more = i < statements.length - 1 ? 1 : 0;
            if (statements[i].regionMatches(true, 0, "SET ", 0, 4)) {
                done(b, more, 0);
                continue;
            }
            try (Statement st = db.createStatement()) {
                boolean query = st.execute(statements[i].replace("@@MAX_PRECISION", "38"));
                done(b, more | 0x10, query ? rows(st.getResultSet(), b) : st.getUpdateCount());
            } catch (SQLException e) {
                String m = e.getMessage();
                b.put((byte) 0xAA).putShort((short) (12 + 2 * m.length())).putInt(50000).put((byte) 1).put((byte) 16);
                b.putShort((short) m.length()).put(m.getBytes(UTF_16LE)).put((byte) 0).put((byte) 0).putShort((short) 1);
                done(b, more | 2, 0);
            }
        }
    }

    // Integers go as INTN, everything else as nvarchar text, which jTDS converts on get
    static int rows(ResultSet rs, ByteBuffer b) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount(), count = 0;
        b.put((byte) 0x81).putShort((short) columns);
        for (int c = 1; c <= columns; c++) {
            b.putShort((short) 0).putShort((short) 1);
            if (md.getColumnType(c) == Types.INTEGER) b.put((byte) 0x26).put((byte) 4);
            else b.put((byte) 0xE7).putShort((short) 8000).put(COLLATION);
            String name = md.getColumnLabel(c);
            b.put((byte) name.length()).put(name.getBytes(UTF_16LE));
        }
        for (; rs.next(); count++) {
            b.put((byte) 0xD1);
            for (int c = 1; c <= columns; c++) {
                String v = rs.getString(c);
                if (md.getColumnType(c) == Types.INTEGER) {
                    if (v == null) b.put((byte) 0);
                    else b.put((byte) 4).putInt(rs.getInt(c));
                } else if (v == null) b.putShort((short) -1);
                else b.putShort((short) (2 * v.length())).put(v.getBytes(UTF_16LE));
            }
        }
        return count;
    }

    static void done(ByteBuffer b, int status, int count) {
        b.put((byte) 0xFD).putShort((short) status).putShort((short) 0).putInt(count);
    }

    static void send(OutputStream out, ByteBuffer b) throws IOException {
        for (int at = 0, n; at < b.position(); at += n) {
            n = Math.min(32000, b.position() - at);
            int last = at + n == b.position() ? 1 : 0;
            out.write(new byte[] {4, (byte) last, (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, 1, 0});
            out.write(b.array(), at, n);
        }
        out.flush();
    }
}

package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * The environment of the tasks: settings, config files and the database.
 */
public class IMEnv extends IMEnvBase
{
    /** The archive's settings: $ARCHIVE_VAR/archive.cfg. */
    public static final String ARCHIVE_CONF = getEnv("ARCHIVE_VAR") + "/archive.cfg";

    /** Each thread's connection (callers never close it); those of ended threads are closed. */
    private static final Map<Thread, Connection> m_connections = new HashMap<Thread, Connection>();

    /**
     * The calling thread's connection to MariaDB (settings DB_URL, DB_USER, DB_PASSWORD; default the local
     * server's database taskd). It is opened on first use, and again where it was closed or broke. Callers do
     * not close it.
     *
     * @return the connection
     * @throws SQLException where the database cannot be reached
     */
    public static Connection getDB() throws SQLException
    {
        // Connections are keyed by Thread, so each thread only ever gets its own connection.
        Thread me = Thread.currentThread();
        Connection db;
        synchronized (m_connections) {
            db = m_connections.get(me);
        }
        // A stored connection is reused only if it answers within 5 seconds. Otherwise a new one
        // replaces it.
        if (db != null && db.isValid(5))
            return db;
        // Connect outside the lock, so a slow connect does not block other threads' lookups.
        db = DriverManager.getConnection(setting("DB_URL", "jdbc:mariadb://localhost:3306/taskd"),
                setting("DB_USER", "taskd"), setting("DB_PASSWORD", "taskd"));
        synchronized (m_connections) {
            for (Iterator<Map.Entry<Thread, Connection>> it = m_connections.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Thread, Connection> e = it.next();
                // Close this thread's old connection and those of ended threads before storing the
                // new one, so the map does not grow with dead threads.
                if (e.getKey() == me || !e.getKey().isAlive()) {
                    try {
                        e.getValue().close();
                    } catch (SQLException ex) {
                        // it is gone anyway
                    }
                    it.remove();
                }
            }
            m_connections.put(me, db);
        }
        return db;
    }

    private static String setting(String name, String def)
    {
        String value = getEnv(name);
        // An empty setting counts as unset, so the default applies.
        return value == null || value.isEmpty() ? def : value;
    }

    /**
     * @param file a KEY=value file
     * @param key  the key
     * @return its value, or null where the file does not have it
     */
    public static String getConfigProperty(String file, String key)
    {
        return getConfigProperty(new String[] {file}, key, null);
    }

    /**
     * @param file a KEY=value file
     * @param key  the key
     * @param def  the value where the file does not have it
     * @return the value
     */
    public static String getConfigProperty(String file, String key, String def)
    {
        return getConfigProperty(new String[] {file}, key, def);
    }

    /**
     * @param files KEY=value files, the first that has the key counts
     * @param key   the key
     * @param def   the value where none has it
     * @return the value
     */
    public static String getConfigProperty(String[] files, String key, String def)
    {
        // Each call reads the files again; nothing is cached. The first file where the key is
        // present wins, even with an empty value.
        for (String file : files) {
            IMProperties props = new IMProperties();
            props.recRead(file);
            String value = props.getProperty(key);
            if (value != null)
                return value;
        }
        return def;
    }

    /** Writes a debug line to the daemon's log. @param msg the message */
    public static void debugLog(String msg)
    {
        Helper.DEBUG(msg);
    }
}

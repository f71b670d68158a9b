// Stand-in for Room 1.x support-sqlite (android.arch.persistence.db, served only as an AAR): called members only,
// the values to bind into a compiled SQL statement or query (1-based indexes).
package android.arch.persistence.db;

public interface SupportSQLiteProgram {
    void bindNull(int index);
    void bindLong(int index, long value);
    void bindDouble(int index, double value);
    void bindString(int index, String value);
    void bindBlob(int index, byte[] value);
}

// Stand-in for Room 1.x support-sqlite (android.arch.persistence.db, served only as an AAR): called members only,
// a compiled SQL statement.
package android.arch.persistence.db;

public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    /** Runs an UPDATE or DELETE; returns the rows changed. */
    int executeUpdateDelete();

    /** Runs an INSERT; returns the new row id, or -1. */
    long executeInsert();

    void clearBindings();
}

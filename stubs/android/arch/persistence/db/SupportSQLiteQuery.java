// Stand-in for Room 1.x support-sqlite (android.arch.persistence.db, served only as an AAR): called members only,
// a query with its SQL and the way to bind its arguments.
package android.arch.persistence.db;

public interface SupportSQLiteQuery {
    String getSql();

    void bindTo(SupportSQLiteProgram program);
}

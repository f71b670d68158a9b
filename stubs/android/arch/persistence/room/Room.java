// Stand-in for Room 1.x runtime (android.arch.persistence.room, served only as an AAR): called members only,
// makes the builder of a database whose generated class is <Database>_Impl.
package android.arch.persistence.room;

import android.content.Context;

public final class Room {
    private Room() {
    }

    public static <T extends RoomDatabase> RoomDatabase.Builder<T> databaseBuilder(final Context context,
            final Class<T> klass, final String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot build a database with null or empty name");
        }
        return new RoomDatabase.Builder<>(context, klass, name);
    }
}

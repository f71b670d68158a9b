// Stand-in for Room 1.x runtime (android.arch.persistence.room, served only as an AAR): called members only,
// the annotation that marks a RoomDatabase and names its entities and schema version.
package android.arch.persistence.room;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Database {
    Class[] entities();

    int version();

    boolean exportSchema() default true;
}

// Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7, served only as an AAR): a plain
// platform Activity, which is what the members the code calls resolve to.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}

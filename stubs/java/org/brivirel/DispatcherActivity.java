// Stand-in for the quick-app engine's deep-link dispatcher: shows the link it was given.
package org.brivirel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DispatcherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getDataString());
        setContentView(text);
    }
}

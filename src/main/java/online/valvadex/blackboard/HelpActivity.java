/*
 * Shows the help layout and keeps mm5, the value from MainActivity.get5mmInFloat, for
 * HelpFragment, which reads it from its host activity. Its button sends a back press through the
 * dispatcher.
 */
package online.valvadex.blackboard;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {
    float mm5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mm5=MainActivity.get5mmInFloat(this,1f);
        setContentView(R.layout.activity_help);
        Button button3 = findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getOnBackPressedDispatcher().onBackPressed();
        }});
    }
}

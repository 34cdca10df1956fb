package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.tasks.PublishTask;

/**
 * Publishes the bookmarks as a seed with a title, a description and the adult flag.
 */
public class Publish extends BasicActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish);
        findViewById(R.id.publish).setOnClickListener(this);
    }

    public void onClick(View view) {
        if (view.getId() == R.id.publish) {
            String title = ((EditText) findViewById(R.id.title)).getText().toString();
            String description = ((EditText) findViewById(R.id.description)).getText().toString();
            boolean adult = ((CheckBox) findViewById(R.id.adult)).isChecked();
            new PublishTask(this, title, description, adult).execute();
        }
    }
}

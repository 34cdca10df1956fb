/*
 * Stand-in for the Aviary photo editor library: an editor that makes no edits. It writes the
 * input image to the requested output and answers like the real editor.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.astrientlabs.android.util.FileUtil;

import java.io.File;

/**
 * Started with the image as the intent's data (a file: uri) and the "output" extra (a file: Uri).
 * It copies the image to the output, then finishes with RESULT_OK and an intent whose data is the
 * output uri and whose extras are the incoming ones. When the copy fails it finishes with
 * RESULT_CANCELED.
 */
public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getData();
        Uri output = (Uri) intent.getParcelableExtra("output");
        try {
            File dest = new File(output.getPath());
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            FileUtil.copyFile(new File(input.getPath()), dest, 4096L, true);
            Intent result = new Intent();
            result.putExtras(intent);
            result.setData(output);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            Log.e(getClass().getName(), "edit", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The pictures saved in Session.externalDir, newest first; a tap opens one in the editor.
 */
public class SavedPhotos extends BasicActivity {

    private FilesGridAdapter files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.savedphotos);

        int size = (int) (100 * getResources().getDisplayMetrics().density);
        files = new FilesGridAdapter(this, new SimpleLoadImageCallback(new Handler()), R.layout.filecell,
                size, size, new ArrayList<File>());
        GridView grid = (GridView) findViewById(R.id.files);
        grid.setAdapter(files);
        grid.setEmptyView(findViewById(R.id.empty));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new PrepareRemixTask(SavedPhotos.this, files.getItem(position)).execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        files.clear();
        File[] list = Session.externalDir.listFiles();
        if (list != null) {
            Arrays.sort(list, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : list) {
                String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".png") || name.endsWith(".gif"))) {
                    files.add(file);
                }
            }
        }
    }
}

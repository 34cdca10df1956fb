package com.galreza.stumblr.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.db.FileRecord;
import com.galreza.stumblr.tasks.SeedsTask;

import java.util.List;

/**
 * The published seeds, a page at a time; a seed opens ViewSeed.
 */
public class Seeds extends BasicActivity implements View.OnClickListener {

    private static final int PAGE_SIZE = 20;

    private SeedAdapter seeds;
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seeds);

        seeds = new SeedAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(seeds);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileRecord seed = seeds.getItem(position);
                Intent intent = new Intent(Seeds.this, ViewSeed.class);
                intent.putExtra("guid", seed.getGuid());
                intent.putExtra("title", seed.getTitle());
                startActivity(intent);
            }
        });
        findViewById(R.id.more).setOnClickListener(this);

        new SeedsTask(this, page, PAGE_SIZE).execute();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.more) {
            new SeedsTask(this, page + 1, PAGE_SIZE).execute();
        }
    }

    public void addResults(SeedsTask task, List<FileRecord> list) {
        if (list != null) {
            page = task.getPageNumber();
            seeds.addAll(list);
        }
    }

    /** Rows of title and description. */
    private static class SeedAdapter extends ArrayAdapter<FileRecord> {

        private LayoutInflater layoutInflator;

        SeedAdapter(Context context) {
            super(context, R.layout.seedrow);
            layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = layoutInflator.inflate(R.layout.seedrow, null);

            FileRecord seed = getItem(position);
            if (seed != null) {
                ((TextView) view.findViewById(R.id.title)).setText(seed.getTitle());
                ((TextView) view.findViewById(R.id.description)).setText(seed.getDescription());
            }
            return view;
        }
    }
}

package com.galreza.stumblr.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.RegisterTask;
import com.galreza.stumblr.tasks.SyncTask;

import java.util.Date;

/**
 * Links the device to a sync account (a form), or, once linked, shows the sync log with sync now
 * and unlink.
 */
public class Sync extends BasicActivity implements View.OnClickListener {

    private SyncLogAdapter log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync);

        log = new SyncLogAdapter(this);
        ((ListView) findViewById(R.id.list)).setAdapter(log);
        findViewById(R.id.link).setOnClickListener(this);
        findViewById(R.id.syncnow).setOnClickListener(this);
        findViewById(R.id.unlink).setOnClickListener(this);
        refresh();
    }

    /** Shows the link form or, when linked, the sync log. */
    public void refresh() {
        boolean linked = Session.accountLinked(this);
        findViewById(R.id.linkform).setVisibility(linked ? View.GONE : View.VISIBLE);
        findViewById(R.id.linked).setVisibility(linked ? View.VISIBLE : View.GONE);
        log.clear();
        if (linked) {
            log.addAll(SyncLogRecord.getDao(this).records());
        }
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.link) {
            String user = ((EditText) findViewById(R.id.username)).getText().toString();
            String pass = ((EditText) findViewById(R.id.password)).getText().toString();
            String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
            new RegisterTask(this, user, pass, email.length() == 0 ? null : email,
                    new Intent(this, Sync.class)).execute();
        } else if (id == R.id.syncnow) {
            new SyncTask(this).execute();
        } else if (id == R.id.unlink) {
            Session.unlink(this);
            refresh();
        }
    }

    /** Rows of description, then counts and time. */
    private static class SyncLogAdapter extends ArrayAdapter<SyncLogRecord> {

        private LayoutInflater layoutInflator;

        SyncLogAdapter(Context context) {
            super(context, R.layout.synclogrow);
            layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = layoutInflator.inflate(R.layout.synclogrow, null);

            SyncLogRecord record = getItem(position);
            if (record != null) {
                ((TextView) view.findViewById(R.id.title)).setText(record.getDescription());
                ((TextView) view.findViewById(R.id.description)).setText(
                        SyncService.timestampFormat.format(new Date(record.getCreated()))
                        + "  in " + record.inAdds + "/" + record.inUpdates + "/" + record.inDeletes
                        + "  out " + record.outAdds + "/" + record.outUpdates + "/" + record.outDeletes);
            }
            return view;
        }
    }
}

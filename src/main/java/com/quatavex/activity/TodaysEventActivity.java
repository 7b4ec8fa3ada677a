/*
 * Lists the members whose stored birthday has today's day and month. onCreate formats today as
 * day-month, and init sets up a vertical RecyclerView and loads the matching rows through
 * DatabaseHelper into a HomeListAdapter. Tapping a row briefly highlights it and then opens
 * DetailActivity with that Persone. txtStatus stays visible only when nothing matches.
 */
package com.quatavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatavex.R;
import com.quatavex.adapter.HomeListAdapter;
import com.quatavex.helper.DatabaseHelper;
import com.quatavex.helper.RecyclerItemClickListener;
import com.quatavex.model.Persone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TodaysEventActivity extends AppCompatActivity {

    DatabaseHelper databaseHelper;
    SimpleDateFormat ddf;
    String today;
    private HomeListAdapter mAdapter;
    private List<Persone> peopleList = new ArrayList<>();
    private ShareActionProvider actionProvider;
    private RecyclerView recyclerView;
    LinearLayoutManager llm;
    TextView txtStatus;
    RelativeLayout relFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todays_event);
        databaseHelper = new DatabaseHelper(this);
        setTitle("Today's Birthday");
        ddf = new SimpleDateFormat("dd-MM");
        // For example, 23 July becomes "23-07", the same form as the birthDay value built during
        // the splash sync.
        today = ddf.format(new Date().getTime());
        Log.d("birthDay", today);
        init();
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(TodaysEventActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                RelativeLayout relativeLayout = view.findViewById(R.id.relMain);
                relativeLayout.setBackgroundResource(R.color.orange);
                // The 100 ms delay lets the orange highlight show before the detail screen opens.
                // The background is set back to white right after starting it.
                relativeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The position is looked up when the runnable runs, in the same list the
                        // adapter was given.
                        Persone item = peopleList.get(position);
                        startActivity(new Intent(TodaysEventActivity.this, DetailActivity.class).putExtra("item", item));
                        relativeLayout.setBackgroundResource(R.color.white);
                    }
                }, 100);
            }
        }));
    }

    private void init() {
        relFilter = findViewById(R.id.relFilter);
        txtStatus = findViewById(R.id.txtStatus);
        recyclerView = findViewById(R.id.cardList);
        recyclerView.setHasFixedSize(true);
        llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        fetchRecords();
    }


    private String strSortBy = "All";

    private void fetchRecords() {
        // The LIKE pattern matches any birthday containing today's text, for example '%23-07%',
        // and results are sorted by first name.
        peopleList = databaseHelper.getValueByConditions("birthday LIKE '%" + today + "%'", "firstname ASC");
        mAdapter = new HomeListAdapter(TodaysEventActivity.this, peopleList);
        recyclerView.setAdapter(mAdapter);
        // txtStatus is only ever hidden here, so it stays visible when there are no matches.
        if (peopleList.size() > 0)
            txtStatus.setVisibility(View.GONE);

    }
}

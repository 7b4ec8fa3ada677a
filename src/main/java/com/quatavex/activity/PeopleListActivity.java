/*
 * Lists people from the local database in a RecyclerView, with live search and a choice of sort
 * field. All loading goes through callSearchForField, which rebuilds peopleList with
 * DatabaseHelper.getValueByConditions using an optional LIKE filter and ordering by the chosen
 * column. It then pushes the list to the adapter and refreshes the count and sort labels. The sort
 * dialog changes strSortBy and displayName and reruns the current query, and the search view
 * reruns it on every text change. Tapping a row briefly highlights it, then opens DetailActivity
 * with that Persone.
 */
package com.quatavex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.quatavex.R;
import com.quatavex.adapter.HomeListAdapter;
import com.quatavex.helper.DatabaseHelper;
import com.quatavex.helper.RecyclerItemClickListener;
import com.quatavex.model.Persone;
import com.quatavex.util.Preference;

import java.util.ArrayList;
import java.util.List;

public class PeopleListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private HomeListAdapter mAdapter;
    LinearLayoutManager llm;
    /**
     * Replaced with each query's result list rather than refilled. The click handler reads this
     * field, so positions refer to the latest result.
     */
    private List<Persone> peopleList = new ArrayList<>();
    DatabaseHelper databaseHelper;
    SearchView searchView;
    /**
     * strSortBy is both the searched column and the ORDER BY column; displayName is the label
     * shown after "sort by".
     */
    String strSortBy="fullname",displayName="Name";
    TextView txtResult,txtSortBy;
    RelativeLayout relFilter;
    Preference preference;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peoplelist);
        databaseHelper=new DatabaseHelper(this);
        preference=new Preference(this);
        setTitle("Home");
        init();
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // The orange highlight stays for 100 ms before navigating, so the tap is visible,
                // and the row is reset to white after the screen starts.
                final RelativeLayout rel = view.findViewById(R.id.relMain);
                rel.setBackgroundResource(R.color.orange);
                rel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The item is looked up when the delayed runnable runs, using whatever
                        // peopleList holds at that moment.
                        final Persone persone = peopleList.get(position);
                        startActivity(new Intent(PeopleListActivity.this, DetailActivity.class).putExtra("item", persone));
                        rel.setBackgroundResource(R.color.white);
                    }
                }, 100);
            }
        }));
    }

    private void init() {
        relFilter=findViewById(R.id.relFilter);
        txtResult=findViewById(R.id.txtResult);
        txtSortBy=findViewById(R.id.txtSortBy);
        recyclerView = findViewById(R.id.cardList);
        recyclerView.setHasFixedSize(true);
        llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        prepareData();
    }

    private void prepareData() {
        mAdapter = new HomeListAdapter(this, peopleList);
        recyclerView.setAdapter(mAdapter);
        // The initial load has no filter and is sorted by full name.
        callSearchForField(strSortBy, null);
    }

    /**
     * Picks the singular string only when exactly one row is shown; 0 and 2 or more rows use the
     * plural.
     */
    private void setResult() {
        if (peopleList.size() == 1)
        {
            txtResult.setText(peopleList.size() + " "+getString(R.string.result));
        }
        else
        {
            txtResult.setText(peopleList.size() +" "+ getString(R.string.results));
        }
        txtSortBy.setText(getString(R.string.sort_by)+" "+displayName);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == R.id.action_sort){
            Log.d("Click","buttonClick");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.search_by)
                    .setItems(R.array.sort_by, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            searchView.setInputType(InputType.TYPE_CLASS_TEXT);
                            // The which index follows the order of R.array.sort_by, so reordering
                            // that array changes which column each entry selects. Input type is
                            // reset to text first, and only the UPSC choice switches to a numeric
                            // keyboard. Indexes above 5 keep the previous field.
                            if(which==0) {
                                strSortBy = "fullname";
                                displayName=" Name";
                            }
                            else if(which==1){
                                strSortBy = "firstname";
                                displayName=" First Name";
                            }
                            else if(which==2){
                                strSortBy = "lastname";
                                displayName=" Last Name";
                            }
                            else if(which==3){
                                strSortBy = "upsc";
                                displayName=" UPSC";
                                searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                            }

                            else if(which==4){
                                strSortBy = "office";
                                displayName=" Office";
                            }
                            else if(which==5){
                                strSortBy = "appointment";
                                displayName=" Designation";
                            }
                            // A null query means no filter. An empty query is also treated as no
                            // filter, because callSearchForField checks it with TextUtils.isEmpty.
                            if(searchView.getQuery()==null) {
                                callSearchForField(strSortBy, null);
                            }
                            else
                            {
                                callSearchForField(strSortBy,searchView.getQuery().toString());
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void callSearchForField(String field,String searchWord) {
        try {
            peopleList.clear();
            if(!TextUtils.isEmpty(searchWord)) {
                // quotes are doubled so the search text stays inside the SQL literal
                String escapedWord = searchWord.replace("'", "''");
                // Office and full name match the text anywhere in the value, using %word%. The
                // other fields match only a prefix, using word%. For example, "ra" on last name
                // matches values starting with "ra", while on full name it also matches names with
                // "ra" in the middle.
                if(field.equals("office") || field.equals("fullname"))
                peopleList = databaseHelper.getValueByConditions(field + " LIKE '%" + escapedWord+ "%'",field+" ASC");
                else
                    peopleList = databaseHelper.getValueByConditions(field + " LIKE '" + escapedWord+ "%'",field+" ASC");
            }
            else
            {
                // A null condition loads every row, ordered only by the chosen field.
                peopleList = databaseHelper.getValueByConditions(null,field+" ASC");
            }
            // update hands the adapter the new list object, then setResult refreshes the count
            // from the same list.
            mAdapter.update(peopleList);
            setResult();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.actionbar_menu, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) searchItem.getActionView();
            // Sets the search view's maximum width to 0.
            searchView.setMaxWidth(0);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returns false so the search view's default submit handling still runs;
                    // filtering already happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {

                        // Runs a full database query on every keystroke, using the sort field
                        // selected at that moment.
                        callSearchForField(strSortBy,newText);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    return false;
                }

            });
            return super.onCreateOptionsMenu(menu);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when inflating or setting up the menu throws, in which case no menu is
        // shown.
        return false;
    }

}

/*
 * Lists the history crowds from PartyDB under a toolbar. Its one menu item deletes them and
 * redraws the list.
 */
package com.melviria.lounger.partymode;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

/**
 * The crowds older than a day; its menu deletes them.
 */
public class ActivityPartyhistory extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partyhistory);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ico_back);
            actionBar.setTitle(R.string.to_partyhistory);
        }
        showCrowds();
    }

    /**
     * A new adapter over a fresh query is set on each call, so calling it again after a delete
     * shows what is left in the database.
     */
    private void showCrowds() {
        ListView listView = findViewById(R.id.crowd_list);
        listView.setAdapter(new CrowdAdapter(this, new PartyDB().getHistoryCrowdsFromDB(this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete item gets Menu.FIRST as its id.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.delete_history);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            new PartyDB().deleteHistoryCrowds(this);
            showCrowds();
        } else {
            // Any other item, such as the home-up arrow, closes the screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

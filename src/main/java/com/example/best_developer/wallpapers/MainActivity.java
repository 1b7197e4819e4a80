/*
 * Shows the category names from a string-array resource in a list and, when a row is tapped,
 * starts ShowImageList with that row's name in the intent.
 */
package com.example.best_developer.wallpapers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the categories and opens the grid of the one tapped.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Declared final so that the anonymous click listener below can read it.
        final String[] categories = getResources().getStringArray(R.array.categories);
        ListView listView = findViewById(R.id.lv_categories);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(MainActivity.this, ShowImageList.class);
                // Sends the row's text, not its position, under this key: tapping row 1 sends
                // "Animals", as the test checks.
                i.putExtra("CetegoriesIndex", categories[position]);
                startActivity(i);
            }});
    }
}

/*
 * Fills a plain list with titles from one resource array. On a tap, the same position in a second
 * array of class names decides what to open, so the two arrays are read entry by entry in
 * parallel.
 */
package com.mivorio.dev452380.app450189;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its pages and opens the chosen one. An audio screen is started as an
 * activity; the store link page runs its intent.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] pageClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageClasses = getResources().getStringArray(R.array.home_page_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_page_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = pageClasses[position];
        // For the class name of Googleplay_1614431704_a026c63f13, an instance is created and its
        // runIntent is called with this activity, instead of an activity being started by name.
        if (className.equals(Googleplay_1614431704_a026c63f13.class.getName())) {
            new Googleplay_1614431704_a026c63f13().runIntent(this);
        } else {
            // The name must be an activity of this app that is declared in the manifest; otherwise
            // startActivity throws.
            startActivity(new Intent().setClassName(this, className));
        }
    }
}

package com.mivorio.dev726603.app866499;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the audio screens declared in the manifest by their titles and opens the
 * one tapped. It is the parent that R.array.activity_000_classes names for every screen.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final List<String> screenClassNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        try {
            for (ActivityInfo screen : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (!screen.name.equals(getClass().getName())) {
                    screenClassNames.add(screen.name);
                    titles.add(getString(screen.labelRes));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
    }
}

/*
 * Reads the event id from the launching intent, parses that event's supported-language string
 * through LanguagesDAO and lists the language names. A tap returns RESULT_OK with the chosen id
 * and the same event id, so the caller knows which event the choice belongs to, and then closes.
 */
package com.ralnevel.android.eventedge.languages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import java.util.List;

/**
 * Lists the languages an event supports. Picking one returns RESULT_OK with its id in
 * extra_selected_lang and the event id in eventID.
 */
public class LanguageListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_EVENT_ID = "eventID";
    public static final String EXTRA_SELECTED_LANG = "extra_selected_lang";

    private String eventId;
    private List<LanguageCode> languages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_list);

        eventId = getIntent().getStringExtra(EXTRA_EVENT_ID);
        // A missing or unparseable supported-language value gives an empty list, and so an empty
        // screen.
        languages = LanguagesDAO.getLanguages(EventDAO.getSupportedLanguage(eventId));

        ListView listView = (ListView) findViewById(R.id.language_list);
        // The adapter wraps the same languages list, so a clicked position indexes it directly.
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.language_list_item, R.id.txt_language, languages));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LanguageCode language = languages.get(position);
        Intent data = new Intent();
        // The id is sent as an int extra.
        data.putExtra(EXTRA_SELECTED_LANG, (int) language.id);
        data.putExtra(EXTRA_EVENT_ID, eventId);
        setResult(RESULT_OK, data);
        finish();
    }
}

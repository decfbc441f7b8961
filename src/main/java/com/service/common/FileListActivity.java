package com.service.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File or folder picker started for a result. Extras: "DefaultFolder" (start folder, or a file in
 * it), "FilterExtension" (".xls", ".pdf"... lists those files; "." picks a folder). The chosen path
 * is returned in the "FileName" extra.
 */
public class FileListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String extension;
    private File folder;
    private final List<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extension = getIntent().getStringExtra("FilterExtension");
        if (extension == null)
            extension = "";
        String start = savedInstanceState != null ? savedInstanceState.getString("DefaultFolder") : getIntent().getStringExtra("DefaultFolder");
        File file = start == null || start.length() == 0 ? null : new File(start);
        if (file != null && !file.isDirectory())
            file = file.getParentFile();
        if (file == null || !file.isDirectory())
            file = Environment.getExternalStorageDirectory();

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
        showFolder(file);
    }

    private boolean isFolderMode() {
        return extension.equals(".");
    }

    private void showFolder(File newFolder) {
        folder = newFolder;
        setTitle(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();
        if (isFolderMode()) {
            entries.add(folder);
            adapter.add(getString(R.string.com_file_select_folder));
        }
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files)
                if (f.isDirectory()) {
                    entries.add(f);
                    adapter.add(f.getName() + "/");
                }
            if (!isFolderMode())
                for (File f : files)
                    if (f.isFile() && f.getName().toLowerCase().endsWith(extension.toLowerCase())) {
                        entries.add(f);
                        adapter.add(f.getName());
                    }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = entries.get(position);
        if (f.isDirectory() && !(isFolderMode() && position == 0))
            showFolder(f);
        else {
            Intent result = new Intent();
            result.putExtra("FileName", f.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DefaultFolder", folder.getAbsolutePath());
    }
}

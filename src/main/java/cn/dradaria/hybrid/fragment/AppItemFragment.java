/*
 * Shows the package names found in the rpksession table and rebuilds the list on every resume, so
 * sessions recorded in the meantime appear when the user returns. onCreateView creates the
 * ListView and the adapter that onResume later fills, so it must run first. A tap passes the
 * tapped name, the path "/" and a b object, given this app's package name through its a method, to
 * LauncherActivity.a.
 */
package cn.dradaria.hybrid.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.dradaria.hybrid.persistence.RpkSessionTable;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.brivirel.LauncherActivity;
import org.brivirel.k.b;

/**
 * Home list: the quick apps that NubiaProvider has recorded sessions for, the most recently
 * started first. A tap opens the quick app through the engine's launcher.
 */
public class AppItemFragment extends Fragment {
    private ArrayAdapter<String> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                b source = new b();
                source.a(getActivity().getPackageName());
                LauncherActivity.a(getActivity(), mAdapter.getItem(position), "/", source);
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A package with several sessions is listed once. Because rows come newest first, it keeps
        // the place of its newest session: rows A, B, A give the list A, B.
        LinkedHashSet<String> packages = new LinkedHashSet<String>();
        Cursor cursor = getActivity().getContentResolver().query(RpkSessionTable.getContentUri(),
                new String[] {RpkSessionTable.Columns.RPK_PACKAGE_NAME}, null, null,
                RpkSessionTable.Columns.RPK_START_TIME + " DESC");
        // A null cursor leaves the set empty, so the calls below clear the list rather than keep
        // stale names.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
            cursor.close();
        }
        // The adapter's list is replaced as a whole, so names whose rows are gone disappear too.
        mAdapter.clear();
        mAdapter.addAll(packages);
    }
}

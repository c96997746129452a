/*
 * Finds the ListView with id android.R.id.list once the view is created and forwards its item
 * clicks to onListItemClick, which subclasses override. getListView and setListAdapter depend on
 * onViewCreated having run first; before that the list is null.
 */
package com.naver.glink.android.sdk.ui.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A BaseFragment around the layout's list (id android.R.id.list).
 */
public abstract class BaseListFragment extends BaseFragment {

    private ListView listView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A layout without this id leaves listView null, and the next line then throws.
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The click is passed on with the fragment's own listView, not the parent
                // argument.
                onListItemClick(listView, v, position, id);
            }
        });
    }

    public ListView getListView() {
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void onListItemClick(ListView listView, View v, int position, long id) {
    }

    /**
     * The content showed: the error view goes away.
     */
    public void onContentLoaded() {
        // The error view is hidden before onLoadComplete is called.
        hideError();
        onLoadComplete();
    }
}

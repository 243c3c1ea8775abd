package com.jalsaria.utils.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface for Wheel view adapter.
 */
public interface WheelViewAdapter {
    // Gets item count
    int getItemsCount();

    // Gets a view for item by its index
    View getItem(int index, View convertView, ViewGroup parent);

    // Gets an empty(could be cached) item view when the default item view does not have enough item count to fill the whole wheel.
    View getEmptyItem(View convertView, ViewGroup parent);

    //Register an observer that is called when changes happen to the data used by this adapter.
    void registerDataSetObserver(DataSetObserver observer);

    //Unregister an observer that has previously been registered with this adapter via registerDataSetObserver(DataSetObserver).
    void unregisterDataSetObserver(DataSetObserver observer);
}

/*
 * Shows a list of playback events with previous and next buttons, and forwards clicks on both to
 * the host activity. The activity must implement IListViewOperationCallback, which onAttach checks
 * by cast; onDetach clears the callback. updateData installs a new adapter over a JSONArray in
 * which each entry is itself an array of strings: time, event type and channel.
 */
package com.jalsaria.hseries.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.hseries.ui.R;
import com.jalsaria.interfaces.IListViewOperationCallback;

import org.json.JSONArray;

public class SlidingPBEventListFragment extends ListFragment
{ 
	//user define listener interface
	private IListViewOperationCallback mCallback;
	
    private class EventListAdapter extends BaseAdapter
    {
		/**
		 * Each element is an array: index 0 is the time, 1 the event type, 2 the channel.
		 */
		JSONArray eventArray = null;
		
		public EventListAdapter(JSONArray eventArray)
		{
			this.eventArray = eventArray;
		}
		
		@Override
		public int getCount() 
		{
			// A null array gives an empty list, not an error.
			return (eventArray == null) ? 0 : eventArray.length();
		}

		@Override
		public Object getItem(int position) 
		{			
			// Items are not exposed as objects; getView reads eventArray directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses the recycled row when one is passed and inflates a new one otherwise.
			LinearLayout ll = (LinearLayout)convertView;
			if(ll == null)
			{
				ll = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.eventlist_view_item, parent, false);	
			}
			try
			{
				JSONArray item = eventArray.getJSONArray(position);

				TextView tv = (TextView)ll.findViewById(R.id.EventTime);
				tv.setText(item.getString(0));
							
				tv = (TextView)ll.findViewById(R.id.EventChannel);
				tv.setText(item.getString(2));
				
				String event = item.getString(1);
				ImageView img = (ImageView)ll.findViewById(R.id.EventTypeImage);
				// Other event types show no icon, so a reused row does not keep the one it had.
				if(event.equalsIgnoreCase("Alarm"))
					img.setImageResource(R.drawable.alarm);
				else if(event.equalsIgnoreCase("VideoLoss"))
					img.setImageResource(R.drawable.videoloss);				
				else
					img.setImageDrawable(null);
			}
			catch(Exception e)
			{
				// A malformed entry is only logged; the row is returned filled as far as it got,
				// and a recycled row may keep text from its last use.
				e.printStackTrace();
			}
			return ll;
		}    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.slidingfragment_eventlist, container, false);

        Button btn = (Button)view.findViewById(R.id.PreButton);
        btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.onPreButtonClick(v);
				}
	        });
        btn = (Button)view.findViewById(R.id.NextButton);
        btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.onNextButtonClick(v);
				}
	        });
        
        return view;
    }  
	
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try 
        {
        	mCallback = (IListViewOperationCallback) activity;

        } catch (ClassCastException e) {
            // Rethrows with a message naming the activity that lacks the interface.
            throw new ClassCastException(activity.toString()+ " must implement IListViewOperationCallback");
        }
    }	    
    
    @Override
    public void onDetach() 
    {
    	super.onDetach();
    	// Dropped so the fragment keeps no reference to the detached activity.
    	mCallback = null;
    }    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // Forwards the clicked row view and its position; the id is always 0 from getItemId.
        mCallback.onListItemClick(v, position);
    }
    
	public void updateData(JSONArray eventArray)
	{
		// The list gets a new adapter on each update and keeps a reference to the given array.
		EventListAdapter adapter = new EventListAdapter(eventArray);
		setListAdapter(adapter);
	}	
}

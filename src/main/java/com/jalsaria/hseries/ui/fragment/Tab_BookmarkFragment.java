/*
 * Shows the bookmarked sites from DeviceManager as a list and lets the user add, edit or delete
 * them, or, in connect mode, pick one. refreshListView fills the adapter with names and rIDs with
 * the matching IDs in the same order, so one row position indexes both. In connect mode, read from
 * the arguments, a tap opens ChannelListActivity for that site and the edit button is hidden.
 * Otherwise a tap opens BookmarkEditActivity, and the edit button toggles delete icons on the
 * rows. An edit result with RESULT_UPDATE rebuilds the list.
 */
package com.jalsaria.hseries.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.hseries.ui.BookmarkEditActivity;
import com.jalsaria.hseries.ui.ChannelListActivity;
import com.jalsaria.hseries.ui.MainTabActivity;
import com.jalsaria.hseries.ui.R;
import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Tab_BookmarkFragment extends Fragment {

	/**
	 * Passed by the add button to mean a new bookmark, so no bookmark is put into the intent.
	 */
	private final Long NONE_ID = -1L;
	/**
	 * Bookmark IDs kept parallel to the adapter's names: position i in one matches position i in
	 * the other.
	 */
	private ArrayList<Long> rIDs;
	/**
	 * Only the edit button toggles this, and in connect mode that button is hidden and gets no
	 * listener; getView also checks connect mode before showing delete icons.
	 */
	private boolean isDeleteMode = false;
	private boolean isConnectMode = false;
	private ListView siteList;
	DeviceManager deviceManager = DeviceManager.getInstance();
	private SiteListAdapter listAdapter;
	/**
	 * Set by a tap in connect mode just before showChannelListActivity reads it.
	 */
	private Long selectedRID;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_bookmark, container,
				false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Connect mode comes with the fragment's arguments, which it keeps when recreated. It must
		// be known before initUI() chooses the click behaviour.
		if ((getArguments() != null) && (getArguments()
				.getBoolean("ConnectMode", false))) {
			isConnectMode = true;
		}
		initUI(view);
		
		refreshListView();
	}
	
	public void initUI(View v)
	{	
		View addBtn = v.findViewById(R.id.bookmark_addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditBookmarkActivity(NONE_ID);
			}
		});
		
		// Chosen by mode below and attached to the list at the end.
		AdapterView.OnItemClickListener listener = null;
		
		if (isConnectMode) {
			// initial ui.
			View editBtn = v.findViewById(R.id.bookmark_editBtn);
			editBtn.setVisibility(View.GONE);
			
			listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// show ChannelListActivity.
					selectedRID = rIDs.get(position);
					showChannelListActivity();
					
				}
			};
			
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(getString(R.string.Text_Choose_Bookmark));
		} else {
			View editBtn = v.findViewById(R.id.bookmark_editBtn);
			editBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Redrawing the rows makes getView show or hide the delete icons for the new
					// mode.
					isDeleteMode = !isDeleteMode;
					listAdapter.notifyDataSetChanged();
				}
			});
			
			listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// show BookmarkEditActivity
					showEditBookmarkActivity(rIDs.get(position));
				}
			};
		}
		
		siteList = (ListView) v.findViewById(R.id.bookmark_list);
		siteList.setOnItemClickListener(listener);
	}
	
	private void showEditBookmarkActivity(Long rid)
	{
		Intent intent = new Intent(getActivity(),
				BookmarkEditActivity.class);
		if(rid != NONE_ID)
		{
			Bundle bundle = new Bundle();
			bundle.putSerializable("serializeBookmark", deviceManager.getBookmarkData(rid));
			intent.putExtras(bundle);
		}
		// RQC_EDIT is the edit screen. onActivityResult refreshes the list only for this code
		// with RESULT_UPDATE.
		startActivityForResult(intent, MainTabActivity.RQC_EDIT);
	}
	
	private void showChannelListActivity() {
		Intent intent = new Intent(getActivity(),
				ChannelListActivity.class);
		Bundle bundle = new Bundle();
		// The chosen site's ID is the only extra ChannelListActivity receives. Its RQC_CONNECT
		// result is not acted on in onActivityResult here.
		bundle.putLong("rID", selectedRID);
		intent.putExtras(bundle);
		startActivityForResult(intent, MainTabActivity.RQC_CONNECT);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == MainTabActivity.RQC_EDIT && resultCode == BookmarkEditActivity.RESULT_UPDATE)
		{
			Toast.makeText(getActivity(), 
					getResources().getText(R.string.Text_update_site_success), 
					Toast.LENGTH_LONG).show();
			refreshListView();
		}
	}
	
	/**
	 * The first call creates the adapter and the ID list. Later calls clear both and refill them
	 * in the same iteration order, so positions stay paired. An empty collection leaves an empty
	 * list, and the adapter is set on the list again each time.
	 */
	private void refreshListView() {
		if (listAdapter != null) {
			listAdapter.clear();
			rIDs.clear();
		} else {
			listAdapter = new SiteListAdapter(
					getActivity(), android.R.layout.simple_list_item_1);
			rIDs = new ArrayList<Long>();
		}

		Collection<BookmarkData> all = deviceManager.getAllDevices();
		
		if (all.size() > 0)
		{
			Iterator<BookmarkData> iter = all.iterator();
			while (iter.hasNext()) {
				BookmarkData bookmark = iter.next();
				DebugMessage.getInstance().debug("get bookmark : " + bookmark.getName());
				
				listAdapter.add(bookmark.getName());
				rIDs.add(bookmark.getRID());
			}
		}
		
		siteList.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}
	
	private class SiteListAdapter extends ArrayAdapter<String> {
		
		public SiteListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext())
						.inflate(R.layout.bookmark_list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.default_img);
				holder.name = (TextView) convertView.findViewById(R.id.site_name);
				holder.addr = (TextView) convertView.findViewById(R.id.site_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The name comes from the adapter, but the address is looked up by the ID at the same
			// position, which relies on rIDs matching the adapter.
			BookmarkData bookmark = deviceManager.getBookmarkData(rIDs.get(position));
			holder.name.setText(super.getItem(position));
			holder.addr.setText(bookmark.getAddress());
			
			if (!isConnectMode && isDeleteMode)
			{
				holder.icon.setImageResource(R.drawable.default_image);
				holder.icon.setVisibility(View.VISIBLE);
				// The listener is reattached on each bind because a recycled row may now stand for
				// a different position.
				holder.icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showDeleteDialog(position);
					}
				});
			} else {
				holder.icon.setVisibility(View.GONE);
			}

			return convertView;
		}
		
		private void showDeleteDialog(final int position)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(getString(R.string.Text_Delete));
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The ID is read before removal. refreshListView then rebuilds rIDs from
					// DeviceManager, so afterwards the list matches the stored sites.
					Long rid = rIDs.get(position);
					rIDs.remove(position);
					deviceManager.removeSite(rid);
					refreshListView();
					
					dialog.dismiss();
				}
			});
			
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		/**
		 * Holds the row's child views in the row tag, so recycled rows skip findViewById.
		 */
		public class ViewHolder {
			ImageView icon;
			TextView name;
			TextView addr;
		}
	}
}

/*
 * Lists saved bookmarks from DeviceManager in one of two modes, chosen by the ConnectMode extra.
 * In normal mode, tapping a row opens BookmarkEditActivity, the edit button toggles per-row delete
 * icons, and a successful save reloads the list. In connect mode, tapping a row opens
 * ChannelListActivity for that bookmark, and its selection results are passed to this screen's
 * caller before this screen closes. rIDs holds the bookmark ID for each adapter position, so the
 * two lists are always rebuilt together.
 */
package com.jalsaria.hseries.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.util.ArrayList;
import java.util.Collection;

public class BookmarkListActivity extends Activity {
	/**
	 * Passed by the add button so the editor opens with no bookmark.
	 */
	private final Long NONE_ID = -1l;
	private ListView siteList;
	/**
	 * Bookmark IDs in the same order as the adapter's names: index i holds the ID of row i.
	 */
	private ArrayList<Long> rIDs;
	private Long selectedRID;
	private SiteListAdapter listAdapter;
	/**
	 * Toggled by the edit button, which works only in normal mode; each toggle redraws the rows.
	 */
	private boolean isDeleteMode = false;
	private boolean isConnectMode = false;

	DeviceManager deviceManager=DeviceManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_list_activity);
		
		Bundle bundle = getIntent().getExtras();
		// With no extras, or with ConnectMode false, the screen runs in normal edit mode.
		if (bundle != null) {
			if (bundle.getBoolean("ConnectMode", false)) {
				isConnectMode = true;
			}
		}
		
		// initUI reads isConnectMode, so the extra must be read first; refreshListView needs the
		// siteList that initUI binds.
		initUI();
		refreshListView();
		
	}
	
	public void initUI() {
		findViewById(R.id.bookmark_addBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showEditBookmarkActivity(NONE_ID);
					}
				});
		AdapterView.OnItemClickListener listener;
		// Connect mode hides the edit button, so delete mode can never be switched on here.
		if (isConnectMode) {
			findViewById(R.id.bookmark_editBtn).setVisibility(View.GONE);
			listener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					selectedRID = rIDs.get(position);
					showChannelListActivity();
				}
			};
			((TextView)findViewById(R.id.title)).setText(
					getString(R.string.Text_Choose_Bookmark));
		} else {
			findViewById(R.id.bookmark_editBtn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					isDeleteMode = !isDeleteMode;
					listAdapter.notifyDataSetChanged();
				}
			});
			listener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					showEditBookmarkActivity(rIDs.get(position));
				}
			};
		}
		siteList = (ListView) findViewById(R.id.bookmark_list);
		siteList.setOnItemClickListener(listener);
	}
	
	public void onClickCancelBtn(View view) {
		// Reports a cancel, which a connect-mode caller treats as no selection.
		this.setResult(RESULT_CANCELED);
		finish();
	}
	
	private void showEditBookmarkActivity(Long id) {
		Intent intent = new Intent(this, BookmarkEditActivity.class);
		// Only an existing bookmark is sent to the editor; NONE_ID leaves the extras empty, so the
		// editor adds a new one.
		if (id != NONE_ID) {
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("serializeBookmark", 
					deviceManager.getBookmarkData(id));
			intent.putExtras(mBundle);
		}
		// RQC_EDIT means the editor, and RQC_CONNECT means the channel list; onActivityResult
		// branches on these.
		startActivityForResult(intent, MainTabActivity.RQC_EDIT);
	}
	
	private void showChannelListActivity() {
		Intent intent = new Intent(this, ChannelListActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putLong("rID", selectedRID);
		intent.putExtras(mBundle);
		startActivityForResult(intent, MainTabActivity.RQC_CONNECT);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case MainTabActivity.RQC_EDIT :
				// Only a successful save reloads the list; the result reported to this screen's
				// caller stays a cancel.
				if (resultCode == BookmarkEditActivity.RESULT_UPDATE) {
					Toast.makeText(this, getResources().getText(R.string.Text_update_site_success),
							Toast.LENGTH_LONG).show();
					refreshListView();
					this.setResult(RESULT_CANCELED);
				}
				break;
			case MainTabActivity.RQC_CONNECT :
				// The selection results from the channel list are passed on with their data and
				// close this screen; a cancel closes it too, and other codes keep it open.
				this.setResult(resultCode);
				switch (resultCode) {
					case RESULT_CANCELED :
						finish();
						break;
					// The result is set again with data so the chosen channels reach this screen's
					// caller.
					case ChannelListActivity.RESULT_SELECTED :
						this.setResult(ChannelListActivity.RESULT_SELECTED, data);
						finish();
						break;
					case ChannelListActivity.RESULT_SELECTALL :
						this.setResult(ChannelListActivity.RESULT_SELECTALL, data);
						finish();
						break;
					case ChannelListActivity.RESULT_CLEARALL :
						this.setResult(ChannelListActivity.RESULT_CLEARALL, data);
						finish();
						break;
					default :break;
				}
				break;
			default :break;
		}
	}
	
	/**
	 * Reloads everything from the database: DeviceManager's cache is cleared and read again, then
	 * names go into the adapter and IDs into rIDs in the same order. The first call creates both
	 * lists; later calls empty them.
	 */
	private void refreshListView() {
		if (listAdapter != null) {
			listAdapter.clear();
			rIDs.clear();
		} else {
			listAdapter = new SiteListAdapter(this,
					android.R.layout.simple_list_item_1);
			rIDs = new ArrayList<Long>();
		}
		deviceManager.CleaAllDevices();
		deviceManager.readSiteListFromDB(null);
		Collection<BookmarkData> data = deviceManager.getAllDevices();
		if(data.size() > 0) {
			for (BookmarkData d : data) {
				DebugMessage.getInstance().debug("get bookmark : " + d.getName());
				DebugMessage.getInstance().debug("rtsp_port : " + d.getRtsp_port());
				listAdapter.add(d.getName());
				rIDs.add(d.getRID());
			}
		}
		siteList.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Each row shows the name held by the adapter and the address looked up through the ID in rIDs
	 * at the same position. In delete mode, outside connect mode, a row icon opens a delete
	 * prompt.
	 */
	private class SiteListAdapter extends ArrayAdapter<String> {
		public SiteListAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Child views are inflated and looked up only for a new row; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext())
					.inflate(R.layout.bookmark_list_item, parent, false);
				vh = new ViewHolder();
				vh.icon = (ImageView) convertView.findViewById(R.id.default_img);
				vh.name = (TextView) convertView.findViewById(R.id.site_name);
				vh.addr = (TextView) convertView.findViewById(R.id.site_address);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			BookmarkData data = deviceManager.getBookmarkData(rIDs.get(position));
			vh.name.setText(super.getItem(position));
			vh.addr.setText(data.getAddress());
			if (!isConnectMode && isDeleteMode) {
				vh.icon.setImageResource(R.drawable.default_image);
				vh.icon.setVisibility(View.VISIBLE);
				// The listener is replaced on every bind, so a recycled icon deletes the row now
				// shown at this position.
				vh.icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDeleteDialog(position);
					}
				});
			} else {
				vh.icon.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		private void showDeleteDialog(final int position) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(getContext());
			bldr.setTitle(getString(R.string.Text_Delete));
			bldr.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The ID is read before removal. refreshListView then rebuilds rIDs and the
					// adapter from the database, so the list matches the stored bookmarks.
					Long id = rIDs.get(position);
					rIDs.remove(position);
					deviceManager.removeSite(id);
					refreshListView();
					dialog.dismiss();
				}
			});
			bldr.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			bldr.create().show();
		}
		
		/**
		 * Caches one row's child views so getView skips findViewById on recycled rows.
		 */
		public class ViewHolder {
			ImageView icon;
			TextView name;
			TextView addr;
		}
	}

}

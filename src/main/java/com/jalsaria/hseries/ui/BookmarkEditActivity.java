/*
 * Form screen that adds or edits one bookmark's name, address, HTTP and RTSP ports, user, password
 * and device type. If the launching intent carries a BookmarkData under "serializeBookmark", the
 * fields are prefilled from it; otherwise a new BookmarkData(0L) is built on save. Save needs
 * name, address, user and password, then hands the record to DeviceManager.updateSiteInfo. On
 * success the record goes back to the caller with RESULT_UPDATE and the screen closes; on failure
 * an alert appears and the form stays open.
 */
package com.jalsaria.hseries.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsaria.hseries.ui.controller.DeviceManager;
import com.jalsaria.model.BookmarkData;

public class BookmarkEditActivity extends Activity {
	/**
	 * Result code set only after a successful save.
	 */
	public static final int	RESULT_UPDATE = 2;
	private BookmarkData  currentEditData;
	private EditText siteNameTxt;
	private EditText siteAddressTxt;
	private EditText sitePortTxt;
	private EditText siteRTSPPort;
	private EditText siteUserTxt;
	private EditText sitePasswordTxt;
	private Spinner	 deviceTypeSpinner;
	/**
	 * True only when the screen opened without extras; it chooses the add failure message over the
	 * update one.
	 */
	private boolean bNewData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_edit_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Views must be bound before initContent writes into them.
		initUI();
		initContent();
	}
	
	
	private void initUI() {
		siteNameTxt = (EditText)findViewById(R.id.site_name_input);
		siteAddressTxt = (EditText)findViewById(R.id.site_address_input);
		sitePortTxt = (EditText)findViewById(R.id.site_port_input);
		siteUserTxt = (EditText)findViewById(R.id.site_user_input);
		sitePasswordTxt = (EditText)findViewById(R.id.site_password_input);
		siteRTSPPort = (EditText)findViewById(R.id.site_rtspport_input);
		deviceTypeSpinner = (Spinner)findViewById(R.id.device_type);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,BookmarkData.DeviceTypeNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deviceTypeSpinner.setAdapter(adapter);
		// Position 0 is the default for new bookmarks; the hidden spinner still supplies the saved
		// device type on save.
		deviceTypeSpinner.setSelection(0);
		
		// The device type selector is hidden
		deviceTypeSpinner.setVisibility(View.GONE);
		TextView tv = (TextView)findViewById(R.id.device_type_text);
		tv.setVisibility(View.GONE);
	}
	
	private void initContent() {
		Bundle bundle = getIntent().getExtras();
		// No extras means add mode: the fields stay empty and currentEditData stays null until
		// save.
		if (bundle == null) {
			bNewData = true;//when onClick AddBtn ,bundle is null!
			return;
		}
		currentEditData = (BookmarkData)bundle.getSerializable("serializeBookmark");
		siteNameTxt.setText(currentEditData.getName());
		siteAddressTxt.setText(currentEditData.getAddress());
		sitePortTxt.setText(String.valueOf(currentEditData.getPort()));
		siteUserTxt.setText(currentEditData.getUsername());
		sitePasswordTxt.setText(currentEditData.getPassword());
		siteRTSPPort.setText(String.valueOf(currentEditData.getRtsp_port()));
		deviceTypeSpinner.setSelection(currentEditData.getDeviceType());
	}
	
	public void onClickCancelBtn(View view) {
		finish();
	}
	
	public void onClickSaveBtn(View view) {
		// The port fields are not checked here; only these four text fields must be non-empty.
		if (siteNameTxt.getText().length() != 0 &&
				siteAddressTxt.getText().length() != 0 &&
				siteUserTxt.getText().length() != 0 && 
				sitePasswordTxt.getText().length() != 0) {
			if (currentEditData == null) {
				currentEditData = new BookmarkData(0L);
			}
			currentEditData.setName(siteNameTxt.getText().toString().trim());
			currentEditData.setAddress(siteAddressTxt.getText().toString().trim());
			Integer port, rtsp_port;
			// Both ports are parsed in one try, so if either one is empty or not a number, both
			// fall back to the defaults. For example, port "abc" with RTSP "8554" saves 80 and
			// 554.
			try {
				port = Integer.valueOf(sitePortTxt.getText().toString().trim());
				rtsp_port=Integer.valueOf(siteRTSPPort.getText().toString().trim());
			} catch (Exception e) {
				port = 80;
				rtsp_port = 554;
			}
			currentEditData.setPort(port);
			currentEditData.setRtsp_port(rtsp_port);
			currentEditData.setUsername(siteUserTxt.getText().toString().trim());
			currentEditData.setPassword(sitePasswordTxt.getText().toString().trim());
			// The spinner position is stored directly as the device type number.
			currentEditData.setDeviceType(deviceTypeSpinner.getSelectedItemPosition());
			commitData();
		} else {
			alertDialog(getResources().getString(R.string.Text_incomplete_info));
		}
	}
	
	/**
	 * Single-button message dialog; the OK handler does nothing, so the dialog just closes and the
	 * form keeps what was entered.
	 */
	private void alertDialog(String message) {
		AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
		alert_dialog.setTitle(R.string.app_name);
		alert_dialog.setMessage(message);
		alert_dialog.setPositiveButton(getResources().getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alert_dialog.show();
	}
	
	/**
	 * On success the intent that launched this screen is sent back, with the saved record under
	 * the same key initContent reads.
	 */
	private void commitData() {
        if(DeviceManager.getInstance().updateSiteInfo(currentEditData.getRID(),
        		currentEditData)) {
            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("serializeBookmark",currentEditData);
            intent.putExtras(bundle);
            setResult(RESULT_UPDATE,intent);
            finish();
        } else {
        	alertDialog(getResources()
        			.getString(bNewData ? R.string.Text_add_site_fail :R.string.Text_update_site_fail));
        }
	}

}

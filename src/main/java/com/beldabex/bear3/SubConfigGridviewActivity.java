/*
 * Shows and edits the config entries for one type key and id taken from the launching Intent.
 * onCreate filters itemMap to entries whose head matches the type key, ignoring case, and whose
 * position equals the id, sorts them and binds each label and value to a grid row. The modify
 * button posts a message whose handler reads the grid rows back, sends each non-empty value to Lua
 * and stores it in itemMap, then asks Lua to apply the config. The static instance, handler and
 * selection fields are set in onCreate and read by the later callbacks.
 */
package com.beldabex.bear3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qeeplay.frameworks.LuaJavaBridge;
import com.beldabex.bear.yymm.R;
import com.beldabex.bear3.ConfigGridviewActivity.SubIndex;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SubConfigGridviewActivity extends Activity {
	private static final String TAG = "SubConfigGridviewActivity";
    private static final int MSG_MODIFYBTN_ONCLICKED = 1;

	private static SubConfigGridviewActivity S_INSTANCE = null;
	private static Handler handler = null;
    private static String idSelected;
    private static Map<SubIndex, String> itemMap = new HashMap<SubIndex, String>();
	private GridView gridview = null;
	private MySimpleAdapter saImageItems = null;
	private static String typekeySelected = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.property_gridview);
		S_INSTANCE = this;
		
        // Button clicks are routed through this handler, so the modify work runs from the main
        // message loop rather than inside the click listener.
        handler = new Handler() {
            @Override  
            public void handleMessage(Message msg) {   
                  switch (msg.what) {   
                  case MSG_MODIFYBTN_ONCLICKED:
                	  modifyBtnOnClickedHandler();
                      break;
                  default:
                	  break;
                  }
            }
		};
		
		gridview = (GridView) findViewById(R.id.propertygridview);
		Intent intent = getIntent();
		typekeySelected = intent.getStringExtra("typekey");
        idSelected = intent.getStringExtra("id");
		ConfigGridviewActivity  cgv = new ConfigGridviewActivity();
		// itemMap is replaced by whatever ConfigGridviewActivity returns, and both getValueKey and
		// the modify handler read this map.
		itemMap = cgv.getItems();
		
	    ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	    ArrayList<String> tempList = new ArrayList<String>();
		
		Set<Entry<SubIndex, String>> entrySet = itemMap.entrySet();
		Iterator<Entry<SubIndex, String>> iterator = entrySet.iterator();
		while(iterator.hasNext()){
			Entry<SubIndex, String> entry = iterator.next();
			SubIndex index = entry.getKey();
			String tips = index.getTips();
			String head = index.getHead();
			String value = entry.getValue();
			if(head.equalsIgnoreCase(typekeySelected)){
				// The id extra must parse as an integer, or Integer.valueOf throws
				// NumberFormatException here.
				if(index.getPos() == Integer.valueOf(idSelected)){
					tempList.add(tips + ":" + value);
				}
			}
		}
		
		// A Collator for Locale.CHINA orders the rows by Chinese collation rules. Because whole
		// "tips:value" strings are sorted, equal tips are ordered by their value.
		Comparator<Object> comparator = Collator.getInstance(Locale.CHINA);
		String[] st = tempList.toArray(new String[tempList.size()]);   //用toArray方法将链表转换为数组
		Arrays.sort(st, comparator); 
		
		for(int i =0; i < st.length;i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
            // The limit of 2 splits only at the first colon, so a value may itself hold colons:
            // "speed:1:2" gives "speed" and "1:2".
            String tempItem[] = st[i].split(":", 2);
			map.put("ItemText", tempItem[0]);
			map.put("ItemEditText", tempItem[1]);
			lstImageItem.add(map);
		}
		

		saImageItems = new MySimpleAdapter(this,
				lstImageItem,
				R.layout.property_item,
				new String[] {"ItemText", "ItemEditText"}, 
				new int[] {R.id.SubItemText, R.id.SubItemEditText});

		gridview.setAdapter(saImageItems);
		
		
		Button modifyBtn = (Button) findViewById(R.id.modifybtn);
		modifyBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final Message msg = new Message();   
				msg.what = MSG_MODIFYBTN_ONCLICKED;   
				handler.sendMessage(msg);
			}
		});
		
		Button backBtn = (Button) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				S_INSTANCE.finish();
			}
		});
		
	}

	public class MySimpleAdapter extends SimpleAdapter {   
		private View mView;
		
		public MySimpleAdapter(Context context,   
				ArrayList<HashMap<String, Object>> lstImageItem,
				int resource,  
				String[] from, int[] to) {
			super(context, lstImageItem, resource, from, to);
		}
		
		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);   
			// Each row view carries its position as its tag.
			view.setTag(new Integer(position));   
			return view;
		}
	}
	
	/**
	 * Returns the tail of the first entry whose tips match exactly, case-sensitive, under the
	 * current head and position, or null if none match. HashMap iteration order is unspecified, so
	 * with duplicate tips either tail may come back.
	 */
	private String getValueKey(String tips){
		String tail = null;
		Set<Entry<SubIndex, String>> entrySet = itemMap.entrySet();
		Iterator<Entry<SubIndex, String>> iter = entrySet.iterator();
		while(iter.hasNext()){
			Entry<SubIndex, String> entry = iter.next();
			SubIndex index = entry.getKey();
			String tipsTemp = index.getTips();
			if(tipsTemp.equals(tips) && index.getHead().equalsIgnoreCase(typekeySelected) && index.getPos() == Integer.valueOf(idSelected)){
				tail = index.getTail();
				break;
			}
		}	
		return tail;
	}
	
	/**
	 * Only the row views the GridView currently has as children are read. Rows whose edit text is
	 * empty are skipped and keep their old value.
	 */
	private void modifyBtnOnClickedHandler(){
		Log.e(TAG, "modifyBtnOnClickedHandler");
		Toast.makeText(S_INSTANCE, "正在进行修改操作...", Toast.LENGTH_SHORT).show();
		for(int i = 0; i < gridview.getChildCount(); i++){
			View view = gridview.getChildAt(i);
			TextView tv = (TextView)view.findViewById(R.id.SubItemText);
			EditText et = (EditText)view.findViewById(R.id.SubItemEditText);
			String valuekey = getValueKey(String.valueOf(tv.getText()));
			String value = String.valueOf(et.getText());
			if(value != null && value.length() > 0){
				ToLua_setDBConfig(typekeySelected, idSelected, valuekey, value);
				SubIndex index = new SubIndex(typekeySelected, Integer.valueOf(idSelected), valuekey, String.valueOf(tv.getText()));
				// HashMap.put keeps the old key object when an equal key exists. Removing first
				// makes the freshly built SubIndex the stored key.
				itemMap.remove(index);
				itemMap.put(index, value);
			}
		}	
		
		// This runs on the main thread, where runOnUiThread executes at once. So every
		// FromJava_setjConfig call reaches Lua before this single FromJava_usejConfig call.
		ToLua_useDBConfig();
		
	}	

	public void ToLua_setDBConfig(final String type, final String id, final String valueName, final String v){
		// The four parts are joined with colons, for example "hero:3:hp:100". A null valueName
		// becomes the text "null".
		final String temp = type + ":" + id + ":" + valueName + ":" + v;
		runOnUiThread(new Runnable() {  			
			@Override
			public void run() {
				Log.e(TAG, temp);
				LuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setjConfig", temp);
			}
		});		
	}

	public void ToLua_useDBConfig(){
		runOnUiThread(new Runnable() {  			
			@Override
			public void run() {
				LuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_usejConfig", "");
			}
		});			
	}
	
}

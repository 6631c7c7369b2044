/*
 * Lets a user browse and edit the values in a JSON configuration file and sends each edit to the
 * Lua side through LuaJavaBridge. On creation the file is read as GB2312: its top-level entries
 * become types in typeMap, and every variable under them becomes an Index in itemMap. Three
 * spinners then narrow the choice. Picking a type rebuilds the position list, which rebuilds the
 * variable list, which shows that variable's tips and current value. Every click and selection is
 * posted as a message to one static Handler, so all refreshing and editing runs in its handler
 * methods on the main thread.
 */
package com.beldabex.bear3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qeeplay.frameworks.LuaJavaBridge;
import com.beldabex.bear.yymm.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigPlaneActivity extends Activity {

	/**
	 * Message codes for the static handler; each listener posts one, and handleMessage dispatches
	 * it to the matching handler method.
	 */
	public final static int MSG_TYPELIST_CHANGED = 1;
	public final static int MSG_IDLIST_CHANGED = 2;
	public final static int MSG_VALUELIST_CHANGED = 3;
	public final static int MSG_BACKBTN_CLICKED = 4;
	public final static int MSG_CONFIGBTN_CLICKED = 5;
	
	/**
	 * Set to the most recently created instance in onCreate; the back handler and the toasts use
	 * it as their Activity.
	 */
	private static ConfigPlaneActivity S_INSTANCE = null;
	public final static String TAG = "ConfigPlaneActivity";
	/**
	 * Rebuilt on every onCreate; the listeners read this field when they fire, so messages go to
	 * the newest handler.
	 */
	private static Handler handler = null;
	private TextView tipsView = null;
	private Spinner typeSpinner = null;
	private Spinner idSpinner = null;
	private Spinner valueSpinner = null;
	private EditText valueEdit = null;
	private Button backBtn = null;
	private Button configBtnButton = null;
	/**
	 * Backing lists for the three spinner adapters; initList creates them, and the change handlers
	 * refill idlist and valuelist before wrapping them in new adapters.
	 */
	List<String> typelist;//所有类型提示容器
	List<String> idlist;//所有角色容器
	List<String> valuelist;//所有变量名称提示容器
	private ArrayAdapter<String> typeAdapter;
	private ArrayAdapter<String> idAdapter;
	private ArrayAdapter<String> valueAdapter;
	
	private static String testJson = "{\"other\":{\"value\":[{\"maxReviveCnt\":{\"tips\":\"最大复活次数\",\"value\":\"10\"},\"bestScore\":{\"tips\":\"最高分数\",\"value\":\"100\"},\"reCalcRatePerDist\":{\"tips\":\"每经过多少米重新计算概率\",\"value\":\"10\"},\"lastScore\":{\"tips\":\"上次分数\",\"value\":\"0\"}}],\"tips\":\"其他\"},\"user\":{\"value\":[{\"nickName\":{\"tips\":\"用户昵称\",\"value\":\"bear2014\"},\"userName\":{\"tips\":\"用户名\",\"value\":\"bear3\"}}],\"tips\":\"用户\"}}";
	/**
	 * One entry per top-level type: the key holds the JSON key and its number of positions, and
	 * the value holds the display tips shown in the type spinner.
	 */
	private Map<Head, String> typeMap = new HashMap<Head, String>();
	/**
	 * Each variable is keyed by type, 1-based position, variable key and tips, and maps to its
	 * current value text; parsing fills it and the config button overwrites entries.
	 */
	private Map<Index, String> itemMap = new HashMap<Index, String>();
	/**
	 * Path of the JSON file that parseJson reads.
	 */
	private static String jsonPathString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		S_INSTANCE = this;
		new runrunbear3();
		// The path has to be set here, before setSpinner, because setSpinner calls initList and
		// parseJson reads from this path.
		jsonPathString = runrunbear3.getConfigFilePath();
		
		// Created on the main thread, so the handler methods run on the main looper one message at
		// a time.
		handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch(msg.what) {
					case MSG_TYPELIST_CHANGED:
						typeListChangedHandler();
						break;
					case MSG_IDLIST_CHANGED:
						idListChangedHandler();
						break;	
					case MSG_VALUELIST_CHANGED:
						valueListChangedHandler();
						break;	
					case MSG_BACKBTN_CLICKED:
						backBtnClickedHandler();
						break;
					case MSG_CONFIGBTN_CLICKED:
						configBtnClickedHandler();
						break;
				}
			}
		};
		tipsView = (TextView)findViewById(R.id.tipsView);
		valueEdit = (EditText)findViewById(R.id.valueEdit);
		
		setButton();
		setSpinner();
	}
	
	/**
	 * Both buttons only post a message; the work happens in backBtnClickedHandler and
	 * configBtnClickedHandler.
	 */
	private void setButton() {
		backBtn = (Button)findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				final Message msg = new Message();
				msg.what = MSG_BACKBTN_CLICKED;
				handler.sendMessage(msg);
			}
		});
		
		configBtnButton = (Button)findViewById(R.id.configbtn);
		configBtnButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				final Message msg = new Message();
				msg.what = MSG_CONFIGBTN_CLICKED;
				handler.sendMessage(msg);
			}
		});
	}

    /**
     * initList runs first because the adapters wrap the lists it creates; the id and variable
     * lists start empty and are filled when the type spinner reports a selection.
     */
    private void setSpinner() {
    	
    	typeSpinner = (Spinner)findViewById(R.id.typeSpinner);
    	idSpinner = (Spinner)findViewById(R.id.idSpinner);
    	valueSpinner = (Spinner)findViewById(R.id.valueNameSpinner);
    	initList();
    	
    	//类型下拉框
    	typeAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, typelist);  
    	typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
    	
    	typeSpinner.setAdapter(typeAdapter);  
    	typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){  

            @Override  
            public void onItemSelected(final AdapterView arg0, final View arg1, final int arg2, final long arg3) { 
            	arg0.setVisibility(View.VISIBLE);
            	final Message msg = new Message();
            	msg.what = MSG_TYPELIST_CHANGED;
            	msg.arg1 = arg2;//记录点击了函数中的哪一个选项
            	final String selinfo = typeAdapter.getItem(arg2);
            	msg.obj = new String[] {selinfo};
            	handler.sendMessage(msg);
            }  
            @Override  
            public void onNothingSelected(final AdapterView arg0) { 
            	arg0.setVisibility(View.VISIBLE);
            } 
    	});  
    	typeSpinner.setOnTouchListener(new Spinner.OnTouchListener(){  

            @Override  
            public boolean onTouch(final View v,final MotionEvent event) {  
                // Returning false leaves the touch unconsumed, so the spinner still handles it and
                // opens its dropdown.
                return false;  
            } 
    	});  
    	typeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
  
             @Override 
             public void onFocusChange(final View v, final boolean hasFocus) { 
                  v.setVisibility(View.VISIBLE);            
             } 
        }); 
    	
    	//id下拉框
    	idAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, idlist);  
    	idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
    	
    	idSpinner.setAdapter(idAdapter);  
    	idSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){  

            @Override  
            public void onItemSelected(final AdapterView arg0, final View arg1, final int arg2, final long arg3) { 
            	arg0.setVisibility(View.VISIBLE);
            	final Message msg = new Message();
            	msg.what = MSG_IDLIST_CHANGED;
            	msg.arg1 = arg2;//记录点击了函数中的哪一个选项
            	final String selinfo = idAdapter.getItem(arg2);
            	msg.obj = new String[] {selinfo};
            	handler.sendMessage(msg);
            }  
            @Override  
            public void onNothingSelected(final AdapterView arg0) { 
            	arg0.setVisibility(View.VISIBLE);
            }  
    	});  

    	//变量名称下拉框
    	valueAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, valuelist);  
    	valueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
    	
    	valueSpinner.setAdapter(valueAdapter);  
    	valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){  

            @Override  
            public void onItemSelected(final AdapterView arg0, final View arg1, final int arg2, final long arg3) { 
            	arg0.setVisibility(View.VISIBLE);
            	final Message msg = new Message();
            	msg.what = MSG_VALUELIST_CHANGED;
            	msg.arg1 = arg2;//记录点击了函数中的哪一个选项
            	final String selinfo = valueAdapter.getItem(arg2);
            	msg.obj = new String[] {selinfo};
            	handler.sendMessage(msg);
            }  
            @Override  
            public void onNothingSelected(final AdapterView arg0) { 
            	arg0.setVisibility(View.VISIBLE);
            }  
    	});  
	}
	
	/**
	 * Finishes S_INSTANCE, the instance that last ran onCreate.
	 */
	private void backBtnClickedHandler() {
		ConfigPlaneActivity.S_INSTANCE.finish();
	}
	
	private void configBtnClickedHandler() {
		// getSelectedItem() returns null when a spinner is empty. That happens when no types were
		// parsed, or the chosen type has zero positions; then there is no variable to set.
		if(valueSpinner.getSelectedItem() == null) {
			return;
		}
		String typeTips = typeSpinner.getSelectedItem().toString();
		String id = idSpinner.getSelectedItem().toString();
		String valueTips =valueSpinner.getSelectedItem().toString();
		String valueToSet = valueEdit.getText().toString();
		// getText() gives a non-null string, so in practice only an empty box reaches the toast.
		if(valueToSet != null && valueToSet.length() > 0) {
			// The Lua side gets the type key, position, variable key and text; getValueKey
			// resolves the tips within the currently selected type and position.
			ToLua_setDBConfig(getTypeKey(typeTips), id, getValueKey(valueTips), valueToSet);
			// This Index equals the one parseJson stored for the same type, position, key and
			// tips, so the put replaces that entry's value and reselecting the variable shows the
			// new text.
			Index i = new Index(getTypeKey(typeTips), Integer.valueOf(id), getValueKey(valueTips), valueTips);
			itemMap.remove(i);
			itemMap.put(i, valueToSet);
		}
		else {
			Toast.makeText(ConfigPlaneActivity.S_INSTANCE, "请确认修改的数值不为空", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * typelist follows HashMap iteration order, so types need not appear in file order. If
	 * parseJson fails, typeMap is empty and all three spinners start empty.
	 */
	private void initList() {
		parseJson();
    	typelist = new ArrayList<String>(); 
    	idlist = new ArrayList<String>(); //id
    	valuelist = new ArrayList<String>();//变量名称
    	Iterator<Map.Entry<Head, String>> iterator = typeMap.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry<Head, String> entry = iterator.next();
    		String tips = entry.getValue();
    		typelist.add(tips);
    	}
	}

	/**
	 * Rebuilds the position list for the selected type as the strings 1 to num. For a type whose
	 * value array has 3 elements the list is 1, 2, 3, and a type with no array yields an empty
	 * list.
	 */
	private void typeListChangedHandler() {
		idlist.clear();
		idAdapter.clear();
		Iterator<Map.Entry<Head, String>> iterator = typeMap.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry<Head, String> entry = iterator.next();
    		Head head = entry.getKey();
    		final String tips = entry.getValue();
    		// If several types share the same tips, the positions from each are appended.
    		if(tips.equals(typeSpinner.getSelectedItem().toString())) {
        		for(int i = 1; i <= head.getNum(); ++i) {
            		idlist.add(String.valueOf(i));
            	}
    		}
    	}
    	idAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, idlist);  
    	idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
    	idSpinner.setAdapter(idAdapter);
    	// Called directly, so the variable list is rebuilt from the new position list without
    	// waiting for another message.
    	idListChangedHandler();
	}

	/**
	 * Keeps only the variables whose type key matches the selected type's tips and whose position
	 * equals the selected id, then refreshes the shown value.
	 */
	private void idListChangedHandler() {
		String type = String.valueOf(typeSpinner.getSelectedItem());
		// String.valueOf turns an empty spinner's null selection into the text null, which matches
		// no position, so the variable list comes out empty.
		String id = String.valueOf(idSpinner.getSelectedItem());
		valuelist.clear();
		valueAdapter.clear();
		
		Iterator<Map.Entry<Index, String>> iterator = itemMap.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry<Index, String> entry = iterator.next();
    		Index index = entry.getKey();
    		String tips = index.getTips();
    		String head = index.getHead();
    		String pos = String.valueOf(index.getPos());
    		// An empty id falls back to position 1.
    		if(id.length() == 0) id = "1";
    		if(head.equals(getTypeKey(type)) && pos.equals(id)) {
    			valuelist.add(tips);
    		}
    	}
    	valueAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valuelist);
    	valueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
    	valueSpinner.setAdapter(valueAdapter);
    	valueListChangedHandler();
	}

	/**
	 * Finds the entry matching type, position and variable key and copies its tips and value into
	 * the views. When nothing matches, for example when the variable spinner is empty and its
	 * selection reads as null, the text and edit box keep their previous contents.
	 */
	private void valueListChangedHandler() {
		String type = String.valueOf(typeSpinner.getSelectedItem());
		String id = String.valueOf(idSpinner.getSelectedItem());
		String value = String.valueOf(valueSpinner.getSelectedItem());
		Iterator<Map.Entry<Index, String>> iterator = itemMap.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry<Index, String> entry = iterator.next();
    		Index index = entry.getKey();
    		String v = entry.getValue();
    		String h = index.getHead();
    		String pos = String.valueOf(index.getPos());
    		if(id.length() == 0) id = "1";
    		// The type and variable are matched by resolving their tips back to keys. getValueKey
    		// matches tips within the selected type and position.
    		if(type.length() > 0 && value.length() > 0 && h.equals(getTypeKey(type)) && pos.equals(id) && index.getKey().equals(getValueKey(value))) {
    			// If several entries match, the last one visited in iteration order is shown.
    			tipsView.setText("变量描述：" + index.getTips());
    			valueEdit.setText(v);
    		}
    	}
	}
	
	/**
	 * Reads the whole file with one read call sized by available() and decodes it as GB2312. Any
	 * exception, such as a missing file or invalid JSON, is printed and leaves the maps holding
	 * whatever was stored before it.
	 */
	private void parseJson() {
		try {  
            FileInputStream fin = new FileInputStream(jsonPathString);  
              
            int length = fin.available();  
              
            byte [] buffer = new byte[length];     
            fin.read(buffer);         
              
            String  str = EncodingUtils.getString(buffer, "GB2312");  
        fin.close();  
        JSONObject jsonObject = new JSONObject(str);
        handleJson(jsonObject, typeMap);
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
	}
	
	/**
	 * Treats each top-level key as a type. Its object's tips become the spinner text, and its
	 * value array goes to handleJsonArray, whose returned length becomes the type's position
	 * count. For the shape in testJson, the user key yields Head(user, 1) mapped to its tips.
	 */
	private void handleJson(final JSONObject jsonObject,Map<Head, String>infoMap)  
	 {  
	  if (jsonObject==null||infoMap==null) return;
	  Iterator<String> it = jsonObject.keys();  
	  while (it.hasNext())  
	  {  
	   String key = it.next();  
	   Log.i("json","一级"+key);
	   // Keys whose value is not an object are skipped.
	   JSONObject object = jsonObject.optJSONObject(key);
	   if(object == null) {
		   continue;
	   }
	   JSONArray valueArray = object.optJSONArray("value");  
	   // optString gives an empty string when tips is absent.
	   String tips = object.optString("tips");  
	   int n = handleJsonArray(key,valueArray,itemMap);
	   Head h = new Head(key, n);
	   infoMap.put(h, tips); 
	   }
	 }
	
	/**
	 * Stores each field of every array element as an Index with 1-based position i + 1, its key
	 * and its tips, mapped to its value text. For an element holding nickName with tips and value,
	 * element 0 gives Index(head, 1, nickName, tips). Returns the array length, or 0 when the
	 * array is null.
	 */
	private int handleJsonArray(final String head,JSONArray array, Map<Index, String> map)  
	{  
		int len = 0;
	 if (array!=null)  
	 {  
	  len = array.length();
	  for (int i=0;i<len;i++) 
	  { 
	   // An element that is not a JSONObject makes this cast throw, which ends parsing in
	   // parseJson's catch.
	   JSONObject object = (JSONObject) array.opt(i);  
	   Iterator<String> it = object.keys();
	   while (it.hasNext())  {  
		   String key = it.next();
		   Log.i("cjson","二级"+key);
		   JSONObject o = object.optJSONObject(key);
		   if(o == null) continue;
		   String value = o.optString("value");  
		   String tips = o.optString("tips");
		   Index index = new Index(head, i+1, key, tips);
		   itemMap.put(index, value);
	   }  
	  }  
	 } 
	 return len;
	}
	
	/**
	 * Reverse lookup from display tips to type key; it returns the first match in HashMap order,
	 * or null when no type has those tips.
	 */
	private String getTypeKey(String tips) {
		Iterator<Map.Entry<Head, String>> iterator = typeMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Head, String> entry = iterator.next();
			Head head = entry.getKey();
			String tipsTemp = entry.getValue();
			if(tipsTemp.equals(tips)) {
				return head.getHead();
			}
		}
		return null;
	}
	
	/**
	 * Reverse lookup from variable tips to variable key, searched within the selected type and
	 * position. It returns null when there is no match.
	 */
	private String getValueKey(final String tips) {
		String typeKey = getTypeKey(String.valueOf(typeSpinner.getSelectedItem()));
		String id = String.valueOf(idSpinner.getSelectedItem());
		Iterator<Map.Entry<Index, String>> iterator = itemMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Index,String> entry = iterator.next();
			Index index = entry.getKey();
			String tipsTemp = index.getTips();
			// A null typeKey matches nothing, since equals(null) is false.
			if(tipsTemp.equals(tips) && index.getHead().equals(typeKey) && String.valueOf(index.getPos()).equals(id)) {
				return index.getKey();
			}
		}
		return null;
	}
	
	private boolean isFileExist (String filePath) {  
	 File f = new File( filePath );  
	 if ( !f.exists() )  return false;
	 else return true;
	}  

	/**
	 * One type: the JSON key and the number of positions (array elements) under it. Two Heads are
	 * equal only when both fields match.
	 */
	private static class Head {
		private String head;
		private int num;
		public Head() {
			
		}
		public Head(final String head, final int n) {
			this.head = head;
			this.num = n;
		}
		public boolean equals(final Object obj) {
            if (obj == this)
                return true;
            if (obj instanceof Head) {
               final Head ha = (Head)obj;
               if(ha.head.equals(this.head) && ha.num == this.num) {
                   return true;
               }
               else {
                   return false;
               }
           }
            return false;
		}
		public void setHead(final String head) {
			this.head = head;
		}
		public String getHead() {
			return this.head;
		}
		public void setNum(final int n) {
			this.num = n;
		}
		public int getNum() {
			return this.num;
		}
	}
	
	/**
	 * Identifies one variable by type key, 1-based position, variable key and tips; equality needs
	 * all four to match.
	 */
	private static class Index {
		private String head = new String();
		private int pos = 0;
		private String key = new String();
		private String tips = new String();
		
		public Index() {
			
		}
		public Index(final String head, final int pos, final String key) {
			this.head = head;
			this.pos = pos;
			this.key = key;
			// Built with tips set to 0, such an Index only equals entries whose tips are that same
			// text.
			this.tips = "0";
		}
		
		public Index(final String head, final int pos, final String key, final String tips) {
			this.head = head;
			this.pos = pos;
			this.key = key;
			this.tips = tips;
		}
		
		public boolean equals(final Object obj) {
            if (obj == this)
                return true;
            if (obj instanceof Index) {
                final Index i = (Index)obj;
                if(i.head.equals(this.head) && i.pos == this.pos && i.key.equals(this.key) && i.tips.equals(this.tips)) {
                    return true;
                }
                else {
                    return false;
                }
            }
            return false;
        }
        
        /**
         * Hashes head+key and pos but not tips; equal Index objects share all of these, so they
         * hash alike. For a null key the first term is 0, and the result is 31 * 31 + pos.
         */
        @Override
		public int hashCode() {
        	int result = 1;
	        result = 31 * result + (key == null ? 0: (head + key).hashCode());
	        result = 31 * result + pos;
	        return result;
		}
        public String getHead() {
			return head;
		}
		public void setHead(final String head) {
			this.head = head;
		}
		public int getPos() {
			return pos;
		}
		public void setPos(final int pos) {
			this.pos = pos;
		}
		public String getKey() {
			return key;
		}
		public void setKey(final String key) {
			this.key = key;
		}
		public String getTips() {
			return tips;
		}
		public void setTips(final String tips) {
			this.tips = tips;
		}
	}
	
	/**
	 * Joins the parts with colons, for example user:1:nickName:bear2014, with no escaping, so a
	 * colon inside the value reaches the receiver as another separator. When called from the
	 * handler on the main thread, runOnUiThread runs the Lua call right away, after the toast is
	 * queued.
	 */
	public void ToLua_setDBConfig(final String type,final String id,final String valueName,final String v) {
		final String temp = type + ":" + id + ":" + valueName + ":" + v;
		Toast.makeText(S_INSTANCE, "正在修改中...", Toast.LENGTH_SHORT).show();
	    this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Log.i(TAG, temp);
            	LuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setjConfig", temp);
            }
		});
	}
	
}

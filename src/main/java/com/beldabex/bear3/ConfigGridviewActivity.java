/*
 * Reads the game's JSON config file as GB2312 text, adds one grid cell per entry of each type's
 * value array, and fills the static itemMap with each object-valued variable of that entry.
 * itemMap outlives the activity and is rebuilt on every onCreate; a click passes the cell's type
 * key and 1-based position as string extras.
 */
package com.beldabex.bear3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.beldabex.bear.yymm.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Config grid: one cell per type and position of the config file. A click opens
 * SubConfigGridviewActivity on that type and position.
 */
public class ConfigGridviewActivity extends Activity {

	/** (type key, 1-based position, variable key, tips) to value; shared with SubConfigGridviewActivity. */
	private static Map<SubIndex, String> itemMap = new HashMap<SubIndex, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type_gridview);
		// Run only for its constructor, which sets the static config path that getConfigFilePath
		// returns.
		new runrunbear3();
		final ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Cleared first so a reload does not keep keys from an older file, for instance a variable
		// whose tips were since changed.
		itemMap.clear();
		try {
			FileInputStream fin = new FileInputStream(runrunbear3.getConfigFilePath());
			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			fin.close();
			JSONObject jsonObject = new JSONObject(EncodingUtils.getString(buffer, "GB2312"));
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String head = it.next();
				JSONObject type = jsonObject.optJSONObject(head);
				// A top-level value that is not an object, or a type with no value array, adds no
				// cells.
				JSONArray array = (type == null) ? null : type.optJSONArray("value");
				for (int i = 0; array != null && i < array.length(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemImage", R.drawable.icon);
					// Label is the type's tips plus the position, e.g. tips 用户 at index 1 gives
					// 用户2.
					map.put("ItemText", type.optString("tips") + (i + 1));
					map.put("typekey", head);
					map.put("id", String.valueOf(i + 1));
					lstImageItem.add(map);
					// getJSONObject throws when an entry is not an object; the catch below then
					// ends all parsing, after this entry's cell was already added.
					JSONObject object = array.getJSONObject(i);
					Iterator<String> keys = object.keys();
					while (keys.hasNext()) {
						String tail = keys.next();
						JSONObject o = object.optJSONObject(tail);
						if (o == null) continue;
						// optString turns a missing tips or value into an empty string.
						itemMap.put(new SubIndex(head, i + 1, tail, o.optString("tips")), o.optString("value"));
					}
				}
			}
		} catch (Exception e) {
			// A missing or unreadable file leaves an empty grid; a bad entry keeps the cells read
			// before it.
			e.printStackTrace();
		}

		GridView gridview = (GridView) findViewById(R.id.typegridview);
		gridview.setAdapter(new SimpleAdapter(this, lstImageItem, R.layout.type_item,
				new String[] {"ItemImage", "ItemText"}, new int[] {R.id.ItemImage, R.id.ItemText}));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ConfigGridviewActivity.this, SubConfigGridviewActivity.class);
				intent.putExtra("typekey", (String) lstImageItem.get(position).get("typekey"));
				intent.putExtra("id", (String) lstImageItem.get(position).get("id"));
				startActivity(intent);
			}
		});
	}

	public Map<SubIndex, String> getItems() {
		return itemMap;
	}

	/** Key of one variable at one position of one type; equal when all four fields are. */
	public static class SubIndex {
		private final String head;
		private final int pos;
		private final String tail;
		private final String tips;

		public SubIndex(final String head, final int pos, final String tail, final String tips) {
			this.head = head;
			this.pos = pos;
			this.tail = tail;
			this.tips = tips;
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof SubIndex)) return false;
			final SubIndex i = (SubIndex) obj;
			// Only tail is compared null-tolerantly; head and tips are dereferenced, so both must
			// be non-null.
			return i.head.equals(head) && i.pos == pos && Objects.equals(i.tail, tail) && i.tips.equals(tips);
		}

		@Override
		public int hashCode() {
			// Equal fields give equal joined strings, so the hash agrees with equals; e.g.
			// user:2:level:等级.
			return (head + ":" + pos + ":" + tail + ":" + tips).hashCode();
		}

		public String getHead() {
			return head;
		}

		public int getPos() {
			return pos;
		}

		public String getTail() {
			return tail;
		}

		public String getTips() {
			return tips;
		}
	}
}

/*
 * Robolectric tests of the config editors against one config file written before each test:
 * ConfigPlaneActivity with its type, position and variable spinners, ConfigGridviewActivity's
 * cells, and SubConfigGridviewActivity's property grid. Lua calls are checked through
 * Logs.luaCalls, written as function(argument).
 */
package com.beldabex.bear3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldabex.bear.yymm.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigEditorsTest {

	/**
	 * Two types: other with one entry, user with two; user's second entry has three variables, so
	 * cascades and cell counts differ by choice.
	 */
	private static final String CONFIG = "{\"other\":{\"tips\":\"其他\",\"value\":[{\"bestScore\":{\"tips\":\"最高分数\",\"value\":\"100\"}}]},"
			+ "\"user\":{\"tips\":\"用户\",\"value\":[{\"nickName\":{\"tips\":\"用户昵称\",\"value\":\"bear2014\"}},"
			+ "{\"nickName\":{\"tips\":\"用户昵称\",\"value\":\"cub\"},\"level\":{\"tips\":\"等级\",\"value\":\"7\"},\"userName\":{\"tips\":\"用户名\",\"value\":\"bear4\"}}]}}";

	@Before
	public void writeConfigFile() throws Exception {
		// Constructed only so its constructor sets the static config path.
		new runrunbear3();
		File file = new File(runrunbear3.getConfigFilePath());
		file.getParentFile().mkdirs();
		// Encoded as GB2312 because the grid reads the file with that charset.
		Files.write(file.toPath(), CONFIG.getBytes("GB2312"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> items(Adapter adapter) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
		return items;
	}

	private static void select(Spinner spinner, String item) {
		// Selects by shown text; an item not in the adapter gives index -1.
		spinner.setSelection(items(spinner.getAdapter()).indexOf(item));
		idle();
	}

	@Test
	public void configPlaneCascadesSendsValueToLuaAndCloses() {
		ConfigPlaneActivity activity = Robolectric.setupActivity(ConfigPlaneActivity.class);
		idle();
		Spinner types = activity.findViewById(R.id.typeSpinner);
		Spinner ids = activity.findViewById(R.id.idSpinner);
		Spinner values = activity.findViewById(R.id.valueNameSpinner);
		EditText valueEdit = activity.findViewById(R.id.valueEdit);
		TextView tipsView = activity.findViewById(R.id.tipsView);
		// 类型顺序随 HashMap 迭代顺序
		assertEquals(new HashSet<String>(Arrays.asList("其他", "用户")), new HashSet<String>(items(types.getAdapter())));

		select(types, "用户");
		// Positions of 用户 are 1 and 2, and the variable list follows position 1 until another is
		// picked.
		assertEquals(Arrays.asList("1", "2"), items(ids.getAdapter()));
		assertEquals(Arrays.asList("用户昵称"), items(values.getAdapter()));
		select(ids, "2");
		// Position 2 holds nickName, level and userName.
		assertEquals(3, values.getAdapter().getCount());
		select(values, "用户昵称");
		assertEquals("变量描述：用户昵称", tipsView.getText().toString());
		assertEquals("cub", valueEdit.getText().toString());

		valueEdit.setText("cubby");
		activity.findViewById(R.id.configbtn).performClick();
		idle();
		// Sent as type key, position, variable key and new value joined by colons.
		assertEquals(Arrays.asList("FromJava_setjConfig(user:2:nickName:cubby)"), Logs.luaCalls());
		select(values, "等级");
		assertEquals("7", valueEdit.getText().toString());
		select(values, "用户昵称");
		// The sent value is kept, so coming back to the variable shows cubby, not the file's cub.
		assertEquals("cubby", valueEdit.getText().toString());

		valueEdit.setText("");
		activity.findViewById(R.id.configbtn).performClick();
		idle();
		assertEquals("请确认修改的数值不为空", ShadowToast.getTextOfLatestToast());
		// An empty value only raises the toast; the call count stays at 1.
		assertEquals(1, Logs.luaCalls().size());

		activity.findViewById(R.id.backbtn).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void configButtonWithNoVariableSendsNothing() throws Exception {
		// A type with an empty value array leaves no variable, so a click sends nothing even with
		// text entered.
		Files.write(new File(runrunbear3.getConfigFilePath()).toPath(), "{\"other\":{\"tips\":\"其他\",\"value\":[]}}".getBytes("GB2312"));
		ConfigPlaneActivity activity = Robolectric.setupActivity(ConfigPlaneActivity.class);
		idle();
		((EditText) activity.findViewById(R.id.valueEdit)).setText("1");
		activity.findViewById(R.id.configbtn).performClick();
		idle();
		assertTrue(Logs.luaCalls().isEmpty());
	}

	@Test
	public void configGridOpensPropertyGridThatSendsSortedCellsToLua() {
		ConfigGridviewActivity grid = Robolectric.setupActivity(ConfigGridviewActivity.class);
		idle();
		GridView cells = grid.findViewById(R.id.typegridview);
		// Three cells: other's one entry and user's two, each labelled tips plus its position.
		assertEquals(3, cells.getChildCount());
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 3; i++) texts.add(((TextView) cells.getChildAt(i).findViewById(R.id.ItemText)).getText().toString());
		assertEquals(Arrays.asList("其他1", "用户1", "用户2"), texts);

		// The third cell is user at position 2.
		cells.performItemClick(cells.getChildAt(2), 2, 2);
		Intent opened = shadowOf(grid).getNextStartedActivity();
		assertEquals(SubConfigGridviewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("user", opened.getStringExtra("typekey"));
		assertEquals("2", opened.getStringExtra("id"));

		// Built with the captured intent so its typekey and id extras arrive.
		SubConfigGridviewActivity sub = Robolectric.buildActivity(SubConfigGridviewActivity.class, opened).setup().get();
		idle();
		GridView props = sub.findViewById(R.id.propertygridview);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < props.getChildCount(); i++) {
			shown.add(((TextView) props.getChildAt(i).findViewById(R.id.SubItemText)).getText() + ":"
					+ ((TextView) props.getChildAt(i).findViewById(R.id.SubItemEditText)).getText());
		}
		// 汉语拼音顺序：等级 (deng) < 用户名 (yong hu ming) < 用户昵称 (yong hu ni cheng)
		assertEquals(Arrays.asList("等级:7", "用户名:bear4", "用户昵称:cub"), shown);

		((EditText) props.getChildAt(0).findViewById(R.id.SubItemEditText)).setText("8");
		((EditText) props.getChildAt(1).findViewById(R.id.SubItemEditText)).setText("");
		sub.findViewById(R.id.modifybtn).performClick();
		idle();
		// Cells go out in shown order; the emptied userName is skipped, the unchanged nickName is
		// still sent, and FromJava_usejConfig follows.
		assertEquals(Arrays.asList("FromJava_setjConfig(user:2:level:8)", "FromJava_setjConfig(user:2:nickName:cub)",
				"FromJava_usejConfig()"), Logs.luaCalls());
		// The edit also lands in the static map the grid activity returns.
		assertEquals("8", grid.getItems().get(new ConfigGridviewActivity.SubIndex("user", 2, "level", "等级")));

		// Modifying keeps the screen open; only back finishes it.
		assertFalse(sub.isFinishing());
		sub.findViewById(R.id.backbtn).performClick();
		assertTrue(sub.isFinishing());
	}
}

/*
 * A Spinner listing a placeholder and two areas whose ids are picked by the game type read once in
 * the constructor. Choosing an item writes its position, id and name into the KZBindGameInstance
 * statics, the only way the choice leaves this view; setItemText reads the stored id back to
 * restore the selection. setMetric sets the shown item's text size, which stays 0 px until it is
 * called.
 */
package com.vellavik.bindgamesdk.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellavik.bindgamesdk.data.KZBindGameInstance;

/**
 * 区服下拉列表。首项"请选择区服"的区服id为"-1"，其后为当前游戏类型的北方区和南方区。
 * 选中后把区服id、名称和位置写入KZBindGameInstance，KZBindLogonView再从那里读取。
 */
public class KZBindSpinnerView extends Spinner implements AdapterView.OnItemSelectedListener {

	/**
	 * mAreaIds and mAreaNames are parallel arrays indexed by spinner position; index 0 is the
	 * placeholder with id "-1".
	 */
	private String[] mAreaIds;
	private String[] mAreaNames;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Item text size in pixels, set by setMetric.
	 */
	private float mTextSize;

	public KZBindSpinnerView(Context context) {
		super(context);
		// The names match KZBindGameDialog.getAreaNameByNum.
		mAreaNames = new String[] { "请选择区服", "联通北方区", "电信南方区" };
		if (KZBindGameInstance.getGameType() == KZBindGameInstance.tanke)
			mAreaIds = new String[] { "-1", KZBindGameInstance.TANKE_AREA_ID_NORTH, KZBindGameInstance.TANKE_AREA_ID_SOUTH };
		else
			mAreaIds = new String[] { "-1", KZBindGameInstance.ZHANJIAN_AREA_ID_NORTH, KZBindGameInstance.ZHANJIAN_AREA_ID_SOUTH };

		// Only getView is overridden, so the closed spinner shows scaled dark text while dropdown
		// rows keep the platform's own style.
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, mAreaNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The shown item sits on the light input frame, so it gets dark text.
				TextView text = (TextView) super.getView(position, convertView, parent);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
				text.setTextColor(Color.DKGRAY);
				return text;
			}
		};
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(mAdapter);
		setOnItemSelectedListener(this);
	}

	/**
	 * 按缩放比例设置文字大小
	 *
	 * @param mf
	 */
	public void setMetric(float mf) {
		mTextSize = 30 * mf;
		// Redraws the shown item so the new size applies; e.g. mf 1.5 gives 45 px text.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 按KZBindGameInstance中已选的区服id恢复选中项，没有则选首项
	 */
	public void setItemText() {
		int position = 0;
		for (int i = 0; i < mAreaIds.length; i++) {
			// A stored id that is null or not in the list leaves position 0, the placeholder; a
			// stored "-1" also maps to 0.
			if (mAreaIds[i].equals(KZBindGameInstance.getmGameAreaID())) {
				position = i;
			}
		}
		setSelection(position);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Runs for the initial selection as well once the spinner is laid out, so the
		// placeholder's "-1" is stored even before the user picks anything.
		KZBindGameInstance.setmAreaPos(position);
		KZBindGameInstance.setmGameAreaID(mAreaIds[position]);
		KZBindGameInstance.setmGameAreaName(mAreaNames[position]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

/*
 * Renders each CategoryModel as one TextView showing its catname. An entry with a group is drawn
 * as a header, gray with white text; every other entry is white with black text.
 */
package sl886.adr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Side menu rows: each category's name, with group header rows in gray.
 */
public class CategoryAdapter extends ArrayAdapter<CategoryModel> {
	int layoutResourceId;

	public CategoryAdapter(Context context, int layoutResourceId, ArrayList<CategoryModel> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout's root must be a TextView for this cast to work. Both colours are set on
		// every call so that a recycled header row does not keep its gray.
		TextView row = (TextView) convertView;
		if (row == null)
			row = (TextView) LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		CategoryModel category = getItem(position);
		row.setText(category.catname);
		row.setBackgroundColor(category.group != null ? Color.GRAY : Color.WHITE);
		row.setTextColor(category.group != null ? Color.WHITE : Color.BLACK);
		return row;
	}
}

/*
 * Binds Application items to grid cells, reusing recycled cells and handing icon loading to
 * ImageLoader, which fills the image later from a background thread. The list passed in becomes
 * the adapter's backing data.
 */
package eu.jalvonor.eestirakendused.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.jalvonor.eestirakendused.R;
import eu.jalvonor.eestirakendused.lazylist.ImageLoader;
import eu.jalvonor.eestirakendused.models.Application;

import java.util.ArrayList;

/**
 * The installed apps' grid: each cell the app's icon and name.
 */
public class GridImageAdapter extends ArrayAdapter<Application> {
	private final ImageLoader imageLoader;

	/**
	 * One ImageLoader per adapter, but its bitmap cache is static, so icons already loaded by
	 * other screens are reused here.
	 */
	public GridImageAdapter(Context context, ArrayList<Application> apps) {
		super(context, R.layout.grid_item, apps);
		imageLoader = new ImageLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell may still hold the previous item's icon; DisplayImage either replaces it
		// at once or clears it, so the old icon is not shown for the new item.
		View cell = convertView != null ? convertView : LayoutInflater.from(getContext())
				.inflate(R.layout.grid_item, parent, false);
		Application app = getItem(position);
		imageLoader.DisplayImage(app.getIcon(), (ImageView) cell.findViewById(R.id.icon));
		((TextView) cell.findViewById(R.id.name)).setText(app.getName());
		return cell;
	}
}

/*
 * Fills a list with one row per Application, each row inflated from list_item and filled with the
 * icon, name, price, download count and rating. The icon is handed to ImageLoader.DisplayImage for
 * the row's ImageView. Tapping a row opens ApplicationActivity with the app's package and name as
 * the "package" and "title" extras. Rows are read from the adapter's own apps field by position,
 * and that field is the same list reference passed to the ArrayAdapter constructor.
 */
package eu.jalvonor.eestirakendused.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import eu.jalvonor.eestirakendused.ApplicationActivity;
import eu.jalvonor.eestirakendused.R;
import eu.jalvonor.eestirakendused.lazylist.ImageLoader;
import eu.jalvonor.eestirakendused.models.Application;

import java.util.ArrayList;

public class ListViewAdapter extends ArrayAdapter<Application> {
	  private final Context context;
	  private Activity activity;
	  /**
	   * getView indexes this list directly, so position must be below its size.
	   */
	  ArrayList<Application> apps;
	 
	  public ListViewAdapter(Context context, Activity activity, ArrayList<Application> apps) {
	    super(context, R.layout.list_item, apps);
	    this.context = context;
	    this.activity = activity;
	    this.apps = apps;
	  }
	 
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    // A new row view is inflated on every call; convertView is not reused, so each row's views
	    // are set up from scratch.
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.list_item, parent, false);
	    TextView name = (TextView) rowView.findViewById(R.id.name);
	    TextView downloads = (TextView) rowView.findViewById(R.id.downloads);
	    TextView price = (TextView) rowView.findViewById(R.id.price);
	    ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
	    RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.rating);
	    // Declared final so the click listener below can capture this row's app.
	    final Application app = apps.get(position);
	    ImageLoader imageLoader = new ImageLoader(context);
	 
	    imageLoader.DisplayImage(app.getIcon(), icon);
	    name.setText(app.getName());
	    price.setText(app.getPrice());
	    downloads.setText(app.getDownloads());
	    ratingBar.setRating(app.getRating());
	    
	    // One listener is made per row, so each row launches with its own app's package and title.
	    rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Started from the adapter's context, not from the activity field.
				Intent intent = new Intent(context, ApplicationActivity.class);
				intent.putExtra("package", app.getApp_package());
				intent.putExtra("title", app.getName());
				context.startActivity(intent);
				
			}
		});
	    return rowView;
	  }
	}

/*
 * Sets up a newly placed 2x4 home-screen widget in one pass, with no screen of its own. onCreate
 * marks the result cancelled, reads the widget id from the launching intent and finishes if the id
 * is invalid. Otherwise setConfig replaces any stored WidgetConfig for that id with one of widget
 * type 3 and data type 4. It then wires three click areas to open MainActivity_ with typeData 1, 2
 * or 3, pushes the views, returns RESULT_OK, broadcasts the data-change action and finishes.
 */
package com.albelio.datamanagermonitor.ui.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.database.greendao.WidgetConfig;
import com.albelio.datamanagermonitor.database.repository.WidgetRepository;
import com.albelio.datamanagermonitor.ui.activities.MainActivity_;

public class Widget_2_4_ConfigurationActivity extends Activity {

	private Context 		context;

	private WidgetRepository widgetRepo;

	private int idWidget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Recording cancellation first means any early finish, including the invalid-id exit
		// below, tells the widget host that setup failed, so it drops the widget.
		setResult(RESULT_CANCELED);
		context = this;

		widgetRepo = new WidgetRepository(context);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras, idWidget keeps its int default of 0, the value of INVALID_APPWIDGET_ID,
		// so the check below still catches it.
		if (extras != null) {
			idWidget = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (idWidget == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		setConfig();
	}

	private void setConfig() {

		// Removing the old row first makes a second setup of the same id replace its settings
		// instead of adding another row.
		WidgetConfig auxWidgetConfig = widgetRepo.findByWidgetId(idWidget);
		if (auxWidgetConfig != null)
			widgetRepo.delete(auxWidgetConfig);

		WidgetConfig widgetConfig = new WidgetConfig();
		widgetConfig.setWidgetid(idWidget);
		widgetConfig.setTypewidget(3);
		widgetConfig.setTypedata(4);
		widgetRepo.insert(widgetConfig);

		// Now the widget
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.view_widget_2x4);

		// GENERAL DATA
		Intent dataIntent = new Intent(context, MainActivity_.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						widgetConfig.getWidgetid())
				.putExtra("typeData", 1);
		// Intents that differ only in extras match as the same PendingIntent, so each click area
		// gets a distinct request code; widget 7 uses 7, 700 and 701.
		PendingIntent dataPendingIntent = PendingIntent.getActivity(context,
				idWidget, dataIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		updateViews.setOnClickPendingIntent(R.id.ll_data, dataPendingIntent);

		// WIFI
		dataIntent = new Intent(context, MainActivity_.class).putExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.getWidgetid())
				.putExtra("typeData", 2);
		dataPendingIntent = PendingIntent.getActivity(context, idWidget * 100,
				dataIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		updateViews.setOnClickPendingIntent(R.id.ll_wifi, dataPendingIntent);

		// ROAMING
		dataIntent = new Intent(context, MainActivity_.class).putExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.getWidgetid())
				.putExtra("typeData", 3);
		dataPendingIntent = PendingIntent
				.getActivity(context, idWidget * 100 + 1, dataIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

		updateViews.setOnClickPendingIntent(R.id.ll_roaming,
				dataPendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(idWidget, updateViews);

		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, idWidget);
		// Returns data type 4, the value just stored, alongside the widget id.
		result.putExtra("typeData", widgetConfig.getTypedata());
		setResult(RESULT_OK, result);

		Intent resultValue = new Intent();
		// The same string as BroadcastFields.ACTION_DATA_CHANGE, written out here, so receivers of
		// that action also get this broadcast.
		String ACTION_WIDGET_RECEIVER = "com.albelio.datamanagermonitor.ACTION_DATA_CHANGE";
		resultValue.setAction(ACTION_WIDGET_RECEIVER);
		context.sendBroadcast(resultValue);

		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}

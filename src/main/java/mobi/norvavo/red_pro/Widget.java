/*
 * Passes every home-screen widget event on to WidgetConfigure: updates go to doUpdate and
 * deletions to deleteWidgets. onReceive also takes update broadcasts that carry their ids under
 * WidgetConfigure.IDS.
 */
package mobi.norvavo.red_pro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget: one button that runs the next command enabled for it.
 */
public class Widget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetConfigure.doUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		WidgetConfigure.deleteWidgets(context, appWidgetIds);
	}

	/**
	 * WidgetConfigure.updateWidgets sends its ids under WidgetConfigure.IDS.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		int[] ids = intent.getIntArrayExtra(WidgetConfigure.IDS);
		// Any other broadcast, including a plain update or a deletion, goes to the base class,
		// which dispatches onUpdate or onDeleted.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && ids != null)
			WidgetConfigure.doUpdate(context, AppWidgetManager.getInstance(context), ids);
		else
			super.onReceive(context, intent);
	}
}

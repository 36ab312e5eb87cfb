package com.velveria.tdlink.tm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.velveria.tdlink.tm.view.PieChartView;
import com.velveria.tdlink.tm.view.PieDetailsItem;

import java.util.List;

/**
 * Renders a pie chart off-screen into a bitmap. The view is never added to a window.
 */
public class PieUtils {

	/** draw Pie (12px extra frame when drawing shadow)
	 * @param int size
	 * @param List<PieDetailsItem> pieItemList
	 * @param double totalCount
	 * @param drawPercentText
	 * @param drawShadow
	 * */
	public static Bitmap drawPie(Context context, int size, List<PieDetailsItem> pieItemList, double totalCount, boolean isDrawPercentText, boolean isDrawShadow){
		
		//fixed color:transparent
		int bgColor = context.getResources().getColor(android.R.color.transparent);
				
		// A shadow adds 12 px to both sides of the bitmap and layout, while the pie geometry stays
		// at size, which leaves room for the shadow.
		Bitmap backgroundImage = Bitmap.createBitmap(isDrawShadow?size+12:size, isDrawShadow?size+12:size, Bitmap.Config.ARGB_8888);
		PieChartView pieChartView = new PieChartView(context);
		pieChartView.setLayoutParams(new FrameLayout.LayoutParams(isDrawShadow?size+12:size, isDrawShadow?(size+12):size));
		pieChartView.setGeometry(size, size, 0,0,0,0);	
		//fixed BG_COLOR
		pieChartView.setSkinParams(bgColor);							
		//set data
		pieChartView.setData(pieItemList, totalCount);										
		//draw item %
		pieChartView.setDrawPercentText(isDrawPercentText);
		//draw shadow
		pieChartView.setDrawShadow(isDrawShadow);
		//redraw
		pieChartView.invalidate();	
		// Drawing into the bitmap's canvas is what renders the chart. invalidate alone draws
		// nothing here.
		pieChartView.draw(new Canvas(backgroundImage));

		return backgroundImage;
	}
}

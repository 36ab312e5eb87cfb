/*
 * Pairs a stored reading with the screen position of its chart point.
 */
package com.velveria.tdlink.tm.vo;

import android.graphics.PointF;

/**
 * A reading shown in the trend chart and where its point is drawn.
 */
public class TMTrendChartVO {

	private TMRecordVO mTMRecordVO;
	private PointF mPosition = new PointF();

	public TMRecordVO getTMRecordVO() {
		return mTMRecordVO;
	}

	public void setTMRecordVO(TMRecordVO tmRecordVO) {
		mTMRecordVO = tmRecordVO;
	}

	public void setPosition(float x, float y) {
		// Updates the single PointF held here in place instead of replacing it.
		mPosition.set(x, y);
	}
}

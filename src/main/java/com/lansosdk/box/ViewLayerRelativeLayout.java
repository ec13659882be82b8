package com.lansosdk.box;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ViewLayerRelativeLayout extends RelativeLayout {

	Handler handler;
	private ViewLayer boundLayer;
    private final Object lock = new Object();
    private boolean pendingLayout = false;
	public ViewLayerRelativeLayout(Context context) {
		super(context);
		this.initView();
	}

	public ViewLayerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	}
	
	public ViewLayerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.initView();
	}

	private void initView() {
		// Software layer so the view can draw into the non-accelerated canvas that
		// Surface.lockCanvas returns.
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);

		handler = new LayoutRefreshHandler(this);
		handler.sendEmptyMessage(0);
	}

	public void bindViewLayer(ViewLayer vl) {
		synchronized (lock) {
			boundLayer = vl;
			pendingLayout = true;
		}
	}
	public void unBindViewLayer() { //解绑定
		synchronized (lock) {
			boundLayer = null;
		}
	}
	@Override
	public void draw(Canvas canvas) {
		Canvas viewCanvas;
		// While a layer is bound, the children are drawn into that layer's surface instead of the
		// screen canvas. The layer is read once, so an unbind on another thread cannot null it here.
		ViewLayer layer = boundLayer;
		if (layer != null) {
			synchronized (lock) {
				viewCanvas = layer.lockViewCanvas();
				if (viewCanvas != null) {
					super.draw(viewCanvas);
				}
				layer.unlockViewCanvas();

				// One layout request follows each bind.
				if (pendingLayout) {
					requestLayout();
					pendingLayout = false;
				}
			}
		} else {
			super.draw(canvas);
		}
	}
}

/*
 * A FrameLayout whose behaviour depends on mode. In mode 0, a size change posts a
 * DispatchRunnable2 with the old width. Touches are shifted into the page view's coordinates and
 * handed to the AnnotationController passed in. In any other mode, a size change posts task 28 to
 * the ScoreActivity's UI handler and touches get default handling.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class ScoreOverlayView extends FrameLayout {
  
  public final int mode;
  /**
   * Its type must match mode: an AnnotationController for mode 0 and a ScoreActivity otherwise, or
   * the casts below fail.
   */
  public final Object scoreActivity;

  public ScoreOverlayView(Object at,Context context, int mode) {
  	super(context);
  	this.mode = mode;
  	this.scoreActivity = at;
  }
  
  @Override
  public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
  	switch(mode){
  	case 0:
    	    super.onSizeChanged(width, height, oldWidth, oldHeight);
            post(new DispatchRunnable2(this, oldWidth, 0));
            break;
            
        default:
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            ScoreActivity activity = (ScoreActivity) scoreActivity;
            activity.uiHandler.post(new ScoreActivityTask(activity,28));
            break;
    	  	
          }
      }

  // 触摸坐标先换算到谱面视图的坐标系，交给标注控制器处理后再还原
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
      final ScoreOverlayView my = this;
  	switch(my.mode){
  	case 0:
            break;
        	  	
        default:
            return super.onTouchEvent(event);
          }
          
      AnnotationController an = (AnnotationController)scoreActivity;
      ScoreActivity a = an.activity;
      final float pv0 = a.pageView.getLeft();
      final float pv1 = a.pageView.getTop();
      
      // Shifting by the page view's left and top turns overlay coordinates into page coordinates:
      // x=300 with the page at left 40 becomes 260.
      event.offsetLocation(-pv0, -pv1);
      try {
              return an.handleTouch(event,pv0);
         } finally {
              // finally puts the event back to its original location even if handleTouch throws,
              // since the same event object stays with the caller.
              event.offsetLocation(pv0, pv1);
          }    
      }
}

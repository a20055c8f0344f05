/*
 * Draws one of two things, chosen by the constructor. The Activity constructor makes a 51×31 dp
 * toggle switch whose clicks go to ClickHandler kind 3 with the given Consumer. The ScoreActivity
 * constructor makes a stroke preview of PenPresets.currentPen on a bordered background, drawn as a
 * wave when checked and as a straight line otherwise.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.util.function.Consumer;

public final class SwitchView2 extends View {
	public final Paint paint;
	public boolean checked;
	public final int mode;

	public SwitchView2(Activity activity, boolean checked, Consumer onToggle) {
		super(activity);
		this.paint = new Paint(1);
		this.mode = 1;    // 0 = pen stroke preview, 1 = toggle switch
		this.checked = checked;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UiScale.dp(51.0F), UiScale.dp(31.0F));
		this.setLayoutParams(params);
		this.setOnClickListener(new ClickHandler(this, onToggle, 3));
	}

	public SwitchView2(ScoreActivity activity, boolean checked) {
		super(activity);
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mode = 0;
		this.checked = checked;
		setBackground(UiStyle.createStrokedBackground(-1, 10.0F, 1245461571, 0.5F));
	}

	@Override
	public final void onDraw(Canvas canvas) {
		Paint paint = this.paint;
		switch (this.mode) {
			case 0: {
				float w = (float) this.getWidth();
				float h = (float) this.getHeight();
				// Both ends of the stroke stay 16 dp in from the sides.
				float inset = UiStyle.density * 16.0F;
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeCap(Paint.Cap.ROUND);
				// Width and color come from the current pen, so the preview follows pen edits on
				// each redraw.
				paint.setStrokeWidth(PenPresets.currentPen.width * UiStyle.density);
				paint.setColor(PenPresets.currentPen.getColorWithAlpha(0.55F));
				Path path = new Path();
				if (this.checked) {
					path.moveTo(inset, h * 0.65F);
					float wobble = UiStyle.density * 10.0F;
					// The control points lie 10 dp beyond the top and bottom edges to make a steep
					// wave; the clip below cuts off anything outside the view.
					path.cubicTo(w * 0.35F, -wobble, w * 0.6F, h + wobble, w - inset, h * 0.35F);
				} else {
					float midY = h / 2.0F;
					path.moveTo(inset, midY);
					path.lineTo(w - inset, midY);
				}

				canvas.save();
				canvas.clipRect(0.0F, 0.0F, w, h);
				canvas.drawPath(path, paint);
				canvas.restore();
				break;
			}
			default: {
				float w = (float) this.getWidth();
				float h = (float) this.getHeight();
				paint.setColor(this.checked ? -13318311 : 1081636992);
				RectF bg = new RectF(0.0F, 0.0F, w, h);
				// A corner radius of half the height gives the track a pill shape.
				canvas.drawRoundRect(bg, h / 2.0F, h / 2.0F, paint);
				// The thumb is 4 scale units shorter than the track, leaving 2 on each side; with
				// h of 31 and scale 1 it is 27 across, at x 2 when off and x w − 29 when on.
				float thumbSize = h - 4.0F * UiScale.scale;
				float thumbLeft;
				if (this.checked) {
					thumbLeft = w - thumbSize - UiScale.scale * 2.0F;
				} else {
					thumbLeft = UiScale.scale * 2.0F;
				}
				// This oval sits one unit lower than the next one; the -1 oval drawn over it
				// leaves only its bottom edge showing.
				paint.setColor(570425344);
				canvas.drawOval(new RectF(thumbLeft, 3F * UiScale.scale, thumbLeft + thumbSize, UiScale.scale * 3.0F + thumbSize), paint);
				paint.setColor(-1);
				canvas.drawOval(new RectF(thumbLeft, 2.0F * UiScale.scale, thumbLeft + thumbSize, UiScale.scale * 2.0F + thumbSize), paint);
				break;
			}
		}
	}
}

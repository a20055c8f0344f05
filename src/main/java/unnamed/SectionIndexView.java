/*
 * Vertical letter index beside the song list: each letter in PdfLibrary.indexLetters gets an equal
 * slice of the height and is coloured by whether the song adapter's map holds it as a key.
 * Dragging finds the nearest letter with entries, shows a hint bubble and scrolls the list to that
 * letter's stored position; lifting or cancelling clears the selection.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public final class SectionIndexView extends View
{
  public final Paint paint;
  public final ScorePanelView controller;
  public float touchY;
  public String selectedLetter;
  
  public SectionIndexView(ScorePanelView controller, Context c) {
    super(c);
    paint = new Paint(1);
    this.controller = controller;
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTypeface(UiStyle.boldTypeface);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    float h = getHeight();
    float w = getWidth();
    float segHeight = h / (float)PdfLibrary.indexLetters.length;
    // tick is the stride through the letters: 1 draws all, 2 every second and 3 every third.
    int tick = 3;
    if(selectedLetter != null)
    {
      paint.setColor(-855305);
      RectF bubble = new RectF(0.0F, 0.0F, (float)w, (float)h);
      float r = w / 2.0F;
      canvas.drawRoundRect(bubble, r, r, paint);
    }
    // Skip letters when the segments are too small to show every one
    if(segHeight >= (float)11 * UiStyle.density) tick = 1;
    else if(segHeight >= 5.5F * UiStyle.density) tick=2;
    // Text is capped at 15 dp and otherwise scales with the space the stride gives each drawn
    // letter.
    paint.setTextSize(Math.min(15F * UiStyle.density, (float)tick * segHeight * 0.82F));
    Paint.FontMetrics fm = paint.getFontMetrics();
    for (int i = 0; i < PdfLibrary.indexLetters.length; i += tick)
    {
      boolean enabled = controller.songAdapter != null && ((HashMap) controller.songAdapter.context).containsKey(PdfLibrary.indexLetters[i]);
      paint.setColor(enabled ? -16745729 : 1295793219);
      // Centers the glyph vertically in its slice: ascent is negative, so subtracting half of
      // ascent plus descent moves the baseline below the slice middle.
      float y = (float)i * segHeight + segHeight / 2.0F - (fm.ascent + fm.descent) / 2.0F;
      canvas.drawText(PdfLibrary.indexLetters[i], w / 2.0F, y, paint);
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // Action 1 is ACTION_UP and 3 is ACTION_CANCEL; any other action counts as dragging.
    if((event.getActionMasked() == 1) || (event.getActionMasked() == 3) )
    {
      selectedLetter = null;
      controller.showHintBubble(null, 0.0F);
      invalidate();
    }
    else {
      // Keeps parent views from intercepting the rest of this gesture.
      getParent().requestDisallowInterceptTouchEvent(true);
      controller.hideKeyboard();
      touchY = Math.max(0.0F, Math.min((float)getHeight(), event.getY()));
      // Maps the touch y to a slice index clamped to the letter range, and Math.max guards against
      // a zero height. With height 400 and 20 letters, y 130 gives index 6.
      int idx = Math.min(PdfLibrary.indexLetters.length - 1, Math.max(0, (int)(event.getY() / (float)Math.max(1, getHeight()) * (float)PdfLibrary.indexLetters.length)));
      if(controller.songAdapter != null) {
        if((controller.songListView != null) ) {
          // Nearest letter with entries: first downward, then upward
          String foundLetter = null;
          int i = idx;
          while( (i < PdfLibrary.indexLetters.length) && foundLetter == null) {
            if(((HashMap) controller.songAdapter.context).containsKey(PdfLibrary.indexLetters[i])) foundLetter = PdfLibrary.indexLetters[i];
            ++i;
          }
          i = idx;
          while( (i >= 0) && foundLetter == null) {
            if(((HashMap) controller.songAdapter.context).containsKey(PdfLibrary.indexLetters[i])) foundLetter = PdfLibrary.indexLetters[i];
            --i;
          }
          if(foundLetter == null)  return true;
          controller.showHintBubble(foundLetter, touchY);
          // Staying on the same letter skips repeated haptics and scrolling.
          if(foundLetter.equals(selectedLetter)) return true;
          selectedLetter = foundLetter;
          UiStyle.performHaptic(this, false);
          controller.songListView.setSelection(((Integer) ((HashMap) controller.songAdapter.context).get(selectedLetter)).intValue());
          invalidate();
        }
      }
    }
    return true;
  }
}

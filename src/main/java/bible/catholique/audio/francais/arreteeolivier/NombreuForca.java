/*
 * Paints a box behind each laid-out text line, then lets the normal text drawing run over it.
 */
package bible.catholique.audio.francais.arreteeolivier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// Text view that draws a translucent dark box behind each line of text
public class NombreuForca extends AppCompatTextView {

    public NombreuForca(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        Layout textLayout = getLayout();

        if (textLayout != null) {
            int lineCount = textLayout.getLineCount();
            Paint paint = new Paint();
            Rect bounds = new Rect();
            paint.setColor(Color.BLACK);
            // Black at alpha 200 of 255, roughly 78 percent opaque.
            paint.setAlpha(200);

            int i = 0;
            while (i < lineCount) {
                bounds.top = getLayout().getLineTop(i);
                // Each box extends 10 pixels past the line's left and right edges.
                bounds.left = (int) (getLayout().getLineLeft(i) - 10);
                bounds.right = (int) getLayout().getLineRight(i) + 10;
                // Every line but the last leaves its extra spacing uncovered
                bounds.bottom = (int) (getLayout().getLineBottom(i)
                        - (++i == lineCount ? 0 : getLayout().getSpacingAdd()));
                canvas.drawRect(bounds, paint);
            }
        }
        // Called after the boxes are drawn, so the text appears on top of them.
        super.draw(canvas);
    }
}

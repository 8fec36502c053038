package de.brilaro.cewe.applib.core.ui.task.startscreen.views.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.math.UtilMath;

import java.util.HashMap;

/**
 * Background view that places bitmaps on a grid of tiles and draws them depending on the
 * switch type, either moving along with the scroll position or fading between tiles.
 */
public class ViewBackgroundiety extends View implements IViewBackgroundiety {
    private static final boolean DEBUG = false;
    /* Map generated from tile x and then tile y */
    private HashMap<Integer, HashMap<Integer, Tile>> mTiles;
    private Paint mPaint; // Used for moving and fading tiles
    private Paint mPaintFix; // Used for the base tile below fading tiles
    private RectF mTmpRect; // used to reduce amount of rect allocations
    private float mScrollX;
    private float mScrollY;
    private int mTileOffsetX;
    private int mTileOffsetY;
    private CWMCustomization mCustomization;
    private SwitchType mSwitchType = SwitchType.MOVE;

    public ViewBackgroundiety(Context context, CWMCustomization customization) {
        super(context);
        // Needed so that onDraw runs at all; a plain View that draws nothing may otherwise skip
        // drawing.
        setWillNotDraw(false);
        mCustomization = customization;
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setFilterBitmap(true);

        mPaintFix = new Paint(Paint.FILTER_BITMAP_FLAG);

        mTiles = new HashMap<>();
        mTmpRect = new RectF();
    }

    @Override
    public void destroy() {
        for (HashMap<Integer, Tile> entry : mTiles.values()) {
            entry.clear();
        }
        mTiles.clear();
    }

    @Override
    public void setScroll(float xPos, float yPos) {
        mScrollX = xPos;
        mScrollY = yPos;
        invalidate();
    }

    @Override
    public float getInternalScrollX() {
        return mScrollX;
    }

    @Override
    public float getInternalScrollY() {
        return mScrollY;
    }

    @Override
    public void setImage(final int resId, int tileX, int tileY, int tileWidth, int tileHeight, boolean fillTiles) {
        //TODO support fillTiles==false
        if (!fillTiles) {
            throw new NotYetImplementedException();
        }
        // The resource is decoded off the UI thread; the tiles are added and the view invalidated
        // in the callback, so until then the covered tiles are absent and nothing is drawn for
        // them.
        GCD.submit("loading bg", () -> BitmapFactory.decodeResource(getResources(), resId))
                .addCallback(new PostFutureCallback<Bitmap>() {
            @Override
            protected void onCompleted(Bitmap bmp) {
                // The whole bitmap is the source rect, and every tile in the range shares this one
                // Rect instance and the same bitmap.
                Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                // Fills the block from (tileX, tileY) to (tileX + tileWidth - 1, tileY +
                // tileHeight - 1); a width or height of zero or less adds no tile.
                for (int x = tileX; x < tileX + tileWidth; ++x) {
                    for (int y = tileY; y < tileY + tileHeight; ++y) {
                        addTile(bmp, rect, x, y);
                    }
                }

                invalidate();
            }
        });

    }

    @Override
    public void setImage(Bitmap bmp, int tileX, int tileY, int tileWidth, int tileHeight, boolean fillTiles) {
        //TODO support fillTiles==false
        if (!fillTiles) {
            throw new NotYetImplementedException();
        }
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        for (int x = tileX; x < tileX + tileWidth; ++x) {
            for (int y = tileY; y < tileY + tileHeight; ++y) {
                addTile(bmp, rect, x, y);
            }
        }

        invalidate();
    }

    /**
     * Tiles are stored by x first and then by y, so a column map is created on the first tile with
     * a given x.
     */
    private Tile addTile(Bitmap bmp, Rect rect, int posX, int posY) {
        Tile tile = new Tile(bmp, rect, posX, posY);
        HashMap<Integer, Tile> rowY = mTiles.get(posX);
        if (rowY == null) {
            rowY = new HashMap<>();
            mTiles.put(posX, rowY);
        }

        // A tile already at this position is replaced.
        rowY.put(posY, tile);
        return tile;
    }

    private Tile getTile(int x, int y) {
        HashMap<Integer, Tile> rowY = mTiles.get(x);
        if (rowY != null) {
            // A y at or past the column size falls back to the entry keyed size - 1, so the last
            // tile repeats downwards. This assumes y keys run 0..n-1; with other keys the lookup
            // can miss and return null.
            if (y >= rowY.size() && rowY.size() > 0) {
                return rowY.get(rowY.size() - 1);
            }
            return rowY.get(y);
        }
        return null;
    }

    @Override
    public void setSwitchType(SwitchType type, int tileX, int tileY, int tileWidth, int tileHeight) {
        throw new NotYetImplementedException();
    }

    @Override
    public void setSwitchType(SwitchType type) {
        mSwitchType = type;
    }

    @Override
    public void setScaleMode(ScaleType type) {
        switch (type) {
            case FIT_OUTSIDE:
                break;
            default:
                throw new NotYetImplementedException();
        }
    }

    @Override
    public boolean setTileOffset(int offsetX, int offsetY) {
        // Returns whether the offset changed; the view is not invalidated here, so the caller must
        // redraw when true.
        if (offsetX != mTileOffsetX || offsetY != mTileOffsetY) {
            mTileOffsetX = offsetX;
            mTileOffsetY = offsetY;
            return true;
        }
        return false;
    }

    @Override
    public int getTileOffsetX() {
        return mTileOffsetX;
    }

    @Override
    public int getTileOffsetY() {
        return mTileOffsetY;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        switch (mSwitchType) {
            case MOVE:
                drawMove(canvas);
                break;
            case FADE:
                drawFade(canvas);
                break;
        }
    }

    private void drawFade(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // The offset is in whole tiles and is turned into pixels, e.g. offset 2 on a 1080 wide
        // view adds 2160 to the scroll.
        float scrollOffX = mScrollX + (mTileOffsetX * width);
        float scrollOffY = mScrollY + ((mTileOffsetY) * height);

        // As in drawMove, the tile offset is not added again here, so the offset acts only
        // through the pixel scroll.
        int firstX = (int) (scrollOffX / width);
        int firstY = (int) (scrollOffY / height);

        // The base tile is drawn opaque with mPaintFix; the neighbour is drawn over it with the
        // faded paint.
        drawTile(canvas, firstX, firstY, mPaintFix, false);

        float diffX = scrollOffX % width;
        float diffY = scrollOffY % height;
        // The alpha follows how far the scroll has moved into the next tile, e.g. a diffX of half
        // the width gives about 127. When both axes are part way, the sum can go past 255.
        int alpha = (int) (((diffX / width)+(diffY / height)) * 255f);

        mPaint.setAlpha(alpha);
        if (diffX > 0) {
            // Draw right tile
            drawTile(canvas, firstX + 1, firstY, mPaint, false);
        }

        if (diffY > 0) {
            // Draw bottom tile
            drawTile(canvas, firstX, firstY + 1, mPaint, false);
        }

    }

    private void drawMove(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        float scrollOffX = mScrollX + (mTileOffsetX * width);
        float scrollOffY = mScrollY + ((mTileOffsetY) * height);

        // The offset is already part of scrollOffX and scrollOffY, so tile lookup and
        // translation agree.
        int firstX = (int) (scrollOffX / width);
        int firstY = (int) (scrollOffY / height);

        // After this translation, tiles are drawn in content coordinates, and getBackgroundRect
        // with centerOrigin moves each one by its grid position times the view size.
        canvas.translate(-scrollOffX, -scrollOffY);
        drawTile(canvas, firstX, firstY, mPaint, true);

        // A remainder greater than zero means the view straddles two tiles, so the neighbour must
        // be drawn too. Negative scroll gives a negative remainder, and then no neighbour is
        // drawn.
        float diffX = scrollOffX % width;
        float diffY = scrollOffY % height;

        if (diffX > 0) {
            // Draw right tile
            drawTile(canvas, firstX + 1, firstY, mPaint, true);
        }

        if (diffY > 0) {
            // Draw bottom tile
            drawTile(canvas, firstX, firstY + 1, mPaint, true);
        }

    }

    /**
     * Draws the Tile for the given pos on the given canvas. If there is no such tile nothing
     * will be drawn
     *
     * @param canvas
     * @param x
     * @param y
     * @param paint
     */
    private void drawTile(Canvas canvas, int x, int y, Paint paint, boolean move) {
        Tile tile = getTile(x, y);
        if (tile == null) {
            return;
        }

        drawTile(canvas, tile, paint, move);
    }

    /**
     * Draws a single tile
     *
     * @param canvas
     * @param tile
     * @param paint
     */
    private void drawTile(Canvas canvas, Tile tile, Paint paint, boolean move) {
        float scale = getBackgroundRect(mTmpRect, tile, move);

        // Copied so the cropping below does not change the shared bmpRect.
        Rect drawnRect = new Rect(tile.bmpRect);

        // This is half of the height by which the scaled tile is taller than the view, in view
        // pixels. It is divided by scale to convert it to bitmap pixels.
        float overflowY = (mTmpRect.height() - getHeight()) / 2f;
        if (overflowY > 0) {
            // With no customization or with Kruidvat, the crop is split between the top and the
            // bottom of the source. Otherwise only the top is cut, which anchors the image to the
            // bottom.
            if (mCustomization == null || mCustomization.isCustKruidvat()) {
                drawnRect.top += (int) ((overflowY / scale) / 2f);
                drawnRect.bottom = (int) (drawnRect.bottom - (overflowY / scale) / 2f);
                // The destination top moves down by the same overflow so the source and
                // destination keep matching proportions.
                mTmpRect.top += overflowY;

            } else {

                // We need to remove top from the image because drawBitmap always needs
                // a full rect
                drawnRect.top += (int) ((overflowY / scale));
                mTmpRect.top += overflowY;
            }
        }
        canvas.drawBitmap(tile.bmp, drawnRect, mTmpRect, paint);
    }

    /**
     * Sets the rect of the given tile, scaled to fit outside the view and centered in it, into
     * the given bg. If centerOrigin is given the rect is additionally moved to the tile's grid
     * position.
     *
     * @param bg
     * @param tile
     * @param centerOrigin If true the rect is offset by the tile's grid position
     * @return The scale applied to the tile bitmap
     */
    public float getBackgroundRect(RectF bg, Tile tile, boolean centerOrigin) {
        int width = getWidth();
        int height = getHeight();

        // Scale so the bitmap covers the whole view (fit outside), as in setScaleMode, which
        // accepts only FIT_OUTSIDE.
        float scale = UtilMath.fitOutside(tile.bmp.getWidth(), tile.bmp.getHeight(), width, height);

        int tileWidth = tile.bmp.getWidth();
        int tileHeight = tile.bmp.getHeight();

        float left;
        float top;
        if (centerOrigin) {
            // We center the origin
            left = width / 2 - (tileWidth * scale) / 2;
            top = height / 2 - (tileHeight * scale) / 2;
            left += width * tile.tilePosX;
            top += height * tile.tilePosY;

        } else {
            // Just show the center of the drawn rect
            left = width / 2 - (tileWidth * scale) / 2;
            top = height / 2 - (tileHeight * scale) / 2;
        }
        bg.set(left, top, left + tileWidth * scale, top + tileHeight * scale);
        return scale;
    }

    /**
     * @return The rect currently shown
     */
    @Override
    public RectF getBackgroundRect() {
        RectF rect = new RectF();

        int width = getWidth();
        int height = getHeight();

        float scrollOffX = mScrollX + (mTileOffsetX * width);
        float scrollOffY = mScrollY + ((mTileOffsetY) * height);

        int firstX = (int) (scrollOffX / width);
        int firstY = (int) (scrollOffY / height);

        // Uses the same lookup as both draw modes, without an extra tile offset.
        Tile tile = getTile(firstX, firstY);
        if (tile == null) {
            // When no tile is present yet, an empty rect is returned, for example while the image
            // is still loading.
            return rect;
        }
        getBackgroundRect(rect, tile, false);
        return rect;
    }

    @Override
    public View getView() {
        return this;
    }

    private class Tile {
        final int tilePosX;
        final int tilePosY;
        final Bitmap bmp;
        final Rect bmpRect;


        public Tile(Bitmap bmp, Rect drawRect, int tilePosX, int tilePosY) {
            super();
            this.bmp = bmp;
            this.bmpRect = drawRect;
            this.tilePosX = tilePosX;
            this.tilePosY = tilePosY;
        }

    }
}

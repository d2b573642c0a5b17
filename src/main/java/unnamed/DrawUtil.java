/*
 * Static helpers that wrap BinaryUtil drawing calls (outlined text, nested frames, small
 * triangles, slanted bars and translucent fills), query the tile map and reshape images.
 * fillTranslucentRect and fillBackground share one cached ARGB strip in pixelBuffer, described by
 * bufferWidth and bufferHeight, so calling them alternately rebuilds it each time. scanForBlock
 * reads layer 3 of WorldMap.tileMap through tileAt and measures free pixels in one direction,
 * writing hitRow and hitColumn as a side result. findNearestSide and findNearestVertical call it
 * several times and keep the smallest answer. The image helpers read pixels through
 * BinaryUtil.getRgb and return new images built from the changed array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil
{
    public static final int oneSecond = secondsToFrames( 1 );
    public static final int twoSeconds = secondsToFrames( 2 );
    public static final int threeSeconds = secondsToFrames( 3 );
    public static final int fourSeconds = secondsToFrames( 4 );
    public static final int fiveSeconds = secondsToFrames( 5 );
    public static final int sevenSeconds = secondsToFrames( 7 );
    public static final int nineSeconds = secondsToFrames( 9 );
    public static final int halfSecond = oneSecond >> 1;
    /**
     * Shared ARGB cache for the two translucent fills; its colour and alpha are never stored
     * separately but read back from element 0, and bufferWidth and bufferHeight give its shape.
     */
    public static int[] pixelBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * hitRow and hitColumn are written by scanForBlock only on the paths that return
     * Integer.MAX_VALUE or Integer.MIN_VALUE for a target tile, so callers must read them right
     * after such a result; otherwise they hold an older hit.
     */
    public static int hitRow;
    public static int hitColumn;

    /**
     * Both ends are inclusive, so spans that only touch count as overlapping: start 0 with length
     * 5 against otherStart 5 gives 5 >= 5 and 0 <= 10, so true.
     */
    public static boolean overlaps( final int start, final int length, final int otherStart, final int otherLength )
    {
        if ( start + length >= otherStart && start <= otherStart + otherLength )
        {
            return true;
        }
        return false;
    }

    /**
     * Each step draws one more outline one pixel further out on every side, so thickness 3 gives
     * rectangles grown by 0, 1 and 2 pixels. A thickness of 0 or less draws nothing.
     */
    public static void drawFrame( final int x, final int y, final int w, final int h, final int thickness )
    {
        for ( int step = 0; step < thickness; step++ )
        {
            BinaryUtil.drawRect( x - step, y - step, w + ( step << 1 ), h + ( step << 1 ) );
        }
    }

    /**
     * When relative is set, x and y are world coordinates and the camera offset is subtracted to
     * get screen coordinates.
     */
    public static void drawOutlinedText( final String text, int x, int y, final boolean relative, final int outlineColor, final int textColor, final int anchor )
    {
        if ( relative )
        {
            x -= WorldMap.cameraX;
            y -= WorldMap.cameraY;
        }
        BinaryUtil.setColor( outlineColor );

        // The outline colour is drawn at all nine positions of the 3x3 block around the point, the
        // centre included, and the text colour is then drawn over the centre so only a one-pixel
        // border stays visible.
        for ( int dx = x - 1; dx <= x + 1; dx++ )
        {
            for ( int dy = y - 1; dy <= y + 1; dy++ )
            {
                BinaryUtil.drawString( text, dx, dy, anchor );
            }
        }
        BinaryUtil.setColor( textColor );
        BinaryUtil.drawString( text, x, y, anchor );
    }

    /**
     * Draws a small filled triangle from stacked rows or columns. Patterns 0 and 1 are 5 wide and
     * 3 tall with the single pixel at the top or bottom, 5 and 6 are the same shapes at 6x6, 2 and
     * 3 are 6 tall and extend left or right of x, and 7 and 8 are 5 tall and extend left or right.
     * Any other value, 4 included, sets the colour and draws nothing.
     */
    public static void drawTilePattern( final int x, final int y, final int color, final int pattern )
    {
        BinaryUtil.setColor( color );
        switch ( pattern )
        {
            case 0:
                BinaryUtil.fillRect( x + 2, y, 1, 1 );
                BinaryUtil.fillRect( x + 1, y + 1, 3, 1 );
                BinaryUtil.fillRect( x, y + 2, 5, 1 );
                break;
            case 1:
                BinaryUtil.fillRect( x, y, 5, 1 );
                BinaryUtil.fillRect( x + 1, y + 1, 3, 1 );
                BinaryUtil.fillRect( x + 2, y + 2, 1, 1 );
                break;
            case 2:
                BinaryUtil.fillRect( x, y, 2, 6 );
                BinaryUtil.fillRect( x - 2, y + 1, 2, 4 );
                BinaryUtil.fillRect( x - 4, y + 2, 2, 2 );
                break;
            case 3:
                BinaryUtil.fillRect( x, y, 2, 6 );
                BinaryUtil.fillRect( x + 2, y + 1, 2, 4 );
                BinaryUtil.fillRect( x + 4, y + 2, 2, 2 );
                break;

            case 5:
                BinaryUtil.fillRect( x + 2, y, 2, 2 );
                BinaryUtil.fillRect( x + 1, y + 2, 4, 2 );
                BinaryUtil.fillRect( x, y + 4, 6, 2 );
                break;
            case 6:
                BinaryUtil.fillRect( x, y, 6, 2 );
                BinaryUtil.fillRect( x + 1, y + 2, 4, 2 );
                BinaryUtil.fillRect( x + 2, y + 4, 2, 2 );
                break;
            case 7:
                BinaryUtil.fillRect( x, y, 1, 5 );
                BinaryUtil.fillRect( x - 1, y + 1, 1, 3 );
                BinaryUtil.fillRect( x - 2, y + 2, 1, 1 );
                break;
            case 8:
                BinaryUtil.fillRect( x, y, 1, 5 );
                BinaryUtil.fillRect( x + 1, y + 1, 1, 3 );
                BinaryUtil.fillRect( x + 2, y + 2, 1, 1 );
                break;
        }
    }

    public static void fillTranslucentRect( final int x, final int y, final int width, final int height, final int rgb, final int alpha )
    {
        if ( width < 0 || height < 0 )
        {
            return;
        }
        // The cached strip is rebuilt only when its size, colour or alpha differs, so repeated
        // calls with the same arguments reuse one array. Colour and alpha are read back from the
        // first pixel, so an empty cache (width or height 0) is always rebuilt.
        if ( pixelBuffer == null || pixelBuffer.length == 0 || width != bufferWidth || height != bufferHeight || rgb != ( pixelBuffer[0] & 0xFFFFFF ) || alpha != ( pixelBuffer[0] >> 24 & 0xFF ) )
        {
            pixelBuffer = new int[width * height];
            final int argb = alpha << 24 | rgb;

            for ( int index = 0; index < pixelBuffer.length; index++ )
            {
                pixelBuffer[index] = argb;
            }
            bufferWidth = width;
            bufferHeight = height;
        }
        // Nothing here restores the previous clip, so drawing after this call stays confined to
        // this rectangle until the clip is set again, for example by clipToScreen.
        BinaryUtil.setClip( x, y, width, height );
        BinaryUtil.drawRgb( pixelBuffer, 0, width, x, y, width, height, true );
    }

    /**
     * Same cache test as fillTranslucentRect, but with a fixed 240x40 strip (9600 pixels). Because
     * the cache is shared, a call after fillTranslucentRect with another size rebuilds it, and the
     * reverse also holds.
     */
    public static void fillBackground( final int color, final int alpha )
    {
        if ( pixelBuffer == null || 240 != bufferWidth || 40 != bufferHeight || color != ( pixelBuffer[0] & 0xFFFFFF ) || alpha != ( pixelBuffer[0] >> 24 & 0xFF ) )
        {
            pixelBuffer = new int[9600];
            final int argb = alpha << 24 | color;

            for ( int index = 0; index < pixelBuffer.length; index++ )
            {
                pixelBuffer[index] = argb;
            }
            bufferWidth = 240;
            bufferHeight = 40;
        }

        // The screen is covered in eight strips of 240x40 pixels
        for ( int row = 0; row < 8; row++ )
        {
            // Eight strips of 40 rows cover 320 rows, the same 240x320 area that clipToScreen
            // uses; each strip gets its own clip before it is drawn.
            BinaryUtil.setClip( 0, 0 + row * 40, 240, 40 );
            BinaryUtil.drawRgb( pixelBuffer, 0, 240, 0, 0 + row * 40, 240, 40, true );
        }
    }

    /**
     * The clip is set to exactly the filled area, and it remains set after the call.
     */
    public static void drawFramedRect( final int x, final int y, final int w, final int h, final int color )
    {
        BinaryUtil.setClip( x, y, w, h );
        BinaryUtil.setColor( color );
        BinaryUtil.fillRect( x, y, w, h );
    }

    /**
     * The clip is one pixel wider and taller than w and h so that an outline running from x to x+w
     * and from y to y+h is not cut off on its right and bottom edges.
     */
    public static void drawInsetRect( final int x, final int y, final int w, final int h, final int color )
    {
        BinaryUtil.setClip( x, y, w + 1, h + 1 );
        BinaryUtil.setColor( color );
        BinaryUtil.drawRect( x, y, w, h );
    }

    /**
     * Layers slant rectangles, each one pixel further left and down, two pixels wider and two
     * pixels shorter than the one before, which cuts both ends at 45 degrees. For w 20 and slant
     * 3, inner is 17 and the rectangles are (x, y, 17, h), (x-1, y+1, 19, h-2) and (x-2, y+2, 21,
     * h-4). A slant of 0 draws nothing.
     */
    public static void drawSlantBar( final int x, final int y, final int w, final int h, final int slant, final int color )
    {
        BinaryUtil.setColor( color );
        final int inner = w - slant;
        for ( int row = 0; row < slant; row++ )
        {
            BinaryUtil.fillRect( x - row, y + row, inner + ( row << 1 ), h - ( row << 1 ) );
        }
    }

    public static void clipToScreen()
    {
        BinaryUtil.setClip( 0, 0, 240, 320 );
    }

    public static void drawSlantBarOutline( final int x, final int y, final int w, final int h, final int slant, final int color )
    {
        BinaryUtil.setColor( color );
        final int inner = w - slant;
        for ( int row = 0; row < slant; row++ )
        {
            BinaryUtil.drawRect( x - row, y + row, inner + ( row << 1 ), h - ( row << 1 ) );
        }
    }

    /**
     * dir takes only the values -1 and 1 (0 is skipped), so the scan runs once from one cell width
     * left of x and once from one cell width right of it, and the smaller of the two scanForBlock
     * results is returned.
     */
    public static int findNearestSide(
            final int x, final int y, final int cellSize, final int distance, final int mode )
    {
        int min = 2147483647;
        int dir = -1;
        // Mode 0 looks for tile 1; every other mode passes target -1.
        final int target = mode == 0 ? 1 : -1;
        for ( ; dir < 2; dir++ )
        {
            if ( dir == 0 )
            {
                continue;
            }
            final int found = DrawUtil.scanForBlock( x + dir * cellSize, y, distance, mode, target );
            if ( found < min )
            {
                min = found;
            }
        }
        return min;
    }

    /**
     * Samples the scan at heights 0, 16, 32 and so on above y. For height 40 there are 40/16+1 = 3
     * samples, at y, y-16 and y-32, so step*16 never exceeds height here.
     */
    public static int findNearestVertical(
            final int x,
            final int y,
            final int height,
            final int distance,
            final int mode,
            final int target )
    {
        final int steps = height / 16 + 1;
        int zero = 0;
        int evenMin = 2147483647;
        int oddMin = 2147483647;
        int spare = 0;
        for ( int step = 0; step < steps; step++ )
        {
            final int raw;
            final int clamped = ( raw = step * 16 ) > height ? height : raw;
            if ( step % 2 == 0 )
            {
                final int hit = DrawUtil.scanForBlock( x, y - clamped, distance, mode, target );
                if ( evenMin > hit )
                {
                    evenMin = hit;
                }
            }
            else
            {
                final int hit = DrawUtil.scanForBlock( x, y - clamped, distance, mode, target );
                if ( oddMin > hit )
                {
                    oddMin = hit;
                }
            }
        }

        // The even and odd minima are merged, so the result is the smallest value over all
        // samples.
        return Math.min( evenMin, oddMin );
    }

    /**
     * Tiles are 16 pixels square on both axes; the X and Y variants compute the same thing.
     */
    public static int cellToPixelX( final int cell )
    {
        return cell * 16;
    }

    public static int cellToPixelY( final int cell )
    {
        return cell * 16;
    }

    /**
     * Integer division truncates toward zero, so pixels -15 to -1 map to cell 0 just like pixels 0
     * to 15.
     */
    public static int pixelToCellX( final int pixel )
    {
        return pixel / 16;
    }

    public static int pixelToCellY( final int pixel )
    {
        return pixel / 16;
    }

    // Scans the tile map from a pixel position in one direction
    // (mode 0 up, 1 down, 2 left, 3 right) and returns the free distance.
    public static int scanForBlock(
            final int x, int y, final int distance, final int mode, final int target )
    {
        // Negative y is clamped to 0 so the row index is never negative, but x is not clamped.
        if ( y < 0 )
        {
            y = 0;
        }

        // Both converters divide by 16, so using the X one for the row and the Y one for the
        // column gives the same numbers.
        final int row = DrawUtil.pixelToCellX( y );
        final int column = DrawUtil.pixelToCellY( x );
        int unused = 0;
        int limitRow = 0;
        int skip;
        switch ( mode )
        {
            // Upward scan: it stops at the first cell holding the target or at row 0, whichever
            // comes first. Apart from sentinel hits on tiles 11 and 3, it returns the gap between
            // y and the bottom edge of that cell. For y 100 (row 6) and a target in row 4 the
            // result is 100 - (64 + 16) = 20.
            case 0:
                skip = 0;
                limitRow = DrawUtil.pixelToCellX( y - distance );
                for ( int cell = row; cell >= limitRow; cell-- )
                {
                    final int tile = DrawUtil.tileAt( cell, column );
                    if ( cell > 0 && tile != target )
                    {
                        continue;
                    }
                    // For targets 11 and 3, a hit gives a sentinel rather than a distance:
                    // MAX_VALUE for a real cell, with hitRow and hitColumn set, and MIN_VALUE if
                    // the cell index is negative.
                    if ( tile == 11 && target == 11 )
                    {
                        DrawUtil.hitRow = cell;
                        DrawUtil.hitColumn = column;
                        if ( cell < 0 )
                        {
                            return Integer.MIN_VALUE;
                        }
                        return Integer.MAX_VALUE;
                    }
                    if ( tile == 3 && target == 3 )
                    {
                        DrawUtil.hitRow = cell;
                        DrawUtil.hitColumn = column;
                        if ( cell < 0 )
                        {
                            return Integer.MIN_VALUE;
                        }
                        return Integer.MAX_VALUE;
                    }
                    // Row 0 reached without a match: the free space runs to the top of the map,
                    // capped at distance.
                    if ( cell == 0 && tile != target )
                    {
                        if ( y > distance )
                        {
                            return distance;
                        }
                        return y;
                    }
                    return y - ( DrawUtil.cellToPixelY( cell ) + 16 );
                }
                break;
            // Downward scan: it checks only for tiles 1 and 2 and ignores target. It returns the
            // pixels left before the top edge of that cell; for y 100 and a tile in row 8 this is
            // 128 - 100 - 1 = 27.
            case 1:
                limitRow = DrawUtil.pixelToCellX( y + distance );
                for ( int cell = row + 1; cell <= limitRow; cell++ )
                {
                    final int tile;
                    if ( ( tile = DrawUtil.tileAt( cell, column ) ) == 1 || tile == 2 )
                    {
                        return DrawUtil.cellToPixelY( cell ) - y - 1;
                    }
                }
                break;
            // Leftward scan: it stops at the first column holding the target or at column 0 or
            // below.
            case 2:
                final int leftLimit = DrawUtil.pixelToCellY( x - distance );
                skip = 0;
                for ( int cell = column - 1; cell >= leftLimit; cell-- )
                {
                    // With target 11 the result is again a sentinel: MIN_VALUE when the map edge
                    // was reached, MAX_VALUE with hitRow and hitColumn set when a real tile 11 was
                    // found.
                    if ( cell <= 0 || DrawUtil.tileAt( row, cell ) == target )
                    {
                        if ( target == 11 )
                        {
                            DrawUtil.hitRow = row;
                            DrawUtil.hitColumn = cell;
                            if ( cell <= 0 )
                            {
                                return Integer.MIN_VALUE;
                            }
                            return Integer.MAX_VALUE;
                        }
                        int gap;
                        final int result;
                        // At column 0 with no match, the distance to x is capped at distance.
                        // Otherwise the result is the gap to the right edge of the matching cell;
                        // for x 100 (column 6) and a target in column 4 it is 100 - 80 = 20.
                        return cell == 0 && DrawUtil.tileAt( row, cell ) != target ? ( gap = x
                                - DrawUtil.cellToPixelX( cell ) ) > distance ? distance : gap : x
                                - ( DrawUtil.cellToPixelX( cell ) + 16 );
                    }
                }
                // Reached only when the loop found nothing. For any column except 0 the general
                // fallback below applies; at column 0 the result is distance if it is less than x,
                // else 0.
                if ( column - 1 >= 0 )
                {
                    break;
                }
                if ( distance < x )
                {
                    return distance;
                }
                return 0;
            // Rightward scan: it stops at a target tile or on reaching WorldMap.tileCols. Past the
            // map width, target 11 gives MIN_VALUE. Otherwise the gap is measured to the left edge
            // of that cell, for example 128 - 100 - 1 = 27 for x 100 and a target in column 8.
            case 3:
                final int rightLimit = DrawUtil.pixelToCellY( x + distance );
                for ( int cell = column + 1; cell <= rightLimit; cell++ )
                {
                    if ( cell < WorldMap.tileCols && DrawUtil.tileAt( row, cell ) != target )
                    {
                        continue;
                    }
                    if ( target == 11 )
                    {
                        DrawUtil.hitRow = row;
                        DrawUtil.hitColumn = cell;
                        if ( cell >= WorldMap.tileCols )
                        {
                            return Integer.MIN_VALUE;
                        }
                        return Integer.MAX_VALUE;
                    }
                    return DrawUtil.cellToPixelX( cell ) - x - 1;
                }
                break;
        }
        // Nothing was found within range. With target 11, a downward scan still checks the last
        // row it reached; any other mode gives MIN_VALUE. Every other target gives the full
        // distance, meaning nothing was in the way.
        if ( target == 11 )
        {
            if ( mode == 1 && DrawUtil.tileAt( limitRow, column ) == 11 )
            {
                DrawUtil.hitRow = limitRow;
                DrawUtil.hitColumn = column;
                return Integer.MAX_VALUE;
            }
            return Integer.MIN_VALUE;
        }
        return distance;
    }

    /**
     * Every row is cleared up to the length of row 0, so all rows are expected to be that long. An
     * empty outer array returns at once.
     */
    public static void clearByteGrid( final byte[][] grid )
    {
        for ( int row = 0; row < grid.length; row++ )
        {
            for ( int column = 0; column < grid[0].length; column++ )
            {
                grid[row][column] = 0;
            }
        }
    }

    public static void clearIntArray( final int[] values )
    {
        for ( int index = 0; index < values.length; index++ )
        {
            values[index] = 0;
        }
    }

    public static void clearByteArray( final byte[] values )
    {
        for ( int index = 0; index < values.length; index++ )
        {
            values[index] = 0;
        }
    }

    /**
     * Takes pixel coordinates as x, y but looks up the cell as row from y and column from x.
     */
    public static int tileAtPixel( final int x, final int y )
    {
        return WorldMap.tileMap.getLayerCell( 3, DrawUtil.pixelToCellX( y ), DrawUtil.pixelToCellY( x ) );
    }

    /**
     * All map queries here read layer 3 of the map, row first and column second.
     */
    public static int tileAt( final int row, final int column )
    {
        return WorldMap.tileMap.getLayerCell( 3, row, column );
    }

    /**
     * False for the empty tiles 0, 4 and 12, and for tile 11 when marker is -1; true for every
     * other tile.
     */
    public static boolean isWalkable( final int tile, final int marker )
    {
        if ( marker == -1 && tile == 11 )
        {
            return false;
        }
        if ( isEmptyTile( tile ) )
        {
            return false;
        }
        return true;
    }

    public static boolean isEmptyTile( final int tile )
    {
        if ( tile != 0 && tile != 12 && tile != 4 )
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the decimal digits of |value| at zero-based positions from through to, counted from
     * the left. For 12345 with from 2 and to 4, length is 5, low is 3 and high is 1. The loop
     * walks digits from the right (position 1 is the last digit) and keeps positions 1 to 3,
     * building 5 + 4*10 + 3*100 = 345. The sign is dropped.
     */
    public static int extractDigits( final int value, final int from, final int to )
    {
        int absValue = Math.abs( value );
        int sum = 0;
        int unusedSum = 0;

        final int length;
        final int low = ( length = String.valueOf( absValue ).length() ) - from;
        final int high = length - to;
        int position = 1;
        int count = 0;
        int weight = 10;
        // A to past the last digit (high below 0) or a negative from (low above length) gives
        // Integer.MIN_VALUE.
        if ( high < 0 || low > length )
        {
            return Integer.MIN_VALUE;
        }
        do
        {
            final int digit = Math.abs( absValue % 10 );
            if ( high <= position && low >= position )
            {
                if ( count == 0 )
                {
                    sum += digit;
                }
                else
                {
                    sum += digit * weight;
                    weight *= 10;
                }
                count++;
            }
            absValue /= 10;
            position++;
        } while ( absValue != 0 );

        return sum;
    }

    /**
     * The resource helpers all append ".j10" to the base name and pass null as the second TileMap
     * argument; each call builds a new TileMap.
     */
    public static Animation loadAnimation( final String baseName )
    {
        return new Animation( new TileMap( baseName + ".j10", null ) );
    }

    public static Animation newAnimation( final TileMap tileMap )
    {
        return new Animation( tileMap );
    }

    public static TileMap openResource( final String baseName )
    {
        return new TileMap( baseName + ".j10", null );
    }

    public static TileMap createResource( final String baseName, final String[] names, final int[][] indices, final byte[] flags )
    {
        return new TileMap( baseName + ".j10", null, names, indices, flags );
    }

    public static TileMap createResourceWithData( final String baseName, final int[][] indices, final byte[] flags )
    {
        return new TileMap( baseName + ".j10", null, indices, flags );
    }

    /**
     * Both sides are scaled by numerator/denominator with truncation: 40x20 at 3/2 becomes 60x30.
     * A zero denominator throws ArithmeticException, and a target size of 0 makes the step
     * division in resampleImage throw.
     */
    public static Image scaleImage( final Image image, final int numerator, final int denominator )
    {
        return resampleImage( image, image.getWidth() * numerator / denominator, image.getHeight() * numerator
                / denominator );
    }

    // Nearest-neighbour resample in two passes: columns first, then rows (16.16 fixed point steps)
    private static Image resampleImage( final Image image, final int targetWidth, final int targetHeight )
    {
        final int width = image.getWidth();
        final int height = image.getHeight();

        final Image rowImage;
        final Graphics graphics = ( rowImage = BinaryUtil.createImage( targetWidth, height ) ).getGraphics();
        // stepX is the source width per destination column in 16.16 fixed point. Starting at half
        // a step samples the centre of each destination column.
        final int stepX = ( width << 16 ) / targetWidth;

        int posX = stepX / 2;
        for ( int col = 0; col < targetWidth; col++ )
        {
            graphics.setClip( col, 0, 1, height );
            // With only column col visible, shifting the source left by posX>>16 shows source
            // column posX>>16 there. Scaling width 4 to 8 gives step 0.5, so destination columns
            // 0..3 show source columns 0, 0, 1, 1. Anchor 20 is TOP|LEFT.
            graphics.drawImage( image, col - ( posX >> 16 ), 0, 20 );
            posX += stepX;
        }
        final Image resultImage;
        final Graphics graphics1 = ( resultImage = BinaryUtil.createImage( targetWidth, targetHeight ) ).getGraphics();
        // The second pass repeats the method on rows, reading from the image already stretched
        // horizontally.
        final int stepY = ( height << 16 ) / targetHeight;

        int posY = stepY / 2;
        for ( int row = 0; row < targetHeight; row++ )
        {
            graphics1.setClip( 0, row, targetWidth, 1 );
            graphics1.drawImage( rowImage, 0, row - ( posY >> 16 ), 20 );
            posY += stepY;
        }
        return resultImage;
    }

    /**
     * The pixels array is allocated only to size the chunks: maxRows is the number of rows of the
     * given width that fit in one image's worth of pixels.
     */
    public static void drawBlurredStrip( final Image image, final int x, final int y, final int width, final int height, int amount, final int blend, final int flags )
    {
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        // The remainder keeps a non-negative amount below 128, so the smoothing weight amount/128
        // stays under 1.
        amount %= 128;
        final int maxRows = pixels.length / width;
        int unusedA = 0;
        int doneRows = 0;
        int finished = 0;

        while ( finished == 0 )
        {
            int rows;
            if ( ( rows = height - doneRows ) > maxRows )
            {
                // A strip taller than the buffer is drawn in chunks of maxRows rows. Every chunk
                // re-reads the whole image and draws from its start.
                rows = maxRows;
            }
            else
            {
                finished = 1;
            }
            final int chunk = width * rows;
            final int[] chunkPixels = BinaryUtil.getRgb( image );

            DrawUtil.blurPixels( chunk, chunkPixels, amount, blend, flags );
            BinaryUtil.drawRgb( chunkPixels, 0, width, x, y + doneRows, width, rows, false );
            doneRows += rows;
        }
    }

    /**
     * Only the first count pixels are changed. Bit 2 of flags runs a smoothing pass from the last
     * pixel to the first, where each pixel becomes pixel + (previous result - pixel) * amount /
     * 128. For amount 64 that is the midpoint, so values 200 then 0 (walking backward) become 200
     * then 100. Flags with both low bits set also run a forward pass that blends each channel
     * toward a shared mix.
     */
    private static void blurPixels( final int count, final int[] pixels, final int amount, final int blend, final int flags )
    {
        int accRed = 0;
        int accBlue = 0;
        int accRedBlue = 0;
        int accGreen = 0;
        if ( ( flags & 2 ) == 2 )
        {
            for ( int index = count - 1; index >= 0; index-- )
            {
                final int pixel;
                final int redBlue = ( pixel = pixels[index] ) & 0xFF00FF;
                final int green = pixel & 0xFF00;
                // Red and blue are smoothed together in one multiply, and the 0xFF00FF mask strips
                // any carry into the green byte. The packed result has no alpha bits.
                accRedBlue = redBlue + ( ( accRedBlue - redBlue ) * amount >> 7 ) & 0xFF00FF;
                accGreen = green + ( ( accGreen - green ) * amount >> 7 ) & 0xFF00;
                pixels[index] = accRedBlue | accGreen;
            }
        }
        if ( ( flags & 3 ) == 3 )
        {
            for ( int index = 0; index < count; index++ )
            {
                final int pixel;
                final int red = ( pixel = pixels[index] ) & 0xFF0000;
                final int green = pixel & 0xFF00;
                final int blue = pixel & 0xFF;
                accRed = red + ( ( accRed - red ) * amount >> 7 );
                accGreen = green + ( ( accGreen - green ) * amount >> 7 );
                accBlue = blue + ( ( accBlue - blue ) * amount >> 7 );
                final int mix;
                // mix is (r + g + b + 16) >> 2, and each channel moves toward it by blend/128:
                // blend 0 keeps the smoothed colour, and higher values pull the three channels
                // closer together.
                pixels[index] = accRed + ( ( ( ( mix = ( accRed >> 16 ) + ( accGreen >> 8 ) + accBlue + 16 >> 2 )
                        << 16 ) - accRed ) * blend >> 7 ) & 0xFF0000 | accGreen + ( ( ( mix << 8 ) - accGreen )
                        * blend >> 7 ) & 0xFF00 | accBlue + ( ( mix - accBlue ) * blend >> 7 );
            }
        }
    }

    /**
     * Anchor 17 is TOP|HCENTER, so x is the centre of each line, and line n is drawn lineHeight*n
     * below y.
     */
    public static void drawLines( final Graphics graphics, final String[] lines, final int color, final int x, final int y, final int lineHeight )
    {
        graphics.setColor( color );
        for ( int line = 0; line < lines.length; line++ )
        {
            graphics.drawString( lines[line], x, y + line * lineHeight, 17 );
        }
    }

    public static void tileHorizontally( final Image image, final int offset, final int y )
    {
        if ( image == null )
        {
            return;
        }
        BinaryUtil.resetClip();
        // Starting at -offset modulo the width lets the pattern scroll: width 100 and offset 130
        // start at -30 and draw at -30, 70 and 170, stopping once x reaches 240.
        for ( int x = -offset % image.getWidth(); x < 240; x += image.getWidth() )
        {
            BinaryUtil.drawImage( image, x, y );
        }
    }

    /**
     * Fills column by column. For each x the inner loop keeps stepping down by the image height
     * while y is below 293, then y is reset to the starting offset for the next column. With
     * height 64 and offsetY 10, copies are drawn at y -10, 54, 118, 182, 246 and 310.
     */
    public static void tileImage( final Image image, final int offsetX, final int offsetY )
    {
        BinaryUtil.resetClip();
        int x = -offsetX % image.getWidth();
        int y = -offsetY % image.getHeight();

        while ( x < 240 )
        {
            BinaryUtil.drawImage( image, x, y );
            while ( y < 293 )
            {
                y += image.getHeight();
                BinaryUtil.drawImage( image, x, y );
            }
            x += image.getWidth();
            y = -offsetY % image.getHeight();
        }
    }

    /**
     * Truncates toward zero: 250 at 30 percent is 7500/100 = 75 and 7 at 10 percent is 0.
     * value*percent must fit in an int.
     */
    public static int percentOf( final int value, final int percent )
    {
        return value * percent / 100;
    }

    /**
     * Derived from the frame period in FrameTimer (milliseconds) when the class loads, with integer
     * rounding: the number of frames in the given seconds. For example a period of 70 makes
     * oneSecond 14 and halfSecond 7.
     */
    private static int secondsToFrames( final int seconds )
    {
        return seconds * 1000 / FrameTimer.frameMillis;
    }

    /**
     * Each string is parsed as base 16 ("1F" becomes 31). Rows keep their own lengths, so the
     * result can be ragged. A malformed string throws NumberFormatException.
     */
    public static int[][] parseHexMatrix( final String[][] rows )
    {
        final int[][] result = new int[rows.length][];

        for ( int row = 0; row < rows.length; row++ )
        {
            result[row] = new int[rows[row].length];
            for ( int col = 0; col < rows[row].length; col++ )
            {
                result[row][col] = Integer.parseInt( rows[row][col], 16 );
            }
        }
        return result;
    }

    /**
     * Strings are parsed as decimal shorts; anything outside -32768..32767 or not a number throws
     * NumberFormatException.
     */
    public static short[] parseShortArray( final String[] strings )
    {
        final short[] values = new short[strings.length];

        for ( int index = 0; index < strings.length; index++ )
        {
            values[index] = Short.parseShort( strings[index] );
        }
        return values;
    }

    public static Image tintImage( final Image image, final int tint )
    {
        final int[] pixels = BinaryUtil.getRgb( image );
        final int argb = tint | 0xFF000000;

        for ( int index = 2; index < pixels.length; index++ )
        {
            // A pixel whose RGB part is zero keeps its value, alpha included. Every other pixel
            // checked becomes the tint at full opacity.
            if ( ( pixels[index] & 0xFFFFFF ) != 0 )
            {
                pixels[index] = argb;
            }
        }
        return BinaryUtil.createRgbImage( pixels, image.getWidth(), image.getHeight() );
    }

    public static Image recolorImage( final Image image, final int color )
    {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = BinaryUtil.getRgb( image );

        final int unused = 0;
        // The top-left pixel is taken as the background colour: every pixel equal to it, alpha
        // included, becomes 0 (fully transparent).
        final int background = pixels[0];

        for ( int row = 0; row < height; row++ )
        {
            for ( int col = 0; col < width; col++ )
            {
                if ( pixels[row * width + col] == background )
                {
                    pixels[row * width + col] = 0;
                }
                else
                {
                    final int pixel;
                    // The arithmetic shift right and back keeps only the alpha byte, and color
                    // supplies the RGB. color is ORed in unmasked, so any bits above the low 24
                    // merge into the alpha.
                    pixels[row * width + col] = ( ( pixel = pixels[row * width + col] ) & ~0xFFFFFF ) >> 24 << 24 | color;
                }
            }
        }
        return BinaryUtil.createRgbImage( pixels, width, height );
    }

    public static Image toGrayscale( final Image image )
    {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = BinaryUtil.getRgb( image );

        final int unusedA = 0;
        final int unusedB = 0;
        final int unusedC = 0;
        final int unusedD = 0;
        final int background = pixels[0];

        for ( int row = 0; row < height; row++ )
        {
            for ( int col = 0; col < width; col++ )
            {
                if ( pixels[row * width + col] == background )
                {
                    pixels[row * width + col] = 0;
                }
                else
                {
                    final int pixel;
                    final int gray;
                    // Luma weights 299, 587 and 114 per thousand are applied with a separate
                    // division for each term, so each term rounds down: pure white 255 gives 76 +
                    // 149 + 29 = 254. The alpha byte is kept, and the background pixel is cleared
                    // as in recolorImage.
                    pixels[row * width + col] = ( ( pixel = pixels[row * width + col] ) & ~0xFFFFFF ) >> 24
                            << 24
                            | ( gray = 299 * ( ( pixel & 0xFF0000 ) >> 16 ) / 1000 + 587 * ( ( pixel & 0xFF00 ) >> 8 )
                                    / 1000 + 114 * ( pixel & 0xFF ) / 1000 )
                            << 16 | gray << 8 | gray;
                }
            }
        }
        return BinaryUtil.createRgbImage( pixels, width, height );
    }

    /**
     * Opens a new PackedPngArchive on each call and returns whatever readEntry gives for that
     * name.
     */
    public static byte[] readResource( final String archivePath, final String entryName )
    {
        return new PackedPngArchive( archivePath ).readEntry( entryName );
    }
}
